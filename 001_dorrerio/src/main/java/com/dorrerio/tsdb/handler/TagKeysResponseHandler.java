/*
 * Decodes TSDB's reply to a tag-keys request into a TagKeysResDTO. createResponseDTO delegates to
 * parseResponseToBufferResponse, which reads the message header and the response-time header and
 * then branches on the opcode. Opcode 999 is parsed as a TSDB error status, any opcode other than
 * 40 gets a fixed 400/123 status, and 40 leads to parseVariableData for the key list. In each of
 * these branches the response time and transaction name are filled in from the headers, and a null
 * buffer yields an empty DTO.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.bufferresponse.dto.common.MessageHeader;
import com.dorrerio.tsdb.bufferresponse.dto.common.ResponseTimeHeader;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.tags.TagKeysResDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagKeysResponseHandler
{
  private static final Logger log = LogManager.getLogger(TagKeysResponseHandler.class);

  public TagKeysResponseHandler()
  {
  }
  
  public TagKeysResDTO createResponseDTO(ByteBuffer repBuffer)  throws TSDBException
  {
    TagKeysResDTO tagKeysResponseDTO = null;
    try
    {
      tagKeysResponseDTO = parseResponseToBufferResponse(repBuffer); 
    }
    catch(TSDBException e)
    {
      log.error("Exception has occured in createResponseDTO method.", e);
      // A TSDBException is rethrown as is, so its codes are not wrapped a second time by the
      // general handler below.
      throw e;
    }
    catch(Exception e)
    {
      log.error("Exception has occured in createResponseDTO method", e); 
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in createResponseDTO method" + e.getMessage(), e); 
    }
    if(log.isDebugEnabled())
      log.debug("TSDB GROUP RESPONSE: {}", tagKeysResponseDTO);
      
    return tagKeysResponseDTO;
  }
  
  public TagKeysResDTO parseResponseToBufferResponse(ByteBuffer repBuffer) throws TSDBException
  {
    TagKeysResDTO tagKeysRes = new TagKeysResDTO();
    try
    {
      // With a null buffer nothing is parsed and an empty DTO with no status is returned.
      if(repBuffer != null)
      {
        if(log.isDebugEnabled())
          log.debug("Parsing response ByteBuffer to TagKeysBufferResponse ..........");
        MessageHeader parseMsgHeader = TSDBUtils.parseMsgHeader(repBuffer);

        ResponseTimeHeader responseTimeHeader = TSDBUtils.parseRtHeader(repBuffer);
        if (parseMsgHeader.getOpcode() == 999)
        {
          tagKeysRes.setStatus(TSDBUtils.parseTSDBErrorMessage(repBuffer, responseTimeHeader.getTsdbNodes(), responseTimeHeader.getTsdbRespTime()));
          tagKeysRes.setRsTime(responseTimeHeader.getRespTime());
          tagKeysRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset()));
          return tagKeysRes;
        }

        if (parseMsgHeader.getOpcode() != 40)
        {
          parseMsgHeader.setOpcode((short) 999);
          tagKeysRes.setStatus(new Status(400, 123, "Invalid OpCode", "Invalid OpCode sent from TSDB in Response of Tag Keys API"));
          tagKeysRes.setRsTime(responseTimeHeader.getRespTime());
          tagKeysRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset()));
          return tagKeysRes;
        }
        
        parseVariableData(repBuffer, tagKeysRes, responseTimeHeader);
        tagKeysRes.setRsTime(responseTimeHeader.getRespTime());
        tagKeysRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset()));
        return tagKeysRes;
      }
      if(log.isDebugEnabled())
        log.debug("after parsing the Tag Keys response from TSDB: {}", tagKeysRes);
     }
    catch(Exception e)
    {
      log.error("Exception has occured in parse response to buffer response method", e);
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in parse response to buffer response method" + e.getMessage(), e);
    }
    return tagKeysRes;
  }
  
  public void parseVariableData(ByteBuffer bb, TagKeysResDTO tagKeysResDTO, ResponseTimeHeader responseTimeHeader)
  {
    int tsdbCount   = responseTimeHeader.getTsdbNodes();
    // Per-node response times are processed first on the same buffer, before the tag count is
    // read.
    TSDBUtils.parseTsdbResponseTime(bb, tsdbCount, responseTimeHeader.getRespTime());
    ArrayList<String> tagkeysList = new  ArrayList<>();
    // The count is a signed short, so a value above 32767 reads as negative and the loop reads no
    // keys.
    short num_tags = bb.getShort(); // number of tag keys
    for(int i = 0 ; i< num_tags ;i++)
    {
      // Each name is one unsigned length byte (0–255) followed by that many bytes with no
      // terminator, decoded with the default charset; 0x04 then "host" yields "host".
      int tagKeyNameLen = bb.get() & 0xFF;
      byte[] tagKeyName = new byte[tagKeyNameLen];
      bb.get(tagKeyName, 0, tagKeyNameLen);
      tagkeysList.add(new String(tagKeyName));
    }
    tagKeysResDTO.setKeysList(tagkeysList);
  }
}
