package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.common.Phase;
import com.dorrerio.tsdb.dto.ingestion.IngestionRecord;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionRequestDto;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes an ingestion request: client and app ids; i16 series count, per series the subject
 * levels, the measure and the tags as in the data request by name, i32 native frequency (s), i32
 * sample count and per sample i32 time (epoch s) and f64 value; then i16 phase count, per phase
 * i16 id, NUL-terminated name, i32 st and i32 et (epoch s).
 */
public class TsdbIngestionRequestHandler {
  private final TsdbIngestionRequestDto reqDTO;

  public TsdbIngestionRequestHandler(TsdbIngestionRequestDto reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    boolean twoBytes = TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
    List<IngestionRecord> records = reqDTO.getRecords() == null ? new ArrayList<>() : reqDTO.getRecords();
    List<Phase> phases = reqDTO.getPhases() == null ? new ArrayList<>() : reqDTO.getPhases();
    return TSDBUtils.encode(reqDTO, twoBytes ? TSDBConstant.VERSION_3 : TSDBConstant.VERSION, bb -> {
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      bb.putShort((short) records.size());
      for (IngestionRecord r : records) {
        TSDBUtils.writeSubject(bb, r.getSubject(), twoBytes);
        TSDBUtils.writeMeasure(bb, r.getMeasure());
        TSDBUtils.writeVarDataForTags(bb, r.getgTags());
        bb.putInt(r.getNativeFreq());
        bb.putInt(r.getTimestamps().length);
        for (int i = 0; i < r.getTimestamps().length; i++) {
          bb.putInt((int) (r.getTimestamps()[i] / 1000));
          bb.putDouble(r.getValues()[i]);
        }
      }
      bb.putShort((short) phases.size());
      for (Phase p : phases) {
        bb.putShort((short) p.getId());
        TSDBUtils.encodeNullTerminatedString(bb, p.getName());
        bb.putInt((int) (p.getSt() / 1000));
        bb.putInt((int) (p.getEt() / 1000));
      }
    });
  }
}
