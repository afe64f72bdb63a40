package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b> Generate Tree C Request packet
 *
 */
public class TreeRequestHandler {
  
  private static final Logger log = LogManager.getLogger(TreeRequestHandler.class);
  
  /**
   * Each createByteBuffer call replaces bb with a new buffer, so a handler builds one request at a
   * time.
   */
  private TreeRequestDTO reqDTO = null;  // user inputs and data
  private ByteBuffer bb = null;          // byte buffer

  public TreeRequestHandler() {}
  
  public TreeRequestHandler(TreeRequestDTO reqDTO) {
    this.reqDTO = reqDTO ;                        // initialising user inputs to dto
  }
  
  
  public TreeRequestDTO getReqDTO() {
    return reqDTO;
  }

  public void setReqDTO(TreeRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer getBb() {
    return bb;
  }

  public void setBb(ByteBuffer bb) {
    this.bb = bb;
  }

  public Logger getLog() {
    return log;
  }

  /**
   * <b> Method to create Byte Buffer from inputs ready to send over the TCP to db
   * 
   * @return Byte Buffer
   */
  public ByteBuffer createByteBuffer() {
    
    // The first four bytes hold the size of what follows them, not counting themselves; e.g. 120
    // bytes written gives 116. The absolute put leaves the position at the packet end.
    int packetSize = this.writeDataBuffer();
    bb.putInt(0, packetSize - 4);
    // Flip must come after the size write: limit becomes the packet end and position 0, ready to
    // send.
    bb.flip();  
    
    if(log.isDebugEnabled())  
      log.debug("msgSize: {},bb.position: {}", packetSize, bb.position());
      
    return bb;
  }
  
  
  /**
   * <b> Method to write all User inputs, Variable data and Common Data from C and setup the packet
   * 
   * @return - buffer position after writing all data, i.e. the packet size
   * */
  private int writeDataBuffer() {
    
    // A fresh zero-filled 64000-byte buffer per request; a larger request throws
    // BufferOverflowException. All multi-byte fields are little-endian.
    bb = ByteBuffer.allocate(64000);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Version 3 marks 2-byte subject value fields, otherwise 1; the same flag drives the subject
    // encoding below, so header and body agree.
    boolean isSubjects2Bytes = TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
    int version=1;
    if(isSubjects2Bytes) {
      version = 3;
    }
    TSDBUtils.writeMsgHeader(bb, 0, (byte) version, (byte) 0, (short) 0, 10, reqDTO); // writing message header
    // Op data must follow the header and precede the variable data, matching the wire order.
    this.writeOpData();
    
    switch(reqDTO.getOpType()) { // check for different operation types
    
    case 1: //get root data
      TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId()); // write clientId and appId
      break;
    case 2: //expand level
      TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId()); // write clientId and appId
      
      // The id is written as raw bytes with no length or terminator.
      byte[] idBuf = TSDBUtils.hexStringToByteArray(reqDTO.getId()); // convert user input hex id to bytes
      bb.put(idBuf); // write id 
     
      break;
    case 3: //search request
      TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId()); // write clientId and appId
      if(reqDTO.getSearchLevel() == 5) { // search on subjectlevel
        this.writeRequestSubjectMeasure(isSubjects2Bytes);
        
      }else { // other options for search levels
        this.writeSearchPattern();
      }
      break;
      
    // An unknown opType still yields a packet, with header and op data only.
    default :
      if(log.isDebugEnabled())
        log.debug("Invalid Message Type for Tree Request");
    }
    
    return bb.position();
  }
  
  /**
   * <b> Method to write the operation data section of the packet
   * */
  private void writeOpData() {
    
    if (log.isDebugEnabled()) 
      log.debug("reqDTO: {}", reqDTO);
    
    // Milliseconds are truncated to whole seconds; e.g. 1700000000999 ms gives 1700000000.
    int sTime = (int)(reqDTO.getDuration().getSt()/1000); // time in sec
    int eTime = (int)(reqDTO.getDuration().getEt()/1000);
    //Tsdb MetaData section
    bb.putInt(sTime); // write start time
    bb.putInt(eTime); // write end time
    bb.putInt((reqDTO.getTr() == -1)? -1 : reqDTO.getTr());

    // Lengths count the trailing null byte and must fit in one byte.
    int clientIdLen = reqDTO.getClientId().length() + 1;
    bb.put((byte) clientIdLen); //+1 is for null-byte
    
    int appIdLen = reqDTO.getAppId().length() + 1;
    bb.put((byte) appIdLen); //+1 is for null-byte
    
    bb.put(TSDBUtils.findPreset(reqDTO.getDuration()));
    
    //for getRootData nothing to write here
    if(1 == reqDTO.getOpType()) {
      // Root data has no option, but a zero byte keeps this slot the same size as the expand level
      // byte written for opType 2.
      bb.position(bb.position()+1); // skip one byte for root data option by moving the buffer position
    }
    
    //for expand level, write the expand level value
    if(2 == reqDTO.getOpType()) {
      bb.put(reqDTO.getExpandLevel());
    }
    
    // search level, search limit and search mode followed by 5 blank bytes
    if(3 == reqDTO.getOpType()) {
      bb.put(reqDTO.getSearchLevel());
      bb.putShort(reqDTO.getSearchLimit());
      bb.put(reqDTO.getSearchMode());
      // Five reserved bytes, left zero by the fresh buffer; for search this section takes 9 bytes
      // in all.
      bb.position(bb.position() + 5);
    }
    
    if (log.isDebugEnabled()) 
      log.debug("bb.position: {}", bb.position());
  }

  
  /**
   * <b> Method to write Search pattern to the byte buffer for all levels except the subject level
   */
  private void writeSearchPattern() {
    String sPattern = reqDTO.getSearchPattern() + '\0';
    bb.put(sPattern.getBytes());
  }
  
  /** <b> Method to write Search Subject and Measure fields in the byte buffer
   * 
   * @param isSubjects2Bytes
   */
  private void writeRequestSubjectMeasure(boolean isSubjects2Bytes) {
    MeasureCtx measureObj = reqDTO.getMeasure();
    SubjectContext subObj = reqDTO.getSubject();
    List<SubjectTags> subTags = subObj.getTags();
  
    final String mgtString = "mgType";
    final String mgString = "mg";
    final String metricString = "metric";
    
    // The subject level count is one byte, so the tag count must fit in it.
    byte subLevelCount = (byte) subTags.size();

    bb.put(subLevelCount); // 1 byte (subject level Count)
    
    for(SubjectTags keyVal : subTags) {
      TSDBUtils.encodeNullTerminatedString(bb, keyVal.getKey()); // name
      // Only the value takes the 2-byte flag; keys always use the plain encoding call.
      TSDBUtils.encodeNullTerminatedString(bb, keyVal.getValue(), isSubjects2Bytes); // value
      bb.put((byte)keyVal.getMode()); // match mode
    }
    
    if (log.isTraceEnabled()) 
      log.trace(" measure position: {}", bb.position());
 
    // Always exactly three measures, in the order mgType, mg, metric, each as name, value and a
    // 4-byte id.
    bb.put((byte)3); // measure count
    
    TSDBUtils.encodeNullTerminatedString(bb, mgtString); // subMetric_mgType_name
    TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMgType());
    bb.putInt(measureObj.getMgTypeId());
    
    TSDBUtils.encodeNullTerminatedString(bb, mgString); // subMetric_mg_name
    TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMg());
    bb.putInt(measureObj.getMgId());
    
    TSDBUtils.encodeNullTerminatedString(bb, metricString); // subMetric_metric_name
    TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMetric());
    bb.putInt(measureObj.getMetricId());
    
    if (log.isTraceEnabled()) 
      log.trace("in subMetric final pos is : {}", bb.position());

    // Global tags close the packet, after the measures.
    TSDBUtils.writeVarDataForTags(bb, reqDTO.getgTags()); // write tags
    
  }

}
