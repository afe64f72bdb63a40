package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Metadata reply.
 */
public class MetaDataResponseDTO extends BaseResponse {
}
