package com.dorrerio.tsdb.dto.graph;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Graph reply.
 */
public class GraphResponseDTO extends BaseResponse {
}
