package com.dorrerio.tsdb.dto.ingestion;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Ingestion reply.
 */
public class TsdbIngestionResponseDto extends BaseResponse {
}
