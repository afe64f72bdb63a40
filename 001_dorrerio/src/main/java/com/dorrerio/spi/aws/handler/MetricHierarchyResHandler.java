/*
 * Builds a hierarchy of HierarchicalNodeDTO objects for a metric request: an account root with one
 * child per region that the MetricCloudClient reports for the chosen namespace. generateNodeList
 * picks a namespace key, then dispatches on the tag count. Both tag helpers funnel into
 * constructHierarchy, whose level 0 call must run before level 1 because region nodes attach to
 * the root already in the list. With more than two tags the client's hierarchy posting refines the
 * two-level result.
 */
package com.dorrerio.spi.aws.handler;

import com.dorrerio.common.util.CloudDataSourceUtils;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MetricHierarchyResHandler {

  /**
   * A request with no tags matches none of the size branches, so an empty list is returned.
   */
  public List<HierarchicalNodeDTO> generateNodeList(MetricCloudClient mccl, HierarchicalRequestDTO reqDTO) throws NullPointerException, IllegalArgumentException, Exception {

    List<HierarchicalNodeDTO> nodeList = new ArrayList<HierarchicalNodeDTO>();
    
    SubjectContext subject = reqDTO.getSubject();
    List<SubjectTags> tags = subject.getTags();
    String accountName = reqDTO.getAccountName();
    List<String> nameSpaceList = reqDTO.getNamespace();
    String cpmName = CloudDataSourceUtils.getAttributeValue(reqDTO.getmAttr(), "CPMName");

    // Pick the first namespace that has region postings for the account
    String reqNamespace = null;

    for (String nameSpace : nameSpaceList) {
      // Keys join the namespace and the CPM name with a dash, so namespace ns1 with CPMName c
      // gives ns1-c.
      String namespaceCPMName = nameSpace + "-" + cpmName;

      // The first namespace in request order wins if its key has an entry for this account whose
      // values are not empty.
      if (mccl.getHierarchyPosting().getPostingList().containsKey(namespaceCPMName)
          && mccl.getHierarchyPosting().getPostingList().get(namespaceCPMName).get(accountName) != null) {
        Collection<ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regionMap = mccl.getHierarchyPosting().getPostingList().get(namespaceCPMName).get(accountName).values();

        if (!com.dorrerio.common.util.CloudDataSourceUtils.isCollectionEmpty(regionMap)) {
          reqNamespace = namespaceCPMName;
          break;
        }
      }
    }

    if (reqNamespace == null) {
      // Falls back to the first namespace, so an empty namespace list throws
      // IndexOutOfBoundsException here.
      reqNamespace = nameSpaceList.get(0) + "-" + cpmName;
    }
    
    if (tags.size() == 1) {
      nodeList = constructHierarchyForSingleTag(mccl, accountName, reqNamespace, tags);
    } else if (tags.size() == 2) {
      nodeList = constructHierarchyForTwoTags(mccl, accountName, reqNamespace, nodeList, tags);
    } else if (tags.size() > 2) {
      nodeList = constructHierarchyForTwoTags(mccl, accountName, reqNamespace, nodeList, tags);
      // The full tag list, namespace list and CPM name go to the posting, and its result replaces
      // the two-level list.
      nodeList = mccl.getHierarchyPosting().intersectHierarchyForAdditionalTags(mccl, accountName, reqNamespace, nodeList, tags, nameSpaceList, cpmName);
    }

    return nodeList;
  }

  private List<HierarchicalNodeDTO> constructHierarchyForSingleTag(MetricCloudClient mccl, String accountName, String nsMetric, List<SubjectTags> tags) {
    String key = tags.get(0).getKey();
    int level = 0;

    List<HierarchicalNodeDTO> nodeList = constructHierarchy(mccl, level, accountName, key, nsMetric, new ArrayList<HierarchicalNodeDTO>(), tags);
    return nodeList;
  }

  /**
   * Runs level 0 then level 1 on one list: tag 0's key labels the root and tag 1's key labels each
   * region node.
   */
  public static List<HierarchicalNodeDTO> constructHierarchyForTwoTags(MetricCloudClient mccl, String accountName, String nsMetric, List<HierarchicalNodeDTO> nodeList, List<SubjectTags> tags) {

    for (int i = 0; i < 2; i++) {
      String key = tags.get(i).getKey();
      int level = i;
      nodeList = constructHierarchy(mccl, level, accountName, key, nsMetric, nodeList, tags);
    }

    return nodeList;

  }

  /**
   * Mutates and returns the given list; levels other than 0 and 1 leave it unchanged.
   */
  private static List<HierarchicalNodeDTO> constructHierarchy(MetricCloudClient mccl, int level, String accountName, String key, String nsMetric, List<HierarchicalNodeDTO> nodeList, List<SubjectTags> tags) throws NullPointerException, IllegalArgumentException {

    HierarchicalNodeDTO node = new HierarchicalNodeDTO();

    if (level == 0) {

      node.setMetadata(key);
      node.setVector(accountName);
      node.setVectorList(new ArrayList<>());
      node.setSubjects(new ArrayList<>());

      nodeList.add(node);
    } else if (level == 1) {
      // An empty region list leaves the root without children.
      List<String> regionList = mccl.getRegions(nsMetric, accountName);


      for (String region : regionList)  //we were getting list of Strings but for HierarchicalNodeDTO we need list so need to iterate and convert to List of HierarchicalNodeDTO
      {
        HierarchicalNodeDTO regionNode = new HierarchicalNodeDTO(); // region nodes sit below the account root (level 0)

        regionNode.setMetadata(key);
        regionNode.setVector(region);
        regionNode.setVectorList(new ArrayList<>());
        regionNode.setSubjects(new ArrayList<>());

        node.getSubjects().add(regionNode);
        // level - 1 is 0, so regions hang off the first root in the list; with at least one
        // region, an empty list throws IndexOutOfBoundsException here.
        nodeList.get(level - 1).getSubjects().add(regionNode);
      }
    }

    return nodeList;
  }
}
