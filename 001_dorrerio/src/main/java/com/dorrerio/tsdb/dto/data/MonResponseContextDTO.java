package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Monitor counter reply.
 */
public class MonResponseContextDTO extends BaseResponse {
}
