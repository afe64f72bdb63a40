package com.dorrerio.tsdb.dto.graph;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Graph request.
 */
public class GraphRequestDTO extends BaseRequest {
}
