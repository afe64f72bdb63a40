package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.bufferresponse.dto.common.MessageHeader;
import com.dorrerio.tsdb.bufferresponse.dto.common.ResponseTimeHeader;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.tags.TagValuesResDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Tag Values Handler to Parse the Tag Values common Response from TSDB
 */
public class TagValuesResponseHandler {
  
  private final static Logger log = LogManager.getLogger(TagValuesResponseHandler.class);
  
  /**
   * <b> Method to Parse Response from TSDB for TagValueRequestDTO and get TagValuesResponseDTO
   *  
   * @param repBuffer - Response buffer received from TSDB
   * @return TagValuesResDTO
   * @throws TSDBException
   */
  public TagValuesResDTO createResponseDTO(ByteBuffer repBuffer) throws TSDBException {
    // Parse errors arrive already wrapped as TSDBException and are rethrown unchanged; any other
    // exception is wrapped as status 500, code 113.
    TagValuesResDTO tagValuesResponseDTO = null;
    try {
      tagValuesResponseDTO = parseResponseToBufferResponse(repBuffer);
    } catch (TSDBException e) {
      log.error("Exception has occured in createResponseDTO method.", e);
      throw e;
    }catch (Exception e){
      log.error("Exception has occured in createResponseDTO method", e);
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in createResponseDTO method" + e.getMessage(), e);
    }
    
    if (log.isDebugEnabled()){
      log.debug("TSDB GROUP RESPONSE: {}", tagValuesResponseDTO);
    }
       
    return tagValuesResponseDTO;
  }
  
  /**
   * <b> Method to parse bytebuffer to TagValuesResDTO
   * 
   * @param repBuffer
   * @return TagValuesResDTO
   * @throws TSDBException 
   */
  public TagValuesResDTO parseResponseToBufferResponse(ByteBuffer repBuffer) throws TSDBException{
    
    TagValuesResDTO tagValuesRes = new TagValuesResDTO();
    try {
      // A null buffer is not an error: an empty DTO with no status is returned.
      if(repBuffer != null) { // check for the response buffer 
        if (log.isDebugEnabled()) 
          log.debug("Parsing response ByteBuffer to TagValuesBuffer Response ..........");

        // Headers are parsed in packet order: message header, then response time header, then the
        // body.
        MessageHeader parseMsgHeader = TSDBUtils.parseMsgHeader(repBuffer); // parse Msg Header
        ResponseTimeHeader responseTimeHeader = TSDBUtils.parseRtHeader(repBuffer); // parse Response Time Header

        // Opcode 999 is taken as an error reply, so its body is parsed into the status instead of
        // into tag values.
        if(parseMsgHeader.getOpcode() == 999) {  
          tagValuesRes.setStatus(TSDBUtils.parseTSDBErrorMessage(repBuffer, responseTimeHeader.getTsdbNodes(), responseTimeHeader.getTsdbRespTime()));
          
          tagValuesRes.setRsTime(responseTimeHeader.getRespTime());  //set response time 
          tagValuesRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset()));  //set tx name
          return tagValuesRes; 
        }
        // Only opcode 41 carries a tag value list; any other opcode yields status 400, code 123.
        if(parseMsgHeader.getOpcode() == 41) { // check for the opcode
          parseVariableData(repBuffer, tagValuesRes, responseTimeHeader); // parse response packet
          
          tagValuesRes.setRsTime(responseTimeHeader.getRespTime());  //set response time 
          // The tx name is read only after the body has been parsed, using the offset from the
          // message header.
          tagValuesRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset()));  //set tx name
          return tagValuesRes;
        } else {
          parseMsgHeader.setOpcode((short) 999);
          tagValuesRes.setStatus(new Status(400, 123, "Invalid OpCode","Invalid OpCode sent from TSDB in Response of Tag Values API"));  

          tagValuesRes.setRsTime(responseTimeHeader.getRespTime());  //set response time 
          tagValuesRes.setTxName(TSDBUtils.parseTxName(repBuffer, parseMsgHeader.getTxNameOffset())); //set tx name
          return tagValuesRes;
        }  
      } else{
        if (log.isDebugEnabled()) 
          log.debug("after parsing the Tag Values response from TSDB: {}", tagValuesRes);
        return tagValuesRes;
      }
    } catch (Exception e) {
      log.error("Exception has occured in parse response to buffer response method", e);
      // Every failure here, including buffer underflow from a truncated packet, becomes status
      // 500, code 113.
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in parse response to buffer response method" + e.getMessage(), e);
    }
  }
  
  /**
   * <b> Method to parse tag values and set those in a list.
   * 
   * @param bb
   * @param tagValuesResDTO
   * @param responseTimeHeader
   */
  public void parseVariableData(ByteBuffer bb, TagValuesResDTO tagValuesResDTO, ResponseTimeHeader responseTimeHeader) {
    
    int tsdbCount = responseTimeHeader.getTsdbNodes(); // get node count
    // Per-node response times sit before the value count and must be consumed first.
    TSDBUtils.parseTsdbResponseTime(bb, tsdbCount, responseTimeHeader.getRespTime()); // set node response time
    
    ArrayList<String> tagValuesList = new ArrayList<String>();
    
    // Signed 2-byte count; a value read as negative leaves the list empty.
    short num_tags_value = bb.getShort();       /* number of tag values */
    for(int i=0; i< num_tags_value;i++) {
      // Length is one unsigned byte, 0 to 255; e.g. 0xC8 gives 200.
      int tagValueNameLen = bb.get() & 0xFF;
      byte[] tagValueName = new byte[tagValueNameLen];
      bb.get(tagValueName, 0, tagValueNameLen);
      // Bytes are decoded with the platform default charset.
      tagValuesList.add(new String(tagValueName));
    }
    
    tagValuesResDTO.setValuesList(tagValuesList);
  }
}
