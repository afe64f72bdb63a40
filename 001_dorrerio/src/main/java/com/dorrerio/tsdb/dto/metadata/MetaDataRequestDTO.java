package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Metadata request.
 */
public class MetaDataRequestDTO extends BaseRequest {
}
