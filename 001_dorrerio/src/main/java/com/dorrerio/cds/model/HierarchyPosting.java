/*
 * Builds an in-memory index of AWS metric dimensions and turns it into a nested node tree.
 * generatePostingList fills postingList as namespace-CPMName, then data source name, region,
 * dimension key and dimension value, down to an integer list. It builds only as many levels as the
 * subject hierarchy has tags. getRegions and intersectHierarchyForAdditionalTags read that index,
 * so generatePostingList must run first for the same namespace key and account. intersect then
 * nests dimension values under each region node, keeping a value only where its integer list
 * overlaps those above it.
 */
package com.dorrerio.cds.model;

import com.dorrerio.common.util.CloudDataSourceUtils;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HierarchyPosting {
	private static Logger logger = LogManager.getLogger(HierarchyPosting.class);
	private ConcurrentMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>>> postingList = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>>>();

    public ConcurrentMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>>> getPostingList() {
        return postingList;
    }

	/**
	 * Returns without change when subjects is null or has no tags, or when namespaceList is empty.
	 * A null namespace, or a missing CPMName attribute, skips that namespace. putAll replaces an
	 * earlier entry for the same data source name instead of merging its regions.
	 */
	public void generatePostingList(MetricCloudClient metricCloudClient, SubjectContext subjects, List<MAttrCtx> mAttr, List<String> namespaceList) throws Exception {

		if (subjects == null || subjects.getTags().isEmpty()) {
			logger.info("Subject Heririchy not found");
			return;
		}
		List<SubjectTags> tags = subjects.getTags();
		String cpmName = CloudDataSourceUtils.getAttributeValue(mAttr, "CPMName");
		if (!namespaceList.isEmpty()) {
			for (String namespace : namespaceList) {
				if (namespace != null && cpmName != null) {
					String namespaceCPMName = namespace + "-" + cpmName;
					postingList.putIfAbsent(namespaceCPMName, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>>());
					ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>> postingListInnerMap = createPostingListInnerMap(metricCloudClient, tags, cpmName, namespace);
					if (!postingListInnerMap.isEmpty())
						postingList.get(namespaceCPMName).putAll(postingListInnerMap);
				}
			}
		} else {
			logger.info("NameSpace List is blank.");
			
		}
	}

	/**
	 * The tag count sets the depth. One tag creates only the account entry, and two add an empty
	 * map per CloudWatch map key. Three or more fill each region with generateDimensionMap's
	 * result. getCloudClient() must return an AwsCloudClient, or the cast throws
	 * ClassCastException.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>> createPostingListInnerMap(MetricCloudClient metricCloudClient, List<SubjectTags> tags, String cpmName, String namespace) throws Exception {
		ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>> postingListInnerMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>>();
		AwsCloudClient awsCloudClient = (AwsCloudClient) metricCloudClient.getCloudClient();
		if (tags != null && tags.size() > 0) {
			postingListInnerMap.putIfAbsent(awsCloudClient.getAwsDataSource().getName(), new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>>());

			if (tags != null && tags.size() > 1) {
				List<String> configuredRegions = StreamSupport
						.stream(awsCloudClient.getCloudWatchMap().entrySet().spliterator(), false)
						.map(Map.Entry::getKey)
						.collect(Collectors.toList());
				for (String region : configuredRegions) {
					postingListInnerMap.get(awsCloudClient.getAwsDataSource().getName()).putIfAbsent(region, new ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>());
					if (tags.size() > 2) {
						ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> dimensionMap = metricCloudClient.generateDimensionMap(region, cpmName, namespace);
						postingListInnerMap.get(awsCloudClient.getAwsDataSource().getName()).put(region, dimensionMap);
						logger.info("postingList Map for :{} :{}", region, dimensionMap);
					}
				}
			}
		}
		return postingListInnerMap;
	}

	/**
	 * Both nsMetric and account must already exist in postingList, or the lookup throws
	 * NullPointerException. Region order follows ConcurrentHashMap iteration, which is
	 * unspecified.
	 */
	public List<String> getRegions(String nsMetric, String account) {
		LinkedList<String> regionList = new LinkedList<>();
		logger.info("nsMetric in getRegions--> {} account in getRegions----> {}", nsMetric, account);
		ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regionMap = postingList.get(nsMetric).get(account);

		for(ConcurrentMap.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regionEntry : regionMap.entrySet()){
			regionList.add(regionEntry.getKey());
		} 
		return regionList;
	}


	public List<HierarchicalNodeDTO> intersectHierarchyForAdditionalTags(MetricCloudClient cci, String accountName, String nsMetric, List<HierarchicalNodeDTO> nodeList, List<SubjectTags> tags, List<String> nameSpaceList, String cpmName) {


		// Each child j of the first node is treated as a region node whose vector is a region key
		// of this account. A vector missing from regionMap leaves dimMap null, and the size check
		// throws.
		for (int j=0; j<nodeList.get(0).getSubjects().size(); j++) {
			List<String> metadataKeysStrings = new ArrayList<>();
			List<ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> maps = new ArrayList<>();
			ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regionMap = postingList.get(nsMetric).get(accountName);

			String regionName = nodeList.get(0).getSubjects().get(j).getVector();
			ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> dimMap = regionMap.get(regionName);


			// Tags from index 2 onward are dimension tags, matching the depth rule in
			// createPostingListInnerMap. Their count is also capped by the region's dimension
			// count: with 5 tags and 2 dimensions, only tags 2 and 3 are tried.
			for(int i=0; i<dimMap.size() && i<tags.size()-2;i++) {

				String subKey = tags.get(i+2).getKey();
				String dimKey = subKey;
				// The last namespace whose getSubkey returns non-null decides the dimension key.
				// If none does, the tag key itself is used.
				for(String namespace : nameSpaceList){
					if(namespace != null && cpmName != null) {
						String namespaceCPMName = namespace + "-" + cpmName;
						String ret = null;
						if( (ret = cci.getSubkey(namespaceCPMName, subKey)) != null) {
							dimKey = ret;
						}
					}
				}
				ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> innerMap = new ConcurrentHashMap<>();
				// The inner map is keyed by the tag key, not the resolved key, because intersect
				// looks it up through metadataKeysStrings.
				if(! (subKey == null || dimMap.get(dimKey) == null) ) {
					// keep metadata keys aligned with the maps actually added
					metadataKeysStrings.add(subKey);
					innerMap.put(subKey, dimMap.get(dimKey));
					maps.add(innerMap);
				}
			}

			if(!maps.isEmpty())
				intersect(maps, metadataKeysStrings, nodeList, j);

		}
		return nodeList;
	}


	/**
	 * The first map's dimension must be present; the union of all its value lists seeds the
	 * intersection. The built tree is appended under the j-th region node.
	 */
	public static void intersect(
			List<ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> maps, List<String> metadataKeysStrings,
			List<HierarchicalNodeDTO> nodeList, int j) throws NullPointerException, IndexOutOfBoundsException{

		List<HierarchicalNodeDTO> result = new ArrayList<>();

		List<Integer> intersection = new ArrayList<>();
		// Example: with env {prod: [1,2,3], dev: [4]} and app {web: [1,4], db: [2]}, the seed is
		// [1,2,3,4]. The result is env=prod with app=web and app=db, and env=dev with only
		// app=web, since [2] misses [4].
		for (List<Integer> values : maps.get(0).get(metadataKeysStrings.get(0)).values())
			intersection.addAll(values);
		intersectHelper(0, maps, metadataKeysStrings, intersection, result);

		nodeList.get(0).getSubjects().get(j).getSubjects().addAll(result);

	}

	/**
	 * Depth-first. At this level, each dimension value narrows the running intersection to its own
	 * list, and a node is emitted only when something remains. Its children come from recursing
	 * one level deeper. Leaves get empty subjects and vectorList.
	 */
	private static void intersectHelper(
			int index,
			List<ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> maps, List<String> metadataKeysStrings,
			List<Integer> intersection, List<HierarchicalNodeDTO> result) throws NullPointerException, IndexOutOfBoundsException {
		if (index == maps.size()) {
			return;
		}

		ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> currentMap = maps.get(index);
		String metadata = metadataKeysStrings.get(index);

		for (Map.Entry<String, List<Integer>> entry : currentMap.get(metadata).entrySet()) {
			String key = entry.getKey();
			List<Integer> list = entry.getValue();

			List<Integer> newIntersection = new ArrayList<>(intersection);
			// With a single dimension nothing is narrowed, so every value becomes a node while the
			// seed union is non-empty.
			if(metadataKeysStrings.size() != 1)
				newIntersection.retainAll(list);

			if (!newIntersection.isEmpty()) {
				List<HierarchicalNodeDTO> subjects = new ArrayList<>();
				intersectHelper(index + 1, maps, metadataKeysStrings, newIntersection, subjects);

				HierarchicalNodeDTO mapJson = new HierarchicalNodeDTO();
				mapJson.setMetadata(metadata);
				mapJson.setVector(key);
				mapJson.setSubjects(subjects);
				mapJson.setVectorList(new ArrayList<String>());
				result.add(mapJson);


			}
		}


	}	
    
}
