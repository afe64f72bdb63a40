/*
 * Encodes an SLO summary request for TSDB into a little-endian ByteBuffer. createByteBuffer first
 * calls init, which allocates a new 64000-byte buffer and copies opcode, viewBy and preset from
 * its argument. writeDataBuffer then writes the header, the time spec, the window, a flag byte and
 * each SLO's id, config and corrections. Finally the length field at offset 0 is patched and the
 * buffer is flipped. The body is read from the DTO given to the constructor while init reads the
 * argument to createByteBuffer, so passing a different object mixes fields from both.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.SLO.SLOConfigurationDTO;
import com.dorrerio.tsdb.dto.SLO.SLOCorrection;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryRequestDTO;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SLOSummaryRequestHandler 
{
  private static final Logger log = LogManager.getLogger(SLOSummaryRequestHandler.class);
  /**
   * Replaced with a new buffer on every createByteBuffer call.
   */
  private ByteBuffer bb;
  private short opcode;
  private int viewBy;
  private byte preset;
  private int msgSize;
  private SLOSummaryRequestDTO reqDTO;
  
  public SLOSummaryRequestHandler(SLOSummaryRequestDTO reqDTO)
  {
    this.reqDTO = reqDTO;
  }
  public ByteBuffer createByteBuffer(SLOSummaryRequestDTO reqDTO) throws TSDBException
  {
    try
    {
      if(log.isDebugEnabled())
        log.debug("Data Request DTO: {}", reqDTO);
      init(reqDTO);
      setMsgSize(writeDataBuffer(bb));
      // The length prefix excludes its own 4 bytes; if writing ends at position 120, bytes 0–3 get
      // 116.
      bb.putInt(0, (msgSize - 4));
      // flip sets the limit to the written length and the position to 0, so the caller reads the
      // message from its start.
      bb.flip();
      if(log.isDebugEnabled())
        log.debug("under createByteBuffer: messageSize: {}, msgType: {}", getMsgSize(), getOpcode());
      return bb;
    }
    catch(Exception e)
    {
      log.error(" SLo Summary call request dto {} ", new Gson().toJson(reqDTO));
      throw new TSDBException(500, 114, "Request parsing error/validation error", "Exception has occured in createByteBuffer method" + e.getMessage(), e);
    }
  }
  
  private void init(SLOSummaryRequestDTO reqDTO)
  {
    // A request that needs more than 64000 bytes raises BufferOverflowException, which
    // createByteBuffer wraps as a TSDBException.
    bb = ByteBuffer.allocate(64000);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    setOpcode(reqDTO.getOpType());
    setViewBy(reqDTO.getDuration().getViewBy());
    setPreset(TSDBUtils.findPreset(reqDTO.getDuration()));
  }
  
  private int writeDataBuffer(ByteBuffer bb) throws TSDBException 
  {
    Duration duration   = reqDTO.getDuration();
    // The header's version byte is 4 when subject fields are configured as 2 bytes and 2
    // otherwise.
    boolean    isSubjects2Bytes   =  TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
    int   version    =  2;
    if(isSubjects2Bytes)
    {
      version   = 4;
    }
    TSDBUtils.writeMsgHeader(bb, 0, (byte)version, (byte)0, (short)0, 10, reqDTO);
    
       // Data filter, metric count, offset and limit are sent as zero, and the preset name from
       // the duration decides whether a phase id is written.
       writeDataOpSpecT(bb, duration.getSt(), duration.getEt(), getViewBy(), reqDTO.getTr(), (short)0, (short)0, (short)0, getPreset(), (byte)1, (short)0, duration.getPreset());
    bb.put(reqDTO.getTime_window());
    byte flags=getFlagsBitMask(reqDTO.getAgg_mode(), reqDTO.isCustom_duration());
    bb.put(flags);
    // The SLO count is cast to short, so it keeps only the low 16 bits of the list size.
    if(reqDTO.getSlos()!=null)
      bb.putShort((short) reqDTO.getSlos().size());
    else
      bb.putShort((short) 0);
    if(reqDTO.getSlos()!=null)
    {
      if(reqDTO.getSlos().size()>0)
      {
        for(int i=0;i<reqDTO.getSlos().size();i++)
        {
          SLOConfigurationDTO configDto=reqDTO.getSlos().get(i);
          // A null entry writes no bytes at all.
          if(configDto!=null)
          {
            String id=configDto.getId();
            // A null id is written as a single 0 byte, which reads as an empty null-terminated
            // string.
            if(id!=null)
              TSDBUtils.encodeNullTerminatedString(bb, id);
            else
              bb.put((byte)0);
            
            String config=configDto.getConfig();
            if(config!=null)
            {
              // The config is length-prefixed with a 4-byte int counting bytes in the platform
              // default charset, not characters; a null config writes length 0 and no bytes.
              int strLength=config.getBytes().length;
              bb.putInt(strLength);
              bb.put(config.getBytes());
            }
            else
              bb.putInt(0);
              
              // Each correction is an 8-byte double start followed by a 4-byte int duration,
              // preceded by a short count; a null correction entry writes nothing.
              if(configDto.getCorrections()!=null)
              {
                bb.putShort((short) configDto.getCorrections().size());
                for(int j=0;j<configDto.getCorrections().size();j++)
                {
                  SLOCorrection corrections=configDto.getCorrections().get(j);
                  if(corrections!=null)
                  {                    
                    double st=corrections.getSt();
                    int dur=corrections.getDuration();
                    bb.putDouble(st);
                    bb.putInt(dur);
                  }
                }
              }
              else
                bb.putShort((short) 0);
            
          }
        }
      }
    }
    return bb.position();
  }
  
  /**
   * Writes start, end and viewBy as 4-byte ints, then a 2-byte phase id plus 2 skipped bytes, then
   * three shorts, the preset byte and the event-day byte; limit is not written.
   */
  private ByteBuffer writeDataOpSpecT(ByteBuffer bb, long startTime, long endTime, int viewBy, int tr, short dataFilter, short mtCount, short mtOffset, byte preset, byte presetEventDay, short limit, String presetName)
  {
    // Integer division drops the milliseconds, so 90500 ms becomes 90 s.
    int sTime   = (int)(startTime / 1000);
    int eTime   = (int)(endTime / 1000);
    if(log.isDebugEnabled())
      log.debug("sTime after dividing by 1000: {}, eTime after dividing by 1000: {}", sTime, eTime);
    if(log.isTraceEnabled())
      log.trace("before sTime position: {}", bb.position());
    bb.putInt(sTime);
    if(log.isTraceEnabled())
      log.trace("before eTime position: {}", bb.position());
    bb.putInt(eTime);
    if(log.isTraceEnabled())
      log.trace("after eTime position: {}", bb.position());
    bb.putInt(viewBy);
    // For a preset named like "PHASE_A_12", the last underscore part, 12, is the phase id; a
    // non-numeric last part throws NumberFormatException, which is wrapped by createByteBuffer.
    if(presetName.startsWith("PHASE"))
    {
      String[] presetArr  = presetName.split("_");
      if(presetArr != null && presetArr.length >= 3)
      {
        short phaseID   = Short.parseShort(presetArr[presetArr.length - 1]);
        System.out.println("Phase Id11111111111111111111111111111111111111 = " + phaseID);
        bb.putShort(phaseID);
        // The skipped 2 bytes stay zero because the buffer was freshly allocated, and allocate
        // fills with zeros.
        bb.position(bb.position() + 2);
      }
    }
    else
    {
      bb.putShort((short)0);
      bb.position(bb.position() + 2);
    }

    if(log.isDebugEnabled())
      log.debug("Bit masked Data filter: {}", dataFilter);
    bb.putShort(dataFilter);
    bb.putShort(mtCount);
    bb.putShort(mtOffset);
    if(log.isTraceEnabled())
      log.trace("before preset: {}", bb.position());
    if(log.isDebugEnabled())
      log.debug("preset: {}", preset);
    bb.put(preset);
    if(log.isTraceEnabled())
      log.trace("after preset: {}", bb.position());
    bb.put(presetEventDay);
    
    return bb;
  }
  
  public short getOpcode()
  {
    return opcode;
  }

  public void setOpcode(short opcode)
  {
    this.opcode = opcode;
  }

  public int getViewBy()
  {
    return viewBy;
  }

  public void setViewBy(int viewBy)
  {
    this.viewBy = viewBy;
  }

  public byte getPreset()
  {
    return preset;
  }

  public void setPreset(byte preset)
  {
    this.preset = preset;
  }

  public int getMsgSize()
  {
    return msgSize;
  }

  public void setMsgSize(int msgSize)
  {
    this.msgSize = msgSize;
  }

  /**
   * Each agg_mode value i sets bit 1<<i for i from 0 to 2, and a custom duration adds 8; [0, 2]
   * with custom duration gives 1|4|8 = 13. An index above 2 or a null element throws inside the
   * try, so the error is logged and only the bits set before it are returned.
   */
  private byte getFlagsBitMask(List<Byte> agg_mode, boolean custom_duration)
  {
    int[] bitMask={1,2,4};
    byte bitValue=0;
    try
    {
      if(agg_mode!=null)
      {
        for (int i = 0; i < agg_mode.size(); i++)
        {
          int index = agg_mode.get(i);
          bitValue |= bitMask[index];
        }
      }
      if(custom_duration)
        bitValue |= 8;
    }
    catch (Exception e) 
    {
      log.error(" Exception comes while parsing the agg_mode ", e);
    }
    return bitValue;
  }
}
