package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Group metadata reply.
 */
public class GroupMetaDataResponse extends BaseResponse {
}
