package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a hierarchy reply: i16 top node count, then the nodes depth-first, each a u8-length
 * level key (metadata), a u16-length value path joined by ">" (vector) and i16 child count. Nodes
 * deeper than the requested levels are read and left out.
 */
public class HierarchicalResponseHandler {

  public HierarchicalResponseDTO createResponseDTO(ByteBuffer repBuffer, byte levels, int mgId, short opType) throws TSDBException {
    HierarchicalResponseDTO res = new HierarchicalResponseDTO();
    return TSDBUtils.decode(repBuffer, res, opType, "Hierarchical", bb -> res.setHierarchy(readNodes(bb, bb.getShort(), 1, levels)));
  }

  private List<HierarchicalNodeDTO> readNodes(ByteBuffer bb, int count, int depth, byte levels) {
    List<HierarchicalNodeDTO> nodes = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      HierarchicalNodeDTO node = new HierarchicalNodeDTO();
      node.setMetadata(TSDBUtils.readString(bb));
      node.setVector(TSDBUtils.readString(bb, bb.getShort() & 0xFFFF));
      node.setVectorList(new ArrayList<>(Arrays.asList(node.getVector().split(">"))));
      List<HierarchicalNodeDTO> children = readNodes(bb, bb.getShort(), depth + 1, levels);
      if (levels <= 0 || depth < levels)
        node.getSubjects().addAll(children);
      nodes.add(node);
    }
    return nodes;
  }
}
