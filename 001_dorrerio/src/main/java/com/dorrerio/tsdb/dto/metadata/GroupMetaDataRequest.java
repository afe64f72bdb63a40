package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Group metadata request.
 */
public class GroupMetaDataRequest extends BaseRequest {
}
