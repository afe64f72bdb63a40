/*
 * Decodes a metric group reply into a list of measures. readMeasures is package-visible so the
 * group metadata handler reuses the same count-then-measures reading.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.dto.group.GroupResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a metric group reply: i16 count, then the measures.
 */
public class GroupResponseHandler {

  public GroupResponseDTO createResponseDTO(ByteBuffer repBuffer, GroupRequestDTO reqDTO) throws TSDBException {
    GroupResponseDTO res = new GroupResponseDTO();
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "Group", bb -> res.setMeasures(readMeasures(bb)));
  }

  static List<MeasureCtx> readMeasures(ByteBuffer bb) {
    List<MeasureCtx> measures = new ArrayList<>();
    // The count is a signed i16, so zero or a negative value yields an empty list; each measure is
    // read in order, advancing the buffer.
    for (int i = bb.getShort(); i > 0; i--)
      measures.add(TSDBUtils.readMeasure(bb));
    return measures;
  }
}
