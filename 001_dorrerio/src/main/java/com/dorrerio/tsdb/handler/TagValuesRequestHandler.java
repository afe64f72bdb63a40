/*
 * Builds a little-endian request asking TSDB for the values of one tag key. createByteBuffer calls
 * writeDataBuffer, which always allocates a new 64000-byte buffer, so a buffer passed to setBb
 * beforehand is replaced. writeDataBuffer writes the header with version 1, the client and app id
 * lengths, 2 skipped bytes, and then the ids, tag key and mode. createByteBuffer then patches the
 * length at offset 0 and flips the buffer for reading.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagValuesRequestHandler 
{
  public TagValuesRequestHandler(TagValuesReqDTO reqDTO)
  {
    this.reqDTO = reqDTO;
  }

  private static final Logger log = LogManager.getLogger(TagValuesRequestHandler.class);
  private TagValuesReqDTO reqDTO = null;
  private ByteBuffer bb = null;

  public TagValuesReqDTO getReqDTO()
  {
    return reqDTO;
  }

  public void setReqDTO(TagValuesReqDTO reqDTO)
  {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer getBb()
  {
    return bb;
  }

  public void setBb(ByteBuffer bb)
  {
    this.bb = bb;
  }

  public ByteBuffer createByteBuffer() throws TSDBException
  {
    try
    {
      int packetSize = writeDataBuffer();
      // The length excludes the 4-byte prefix itself; a 60-byte message stores 56.
      bb.putInt(0, (packetSize - 4));
      bb.flip();
      if (log.isDebugEnabled())
      {
        log.debug("msgSize: {}", packetSize);
        log.debug("bb.position: {}", bb.position());
      }
      return bb;
    } catch (Exception e)
    {
      log.error("Exception has occured during Create Byte Buffer Method", e);
      log.error(" tag values request dto {} ", new Gson().toJson(reqDTO));
      throw new TSDBException(500, 114,
          "Request parsing error/validation error", "Exception has occured during Create Byte Buffer Method "
              + e.getMessage(), e);
    }
  }

  private int writeDataBuffer()
  {
    bb = ByteBuffer.allocate(64000);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    TSDBUtils.writeMsgHeader(bb, 0, (byte)1, (byte)0, (short)0, 10, reqDTO);
    TSDBUtils.writeClientAppIdLength(bb, reqDTO.getClientId(), reqDTO.getAppId());
    // The 2 skipped bytes stay zero because the buffer was just allocated.
    bb.position(bb.position() + 2);
    writeVarData();
    return bb.position();
  }

  private void writeVarData()
  {
    TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());
    String tagKey = reqDTO.getTagKey();
    if (tagKey != null)
    {
      // The length byte counts the trailing NUL, so "env" is sent as 4 followed by 'e', 'n', 'v',
      // 0; the cast keeps only the low 8 bits of that count.
      bb.put((byte)(tagKey.getBytes().length + 1));
      bb.put((tagKey + "\0").getBytes());
    } else
    {
      // 0xFF in the length position marks that no tag key was given.
      bb.put((byte)0xFF);
    }
    bb.put(reqDTO.getMode());
  }
}
