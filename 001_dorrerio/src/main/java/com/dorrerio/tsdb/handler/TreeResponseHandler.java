package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.bufferresponse.dto.common.MessageHeader;
import com.dorrerio.tsdb.bufferresponse.dto.common.ResponseTimeHeader;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.tree.TagAttr;
import com.dorrerio.tsdb.dto.tree.TreeNodeStructure;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.dto.tree.TreeResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b> Handler class for Tree Response API
 * 
 *
 */
public class TreeResponseHandler {
  private final static Logger log = LogManager.getLogger(TreeResponseHandler.class);
  
  /**
   * Type id set on placeholder "More..." nodes by createDummyNode.
   */
  public static final byte DUMMY_TYPE_ID = (byte)-127;
      
  /**
   * <b> Method to Parse Response from TSDB for TreeRequestDTO and get TreeResponseDTO
   *  
   * @param repBuffer -  Response buffer received from TSDB
   * @param treereqDTO - Tree request object for selecting diff fields according to operation type in response
   * @return TreeResponseDTO object 
   * @throws TSDBException
   */
  public TreeResponseDTO createResponseDTO(ByteBuffer repBuffer, TreeRequestDTO treereqDTO) throws TSDBException {
    
    // Returned only when repBuffer is null; otherwise the parsed DTO is returned directly, so the
    // debug log below runs only for the empty case.
    TreeResponseDTO treeResponseDTO = new TreeResponseDTO();
    try {   
      if(repBuffer != null) {
        return this.parseResponseToBufferresponse(repBuffer, treereqDTO);
        
      }else {
        if (log.isDebugEnabled()) 
          log.debug("TREE Data not recieved from TSDB to parse.");
      }
    }catch(TSDBException e) {
      // Parse failures are already TSDBException (500, 113) and pass through unchanged.
      throw e;
    }   
     catch (Exception e){
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured during TREE DTO parsing." + e.getMessage(), e);           

    }
    
    if (log.isDebugEnabled()){
      log.debug("TSDB TREE RESPONSE: {}", treeResponseDTO);
    }
       
    return treeResponseDTO;
  }
  
  /**
   * <b> Method to parse bytebuffer to TreeResponseDTO
   * 
   * @param bb
   * @param treeReqDTO
   * @return TreeResponseDTO
   * @throws TSDBException 
   */
  public TreeResponseDTO parseResponseToBufferresponse(ByteBuffer bb, TreeRequestDTO treeReqDTO) throws TSDBException{
    
    TreeResponseDTO bufferResponse = new TreeResponseDTO();
    
    try {
      if(bb != null) { // check for the response buffer 
        if (log.isDebugEnabled()) 
          log.debug("Parsing response ByteBuffer to TreeBufferResponse ..........");

        MessageHeader messageHeader = TSDBUtils.parseMsgHeader(bb); // parse Msg Header
        ResponseTimeHeader parseRtHeader = TSDBUtils.parseRtHeader(bb); // parse Response Time Header

        short responseOpCode = messageHeader.getOpcode();
        // Opcode 999 is taken as an error reply: the status comes from the body and no tree is
        // parsed.
        if(responseOpCode == 999) {  
          bufferResponse.setStatus(TSDBUtils.parseTSDBErrorMessage(bb, parseRtHeader.getTsdbNodes(), parseRtHeader.getRespTime()));  // if opcode is 999 parse the error msg from tsdb response and set it in status object
          bufferResponse.setRsTime(parseRtHeader.getRespTime());  //set response time 
          bufferResponse.setTxName(TSDBUtils.parseTxName(bb, messageHeader.getTxNameOffset()));  //set tx name
          bufferResponse.setFlagStatus(messageHeader.getFlags());
          return bufferResponse; 
        }
        
        // check if responseOpCode is opcode of getRootData or expandLevel or searchApi
        if(responseOpCode == (short)1 || responseOpCode == (short)2 || responseOpCode == (short)3) { 
          // Body layout: 2-byte signed node count, 1-byte flag, 5 reserved bytes, then per-node
          // response times and the nodes.
          short nodeCount  = bb.getShort();   
          bufferResponse.setFlag(bb.get());   
          bb.position(bb.position() + 5);
          parseVariableData(bb, bufferResponse, treeReqDTO, nodeCount, parseRtHeader);  //parse tree response packet
          bufferResponse.setRsTime(parseRtHeader.getRespTime());  //set response time 
          bufferResponse.setFlagStatus(messageHeader.getFlags()); //tsdb flag
          
          //check for TSDB flag status for pause and play test
          short trFlag = messageHeader.getFlags2();
          // Bit 0 of flags2 sets pause; bit 1 sets test status 1 and bit 2 sets 0. With both set,
          // 0 wins because it is checked last; with neither, test status is left as it was.
          if((trFlag & (1 << 0)) != 0)
            bufferResponse.setPauseTest(true);
          else 
            bufferResponse.setPauseTest(false);

          if((trFlag & (1 << 1)) != 0) 
            bufferResponse.setTestStatus(1);
          
          if((trFlag & (1 << 2)) != 0)
            bufferResponse.setTestStatus(0);

          // The tx name is read after the tree, at the header's offset.
          bufferResponse.setTxName(TSDBUtils.parseTxName(bb, messageHeader.getTxNameOffset())); 
          
          return bufferResponse;
          
        } else {
          messageHeader.setOpcode((short) 999);
          // treeReqDTO is read here and in the body parse, so it must be non-null whenever a reply
          // buffer is given.
          bufferResponse.setStatus(new Status(400, 123, "Invalid OpCode","Invalid OpCode("+responseOpCode+")sent from TSDB in Response of Tree API against request opcode" + treeReqDTO.getOpType()));  // if opcode is unknown, set status obj
          bufferResponse.setRsTime(parseRtHeader.getRespTime());  //set response time 
          bufferResponse.setTxName(TSDBUtils.parseTxName(bb, messageHeader.getTxNameOffset())); //set tx name
          bufferResponse.setFlagStatus(messageHeader.getFlags());
          return bufferResponse;
        }  
      } else{
        if (log.isDebugEnabled()) 
          log.debug("after parsing the Tree C response from TSDB: {}", bufferResponse);
        return bufferResponse;
      }
   } catch (Exception e) {
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured during parsing TreeBufferResponse parsing." + e.getMessage(), e);
    }
  }
  
  /**
   * <b> Method to parse variable data according to the req init values (e.g. opType) , and setting those in respective fields of bufferRes.
   * 
   * @param bb
   * @param bufferRes
   * @param treeReqDTO
   * @param nodeCount
   * @param parseRtHeader
   */
  public void parseVariableData(ByteBuffer bb, TreeResponseDTO bufferRes, TreeRequestDTO treeReqDTO, short nodeCount, ResponseTimeHeader parseRtHeader) {
    
    int tsdbCount = parseRtHeader.getTsdbNodes(); // get node count
    // Per-node response times precede the node records and must be read first.
    TSDBUtils.parseTsdbResponseTime(bb, tsdbCount, parseRtHeader.getRespTime()); // set node response time
    
    List<TreeNodeStructure> nodeList = new ArrayList<>();
    List<TreeNodeStructure> nodeDataFullList = new ArrayList<>();
    
    // Nodes are stored depth-first: each node is followed at once by its whole subtree, so
    // children must be read before the next top-level node. A count read as negative gives empty
    // lists.
    for(int i=0; i < nodeCount; i++) {
      
      TreeNodeStructure node = new TreeNodeStructure(); // create diff node obj for each nodes
      int childNum = this.parseTreeNode(bb, node, treeReqDTO.getOpType()); // parse the node and get its children count
      
      // A lone top-level node starts expanded, which lets single-child chains below it expand too.
      if(nodeCount == 1)      // for single rootnode, root children should be expanded
        node.setExpanded(true);
      
      // childNum > 0 represents, children of current parent, this will be true till the tag list is encountered
      if(childNum > 0) {
        
        for(int j=0; j<childNum; j++) {
          
          this.parseChildNode(bb, node, childNum, treeReqDTO);  // recursively checking till tag is encountered as leaf node
        }
      }
      
      //add all nodes for expandLevel and root data option
      if(treeReqDTO.getOpType() == 2) {
        nodeDataFullList.add(node);
      } 
      else {
        nodeList.add(node);
        // for opTypes other than search, all nodes are also kept in the full data list
        if(treeReqDTO.getOpType() != 3) {
          nodeDataFullList.add(node);
        }
      }
    }

    bufferRes.setTree(nodeList);
    bufferRes.setTreeFullData(nodeDataFullList);
  }

  
  private TreeNodeStructure createDummyTagLists() {
    TreeNodeStructure node = new TreeNodeStructure();
    
    List<List<TagAttr>> dummyTagsList = new ArrayList<List<TagAttr>>();
    
    // Testing for tags
    node.setTypeId((byte) 10);
    node.setName("Tags");
    node.setId("123456789");
    node.setCollapsedIcon("icons8 icons8-folder");
    node.setExpandedIcon("icons8 icons8-folder");
    
    try {
      
      File dummyFile = new File("/home/tsdbuser/work/webapps/sys/unifiedConfig/dummy_tags_list.json");
      if (dummyFile.exists())
        dummyTagsList = readJsonFileAndMapToClass(dummyTagsList, "/home/tsdbuser/work/webapps/sys/unifiedConfig/dummy_tags_list.json");
    } catch (Exception ex) {
    }
    
    node.setTagsList(dummyTagsList);

    return node;
  }
  
  /**
   * Maps to the runtime class of obj; on any read or parse error the error is logged and obj is
   * returned as given.
   */
  public <T> T readJsonFileAndMapToClass(T obj, String filePath) {
    try {
      Gson gson = new Gson();
      // create a reader
      try (JsonReader reader = new JsonReader(new FileReader(filePath))) {
        obj = gson.fromJson(reader, obj.getClass());
      }
    } catch (Exception ex) {
      log.error("Caught exception in readJsonFileAndMapToClass", ex);
    }

    return obj;
  }
  
  
  /**
   * <b> Method to parse all the node data upto leaf except the tag list and setting those in parent node object
   * and go recursively.
   * 
   * @param bb
   * @param node
   * @param siblingNum
   * @param treeReqDTO
   */
  private void parseChildNode(ByteBuffer bb, TreeNodeStructure node, int siblingNum, TreeRequestDTO treeReqDTO) {
    // Recursion depth follows the tree depth in the reply.
    TreeNodeStructure childrenNode = new TreeNodeStructure();
    int childrenNum = this.parseTreeNode(bb, childrenNode, treeReqDTO.getOpType());    
    
    //add an object of a child in parent's children list
    node.getChildren().add(childrenNode);
    // for parent node already expanded and have single their children
    if(siblingNum == 1 && node.isExpanded() && childrenNum > 0)
      childrenNode.setExpanded(true);
    
    // if current node has children
    if(childrenNum > 0) {
      
      for(int i=0; i<childrenNum; i++) 
        this.parseChildNode(bb, childrenNode, childrenNum, treeReqDTO);
    }  
  } 
  
  
  //when treeRespDTO if have multiple parts, creating a dummy node 
  private void createDummyNode(TreeNodeStructure dummyNode, int limit) {
    dummyNode.setTypeId(DUMMY_TYPE_ID);
    dummyNode.setName("More...");
    dummyNode.setId("0");
    dummyNode.setCurrLimit(limit);
  }
  
  
  /**
   * <b> Method to parse common node data upto tag list
   * 
   * @param bb
   * @param childrenNode
   * @param opType
   * @return number of children of the node
   */
  private int parseTreeNode(ByteBuffer bb, TreeNodeStructure childrenNode, short opType) {
    
    byte typeId = bb.get();
    childrenNode.setTypeId(typeId);
    
    
    // The else pairs only with the type 3 check, so every type except 3, including 5, gets folder
    // icons.
    if(typeId == 5) { // set icon for node type 5
      childrenNode.setIcon("icons8 icons8-view-all");
    }
    if(typeId == 3) { // set icon for node type 3
      childrenNode.setIcon("icons8 icons8-combo-chart");
      }
    else {
      childrenNode.setCollapsedIcon("icons8 icons8-folder");
      childrenNode.setExpandedIcon("icons8 icons8-folder");
    }
    
    // The id format depends on typeId, so the type byte must be read first; the id is followed by
    // an 8-byte gdfId.
    String id = TSDBUtils.getIdByType(typeId, bb);  // get id
    childrenNode.setId(id);
    
    long gdfId = bb.getLong();  
    childrenNode.setGdfId(gdfId);   
    
    // Name: one unsigned length byte (0 to 255), then bytes decoded with the platform default
    // charset.
    int nameLen = bb.get() & 0xFF;
    byte[] name = new byte[nameLen];
    bb.get(name, 0, nameLen);
    childrenNode.setName(new String(name));
    
    byte matched = bb.get();
    // Only the value 1 counts as matched.
    childrenNode.setMatched(matched == 1? true : false);
    
    int childrenNum = 0;
    // Signed 2-byte count. In a search the expanded flag is set from it; tag nodes (type 10) then
    // read their own tag block and report 0 children.
    childrenNum = bb.getShort();            
    if(opType == 3)
      childrenNode.setExpanded(childrenNum > 0);
    
    // if current node type is tag then, handle it to display in collapse mode like table 
    if(typeId == 10) {
      childrenNode.setCollapsedIcon("las-tag-solid");
      childrenNode.setExpandedIcon("las-tag-solid");
      this.parseTagAttr(childrenNum, bb, childrenNode, opType);
      childrenNum = 0;          
    }//if node is tag
    return childrenNum;
  }

  /**
   * <b> Method to prepare the taglist and tag attributes and setting those in respective field
   * 
   * @param childrenNum
   * @param bb
   * @param childrenNode
   * @param opType
   */
  private void parseTagAttr(int childrenNum, ByteBuffer bb, TreeNodeStructure childrenNode, short opType) {
    
    // Tag block: 1-byte sequence count; each sequence has a 1-byte member count, and each member
    // has a length-prefixed key, a length-prefixed value and a 1-byte mode.
    int numTagSequence = bb.get() & (0xFF);    //tag-sequence count

    List<List<TagAttr>> tagAttrList = new ArrayList<>();

    for(int i = 0; i < numTagSequence; i++) {  // parsing all sequence and it's check in UI whether it is sequence or set
      int tagMemberCount = bb.get() & (0xFF); //number of members of a tag sequence
      List<TagAttr> list = new ArrayList<>();
      for(int j=0; j<tagMemberCount; j++) {
        TagAttr tagAttr = new TagAttr();
        
        int tagNameLen = bb.get() & 0xFF;
        byte[] tagName = new byte[tagNameLen];
        bb.get(tagName, 0, tagNameLen);
        tagAttr.setKey(new String(tagName));
        
        int tagValLen = bb.get() & 0xFF;
        byte[] tagVal = new byte[tagValLen];
        bb.get(tagVal, 0, tagValLen);
        tagAttr.setValue(new String(tagVal));
        
        byte mode = (byte) (bb.get() & 0xFF);
        // In a search, modes 1 to 3 mark the tag as matched and expand its node.
        if(opType == 3 && (mode == 1 || mode == 2 || mode == 3)) {
          tagAttr.setMatched(true);
          childrenNode.setExpanded(true);
        }
        tagAttr.setMode(mode);
        
        list.add(tagAttr); 
      }
      // Empty sequences are dropped; if none are left, tagsList is not set at all rather than set
      // empty.
      if(!list.isEmpty()) { 
        tagAttrList.add(list);
      }
    }
    
    if(!tagAttrList.isEmpty()) {
      childrenNode.setTagsList(tagAttrList);
    }
  }
 
}
