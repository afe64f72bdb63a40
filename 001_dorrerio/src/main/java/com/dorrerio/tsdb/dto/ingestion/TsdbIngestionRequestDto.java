package com.dorrerio.tsdb.dto.ingestion;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Ingestion request.
 */
public class TsdbIngestionRequestDto extends BaseRequest {
}
