package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.metadata.GroupMetaDataRequest;
import com.dorrerio.tsdb.dto.metadata.GroupMetaDataResponse;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Decodes a group metadata reply: the group's measures as in the group reply, then i32 series
 * count.
 */
public class GroupMetaDataResponseHandler {

  public GroupMetaDataResponse createGroupMetaDataResponse(GroupMetaDataRequest reqDTO, ByteBuffer repBuffer, short opType) throws TSDBException {
    GroupMetaDataResponse res = new GroupMetaDataResponse();
    return TSDBUtils.decode(repBuffer, res, opType, "Group MetaData", bb -> {
      res.setMetrics(GroupResponseHandler.readMeasures(bb));
      res.setSeriesCount(bb.getInt());
    });
  }
}
