package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Metric group request.
 */
public class GroupRequestDTO extends BaseRequest {
}
