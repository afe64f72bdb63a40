package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Monitor counter request.
 */
public class MonRequestContextDTO extends BaseRequest {
}
