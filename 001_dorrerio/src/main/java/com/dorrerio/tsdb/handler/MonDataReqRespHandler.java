package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.data.MonRequestContextDTO;
import com.dorrerio.tsdb.dto.data.MonResponseContextDTO;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a monitor counter request (client and app ids, u8 count, 24-byte metric ids) and decodes
 * its reply into the given response: i16 count, then per metric its metric record, i32 time
 * (epoch s) and f64 value of its latest sample.
 */
public class MonDataReqRespHandler {
  private final MonRequestContextDTO reqDTO;
  private final MonResponseContextDTO resDTO;

  public MonDataReqRespHandler(MonRequestContextDTO reqDTO, MonResponseContextDTO resDTO) {
    this.reqDTO = reqDTO;
    this.resDTO = resDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      TSDBUtils.writeMetricIds(bb, reqDTO.getGlbMetricIds());
    });
  }

  public MonResponseContextDTO createResponseDTO(ByteBuffer repBuffer) throws TSDBException {
    return TSDBUtils.decode(repBuffer, resDTO, reqDTO.getOpType(), "Mon Counter", bb -> {
      List<ResponseMetricData> counters = new ArrayList<>();
      for (int i = bb.getShort(); i > 0; i--) {
        ResponseMetricData md = TSDBUtils.readMetricRecord(bb);
        md.setTimestamps(new long[] {bb.getInt() * 1000L});
        md.setAvg(new double[] {bb.getDouble()});
        counters.add(md);
      }
      resDTO.setCounters(counters);
    });
  }
}
