package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Metric group reply.
 */
public class GroupResponseDTO extends BaseResponse {
}
