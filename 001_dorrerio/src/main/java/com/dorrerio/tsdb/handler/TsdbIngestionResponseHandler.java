/*
 * Decodes an ingestion reply into a TsdbIngestionResponseDto and uses the request only for its
 * expected opcode. On an error reply or a mismatched opcode, decode skips the body reader, so the
 * sample count and ids stay unset and only the Status is filled.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionRequestDto;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionResponseDto;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an ingestion reply: i32 samples stored, i16 series count, then the 24-byte series ids in
 * request order.
 */
public class TsdbIngestionResponseHandler {

  public TsdbIngestionResponseDto createResponseDTO(ByteBuffer repBuffer, TsdbIngestionRequestDto reqDTO) throws TSDBException {
    TsdbIngestionResponseDto res = new TsdbIngestionResponseDto();
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "Ingestion", bb -> {
      res.setSampleCount(bb.getInt());
      List<String> ids = new ArrayList<>();
      // Each id is GLOBALMETRICID_SIZE raw bytes rendered as hex, so 24 bytes give a 48-character
      // string; a count of zero or less yields an empty list.
      for (int i = bb.getShort(); i > 0; i--) {
        byte[] id = new byte[TSDBConstant.GLOBALMETRICID_SIZE];
        bb.get(id);
        ids.add(TSDBUtils.byteArrayToHexString(id));
      }
      res.setGlbMetricIds(ids);
    });
  }
}
