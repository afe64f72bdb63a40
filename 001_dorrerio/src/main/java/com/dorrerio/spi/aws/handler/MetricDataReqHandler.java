/*
 * Builds AWS CloudWatch GetMetricData requests from a graph data-context request, runs them region
 * by region and merges the returned series. The DTO form of createRequest walks each graph context
 * and may first narrow the subject tags to resources found by tag, through updateSub. It then asks
 * the MetricCloudClient for dimension combinations and emits one metric query per counted stat and
 * matching combination, plus METRICS() expression queries for group-bys. executeQuery takes the
 * single request, picks each region's queries by label, sends them in pages and batches, and joins
 * results sharing an id into one time-sorted series. All queries of every graph context end up in
 * one request, so ids and labels must stay unique across contexts.
 */
package com.dorrerio.spi.aws.handler;

import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.common.util.CloudDataSourceUtils;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.aws.adapter.AWSTagFetcher;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatch.model.CloudWatchException;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import software.amazon.awssdk.services.cloudwatch.model.MetricStat;

/**
 * Holds no per-request state; the only field is the logger, so one instance can serve several
 * requests.
 */
public class MetricDataReqHandler {
	
	private static Logger logger = LogManager.getLogger(MetricDataReqHandler.class);

	/**
	 * Start time comes from the request's duration. End time is now, unless a graph context with a
	 * subject has a nonzero et, in which case et is used for the whole request. A context without
	 * a subject adds no queries.
	 */
	public GetMetricDataRequest createRequest(MetricCloudClient mccl, DataContextRequestDTO dataCtxReq) {

		GetMetricDataRequest request = null;
		List<MetricDataQuery> metricQueries = new ArrayList<>();
		Duration duration = dataCtxReq.getDuration();
		// Duration values are in milliseconds and are cut to whole seconds, so 90500 becomes 90.
		long st = duration.getSt() / 1000;
		long et = duration.getEt() / 1000;

		logger.info("st :{}, et: {}", st, et);
		Instant startTime = Instant.ofEpochSecond(st);
		// This value stays only while no graph context with a subject carries a nonzero et,
		// because the loop below can replace it.
		Instant endTime = Instant.now();
		logger.info("startTime :{}, endTime: {}", startTime, endTime);
		int viewBy = duration.getViewBy();
		// A viewBy of 0 falls back to a 60 second period for every query built below.
		if (viewBy == 0) {
			viewBy = 60;
		}

		int[] dataFilter = dataCtxReq.getDataFilter();

		DataContext dataCtx = dataCtxReq.getDataCtx();
		GraphContext gCtxList[] = dataCtx.getgCtx();
		// The cloud client has to be an AwsCloudClient here, or the cast throws ClassCastException
		// before any query is built.
		AwsDataSource awsDataSource = ((AwsCloudClient) mccl.getCloudClient()).getAwsDataSource();

		for (int gctxIdx = 0; gctxIdx < gCtxList.length; gctxIdx++) {
			GraphContext gCtx = gCtxList[gctxIdx];
			List<String> nameSpaceList = gCtxList[gctxIdx].getNamespace();
			List<MAttrCtx> mAttr = gCtx.getmAttr();

			MetricOpSepc mOpSpec = gCtx.getmOpSpec();
			SubjectContext subjectCtx = gCtx.getSubject();

			GTagsContext gtag = gCtx.getgTags();

			// cpmName is used both as the CloudWatch metric name and in the "namespace-CPMName"
			// keys that the client's posting list and getSubkey are keyed by.
			String cpmName = CloudDataSourceUtils.getAttributeValue(mAttr, "CPMName");
			String accountName = dataCtxReq.getDataCtx().getAccountName();

			// Tag-based narrowing runs only when the first tag group has entries; an empty first
			// group skips it even if later groups have entries.
			if (!gtag.getgTag().isEmpty() && !gtag.getgTag().get(0).isEmpty()) {
				logger.info("gTags is not empty ", gtag.getgTag());

				List<String> regionslist = awsDataSource.getRegions();
				// dimKeyIndexMap maps dimension name to value to index list, pooled over all
				// configured regions and built from the first namespace only.
				ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> dimKeyIndexMap = new ConcurrentHashMap<>();
				for (String region : regionslist) {
					try {
						// A region that fails is logged and skipped, so the pooled map can lack
						// that region's dimensions.
						ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> newData = mccl
								.generateDimensionMap(region, cpmName, nameSpaceList.get(0));

						for (String key : newData.keySet()) {
							// On a clash the first region's inner map is updated in place and its
							// lists grow: {i-1:[0]} merged with {i-1:[3], i-2:[4]} gives
							// {i-1:[0,3], i-2:[4]}.
							dimKeyIndexMap.merge(key, newData.get(key), (existingVal, newVal) -> {
								newVal.forEach((innerKey, innerList) -> {
									List<Integer> list = existingVal.merge(innerKey, innerList, (list1, list2) -> {
										list1.addAll(list2);
										return list1;
									});
								});
								return existingVal;

							});
						}
					} catch (Exception e) {
						logger.error("An error occurred while processing the dimension map", e);
					}
				}

				logger.debug("dimension Map: ", dimKeyIndexMap);
				List<List<GTag>> tags = gtag.getgTag();
				Map<String, List<String>> resourceMap = new HashMap<>();

				// putAll lets a later tag group replace the value list of a key that an earlier
				// group also returned.
				for (List<GTag> tag : tags) {
					resourceMap.putAll(AWSTagFetcher.fetchResourceBasedOnTagsFromDB(tag, awsDataSource));
				}

				// Without found resources or without a subject, the subject tags stay as they
				// were.
				if (!resourceMap.isEmpty() && subjectCtx != null) {
					Map<String, List<String>> subMap = new HashMap<>();
					for (String key : resourceMap.keySet()) {
						// Each value under "N.A." goes to every dimension whose value index holds
						// it, so one value can widen several dimensions and lists for one
						// dimension are joined.
						if (key.equals("N.A.")) {
							for (String value : resourceMap.get("N.A.")) {
								dimKeyIndexMap.entrySet().stream()
										.filter(entry -> entry.getValue().containsKey(value))
										.forEach(entry -> subMap.merge(entry.getKey(),
												new ArrayList<>(Arrays.asList(value)), (list1, list2) -> {
													List<String> joined = new ArrayList<>(list1);
													joined.addAll(list2);
													return joined;
												}));
							}
						} else {
							// Resources that are no dimension of this metric (a volume under EC2) are skipped.
							dimKeyIndexMap.entrySet().stream()
									.filter(entry -> entry.getValue().containsKey(resourceMap.get(key).get(0)))
									.map(entry -> entry.getKey()).findFirst()
									.ifPresent(dimName -> subMap.put(dimName, resourceMap.get(key)));
						}

					}
					resourceMap.remove("N.A.");
					logger.debug("Subject befor update: ", subjectCtx.getTags());
					// updateSub changes the subject's tags in place, so generateCombinations below
					// works on the narrowed values.
					updateSub(subMap, subjectCtx.getTags());
					logger.debug("Subject after update: ", subjectCtx.getTags());
				}
			} else {
				logger.info("gTags is Empty: ", gtag.getgTag());
			}

			List<List<String>> validCombinations = new ArrayList<>();
			if (subjectCtx != null) {
				// With et nonzero, the end time is fixed and generateDimMap runs; with et of 0,
				// neither happens.
				if (et != 0) {
					endTime = Instant.ofEpochSecond(et);
					mccl.generateDimMap(subjectCtx, mAttr, nameSpaceList);
				}
				List<SubjectTags> tags = subjectCtx.getTags();

				// generateResponseMap runs before the posting list is read below, so the lookup
				// sees data for this subject and account.
				mccl.generateResponseMap(subjectCtx, mAttr, nameSpaceList, accountName);

				String reqNamespace = null;
				// The first namespace whose "namespace-CPMName" entry has a non-empty region map
				// for the account is chosen; for instance, with namespaces AWS/EC2 and AWS/EBS,
				// AWS/EC2 wins if it has data.
				for (String nameSpace : nameSpaceList) {
					String namespaceCPMName = nameSpace + "-" + cpmName;
					if (!mccl.getHierarchyPosting().getPostingList().containsKey(namespaceCPMName)
							|| mccl.getHierarchyPosting().getPostingList().get(namespaceCPMName).get(accountName) == null) {
						continue;
					}
					Collection<ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regionMap = mccl
							.getHierarchyPosting().getPostingList().get(namespaceCPMName).get(accountName).values();
					if (!CloudDataSourceUtils.isCollectionEmpty(regionMap)) {
						reqNamespace = namespaceCPMName;
						break;
					}
				}

				// With no namespace holding data, the first namespace is used anyway, so queries
				// are still built.
				if (reqNamespace == null) {
					reqNamespace = nameSpaceList.get(0) + "-" + cpmName;
				}

				// Each combination carries two label entries at indexes 0 and 1, and then one
				// value per subject tag from index 2 on.
				validCombinations = CloudDataSourceUtils.generateCombinations(mccl, accountName, tags, reqNamespace,
						nameSpaceList, cpmName);

				// get() throws NoSuchElementException if mAttr has no "CPMName" attribute.
				MAttrCtx cpmNameAttr = mAttr.stream().filter(attr -> attr.getKey().equals("CPMName")).findFirst()
						.get();

				// SampleCount is always queried too; the add needs mapStats to return a modifiable
				// list.
				List<String> stats = CloudDataSourceUtils.mapStats(dataFilter);
				if (!stats.contains("SampleCount")) {
					stats.add("SampleCount");
				}

				// statCount rises only for stats that are sent, so the first sent stat gets 0 and
				// group ids differ per stat.
				int statCount = -1;

				for (String stat : stats) {
					// These stat names produce no CloudWatch query and take no statCount slot.
					if ((stat.equals("SumCount")) || (stat.equals("SumSquare"))
							|| (stat.equals("SummaryData")) || (stat.equals("Percentile"))
							|| (stat.equals("SlabCount")) || (stat.equals("Partial")) || stat.equals("Filter")) {
						continue;
					}
					statCount = statCount + 1;
					// dimCount numbers the combinations that pass the dimension check for this
					// stat; grpByCount numbers the expression queries added for it.
					int dimCount = -1;
					int grpByCount = 0;

					for (List<String> combination : validCombinations) {
						List<Dimension> dimensions = new ArrayList<>();
						String dimId = null;
						String subLabel = null;

						// dimensions is filled by the call as an out parameter; dimId is passed as
						// null.
						Map<String, String> dimNameValue = generateDimensionsList(mccl, dimensions, combination, tags,
								dimId, nameSpaceList, cpmName);

						// Every tag from index 2 on must yield a dimension: with four tags,
						// exactly two dimensions are needed, or the combination is dropped.
						if (dimensions.size() != tags.size() - 2) {
							continue;
						}

						// The label starts with the two leading combination entries, and
						// executeQuery matches the region as one ">" separated part of this label.
						subLabel = combination.get(0) + ">" + combination.get(1);
						String dimLabel = generateSubjectLabel(dimNameValue);
						subLabel = subLabel + ">" + dimLabel;

						dimCount = dimCount + 1;
						Metric metric = null;
						// A metric is built only with at least one dimension and a CPMName value;
						// otherwise it stays null and no metric query is added.
						if (!(dimensions.size() == 0 || dimensions.isEmpty())) {
							if (cpmNameAttr.getValue() != null) {
								// The namespace is the text of reqNamespace before its first "-":
								// "AWS/EC2-CPUUtilization" gives "AWS/EC2".
								metric = Metric.builder().namespace(reqNamespace.split("-")[0])
										.metricName(cpmNameAttr.getValue()).dimensions(dimensions).build();

							}
						}

						// For context 0, metric CPUUtilization, stat Average and dimCount 2, the
						// id is "mt_0_CPUUtilization_Average_2".
						String metricId = validateAndModifyID(generateMetricId(gctxIdx, cpmNameAttr, stat, dimCount));

						String grpId = null;
						List<GroupByTagsDTO> grpByAttr = getAllGrpByAttr(mOpSpec);
						StringBuilder grpByLabel = new StringBuilder();
						// Appending grpId makes every query of one group carry the same id part,
						// which CloudWatch's METRICS('...') filter matches by substring of the id.
						if (!grpByAttr.isEmpty() && !(dimNameValue.isEmpty())) {
							grpId = validateAndModifyID(generateGrpById(mccl, statCount, dimNameValue, grpByAttr,
							        nameSpaceList, cpmNameAttr.getValue(), grpByLabel));
							if (grpId != null) {
								metricId = metricId + grpId;
							}
						}
						MetricDataQuery metricQuery = null;

						// A query needs both an id and a metric; a combination without a metric
						// yields no metric query but can still add a group expression below.
						if (metricId != null && (metric != null & stat != null)) {
							metricQuery = MetricDataQuery.builder().id(metricId).label(subLabel).metricStat(
									MetricStat.builder().metric(metric).period(viewBy).stat(stat).build())
									.returnData(true).build();

							if (metricQuery != null) {
								metricQueries.add(metricQuery);
							}
						}

						// An expression query is added only when an aggregation type is set and
						// this combination produced a group id.
						if ((mOpSpec != null) && (mOpSpec.getAggrType() != 0) && (grpId != null && !grpId.isEmpty())) {
							byte aggrType = mOpSpec.getAggrType();
							String aggregatedType = CloudDataSourceUtils.mapAggrType(aggrType);
							String grpByExpId = validateAndModifyID(
									generateGrpByExpId(gctxIdx, cpmNameAttr, stat, grpId, grpByCount));
							// The expression has the form F(METRICS('grpId')), where F is the name
							// from mapAggrType and grpId is the id part shared by the group's
							// metric queries.
							String grpByMetricExpression = aggregatedType + "(METRICS('" + grpId + "'))";
							String newQueryId = grpByExpId;
							// Ids are compared without their last "_" part, so a later combination
							// in the same group adds no second expression and skips to the next
							// combination.
							boolean isAlreadyPresent = checkExpQueryStatus(metricQueries, newQueryId);
							if (isAlreadyPresent) {
								continue;
							}

							grpByCount = grpByCount + 1;
							MetricDataQuery metricExpressionQuery = MetricDataQuery.builder().id(grpByExpId)
									.expression(grpByMetricExpression).label(grpByLabel.toString()).build();
							if (metricExpressionQuery != null) {
								metricQueries.add(metricExpressionQuery);
							}
						}

					}
				}

			}
		}

		// All graph contexts go into this one request; executeQuery splits it by region and into
		// batches.
		request = GetMetricDataRequest.builder().startTime(startTime).endTime(endTime).metricDataQueries(metricQueries)
				.build();

		return request;
	}

	/**
	 * Builds one Average query per tag group and namespace, each tag becoming a dimension. The
	 * region is used only in labels, as "account>region>values". With et of 0, the end time is
	 * now.
	 */
	public GetMetricDataRequest createRequest(MetricCloudClient mccl, String region, long st, long et, int viewBy,
			List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String cpmName) {
		List<MetricDataQuery> metricQueries = new ArrayList<>();

		long startTime = st / 1000;
		long endTime = (et != 0) ? et / 1000 : Instant.now().getEpochSecond();

		Instant startInstant = Instant.ofEpochSecond(startTime);
		Instant endInstant = Instant.ofEpochSecond(endTime);

		if (viewBy == 0) {
			viewBy = 60;
		}

		String stat = "Average";
		int index = 0;

		for (List<SubjectTags> tagGroup : tags) {
			List<Dimension> dimensions = new ArrayList<>();
			StringBuilder subLabel = new StringBuilder();
			subLabel.append(accountName).append(">").append(region);

			for (SubjectTags tag : tagGroup) {
				Dimension dimension = Dimension.builder().name(tag.getKey()).value(tag.getValue()).build();
				dimensions.add(dimension);
				subLabel.append(">").append(tag.getValue());
			}

			for (String namespace : nameSpaceList) {
				Metric metric = Metric.builder().namespace(namespace).metricName(cpmName).dimensions(dimensions)
						.build();

				// The last part counts the queries, so each namespace of a tag group has its own id.
				String metricId = validateAndModifyID("mt" + "_" + index + "_" + cpmName + "_" + stat + "_" + metricQueries.size());

				MetricDataQuery metricQuery = MetricDataQuery.builder().id(metricId).label(subLabel.toString())
						.metricStat(MetricStat.builder().metric(metric).period(viewBy).stat(stat).build())
						.returnData(true).build();

				metricQueries.add(metricQuery);
			}
			index++;
		}

		GetMetricDataRequest request = GetMetricDataRequest.builder().startTime(startInstant).endTime(endInstant)
				.metricDataQueries(metricQueries).build();

		logger.info("GetMetricDataRequest in createRequest method: " + request);

		return request;

	}

	/**
	 * The stat is followed directly by grpId, which starts with "_", and the count comes last, so
	 * checkExpQueryStatus can drop the count to compare groups.
	 */
	private String generateGrpByExpId(int gctxIdx, MAttrCtx cpmNameAttr, String stat, String grpId, int grpByCount) {
		return "grpExpId" + "_" + gctxIdx + "_" + cpmNameAttr.getValue() + "_" + stat
				+ grpId + "_" + grpByCount;
	}

	/**
	 * dimCount as the last part keeps ids unique per combination within a stat and graph context.
	 */
	private String generateMetricId(int gctxIdx, MAttrCtx cpmNameAttr, String stat, int dimCount) {
		return "mt" + "_" + gctxIdx + "_" + cpmNameAttr.getValue() + "_" + stat + "_" + dimCount;
	}

	/**
	 * CloudWatch query ids must start with a lowercase letter and hold only letters, digits and
	 * "_". Ids that don't match get each other character replaced by "C":
	 * "mt_0_Disk-Read_Average_1" becomes "mt_0_DiskCRead_Average_1". A null id comes back as null.
	 */
	private String validateAndModifyID(String id) {
		if (id != null) {
			if (id.matches("^[a-z][a-zA-Z0-9_]*$")) {
				return id;
			} else {
				StringBuilder modifiedId = new StringBuilder();
				for (int i = 0; i < id.length(); i++) {
					char ch = id.charAt(i);
					if (!Character.isLetterOrDigit(ch) && ch != '_') {
						modifiedId.append("C");
					} else {
						modifiedId.append(ch);
					}
				}
				return modifiedId.toString();
			}
		} else {
			return id;
		}
	}

	/**
	 * For each group-by key, the subject key is turned into a dimension key through getSubkey, the
	 * last namespace with a result winning, and spaces are dropped. Keys InstanceType and Zone
	 * with stat count 0 give "_0_GrpBy_InstanceType_t2micro_Zone_a" and the label "t2micro>a".
	 */
	private String generateGrpById(MetricCloudClient mccl, int statCount, Map<String, String> dimNameValue,
			List<GroupByTagsDTO> grpByAttr, List<String> nameSpaceList, String cpmName, StringBuilder grpByLabel) {
		String grpById = null;
		String groupByLabel = null;
		for (int i = 0; i < grpByAttr.size(); i++) {
			String subKey = grpByAttr.get(i).getKey();

			String dimKey = subKey;
			for (String namespace : nameSpaceList) {
				if (namespace != null && cpmName != null) {
					String namespaceCPMName = namespace + "-" + cpmName;
					String ret = null;
					if ((ret = mccl.getSubkey(namespaceCPMName, subKey)) != null) {
						dimKey = ret.replace(" ", "");
					}
				}
			}

			// Every group-by key must have a value in dimNameValue, or this line throws
			// NullPointerException.
			String dimValue = dimNameValue.get(dimKey).replace(" ", "");
			if (grpById != null) {
				grpById = grpById + "_" + dimKey + "_" + dimValue;
			} else {
				grpById = "_" + statCount + "_" + "GrpBy" + "_" + dimKey
						+ "_" + dimValue;
			}

			if (groupByLabel != null) {
				groupByLabel = groupByLabel + ">" + dimValue;
			} else {
				groupByLabel = dimValue;
			}
		}
		// grpByLabel is an out parameter and is replaced only when there was at least one group-by
		// key.
		if (groupByLabel != null) {
			grpByLabel.delete(0, grpByLabel.length());
			grpByLabel.append(groupByLabel);
		}
		return grpById;
	}

	/**
	 * Returns subject group-bys first and then tag group-bys; a null spec or null lists give an
	 * empty list.
	 */
	public List<GroupByTagsDTO> getAllGrpByAttr(MetricOpSepc mOpSpec) {
		List<GroupByTagsDTO> grpByAttr = new ArrayList<>();
		if (mOpSpec != null) {
			List<GroupByTagsDTO> grpBySubCount = mOpSpec.getGrpBySubCount();
			if (grpBySubCount != null) {
				grpByAttr.addAll(grpBySubCount);
			}
			List<GroupByTagsDTO> grpByTagCount = mOpSpec.getGrpByTagCount();
			if (grpByTagCount != null) {
				grpByAttr.addAll(grpByTagCount);
			}

		}
		return grpByAttr;
	}

	/**
	 * Returns true for null or empty input, so the caller then skips the expression. Metric ids
	 * start with "mt" and never match an expression's "grpExpId" prefix.
	 */
	private boolean checkExpQueryStatus(List<MetricDataQuery> metricQueries, String newQueryId) {
		if (metricQueries == null || newQueryId == null || newQueryId.isEmpty()) {
			return true;
		}

		boolean isAlreadyPresent = false;
		// Drops the last "_" part: "grpExpId_0_X_Average_0_GrpBy_k_v_3" becomes
		// "grpExpId_0_X_Average_0_GrpBy_k_v".
		String processedQueryId = Arrays.stream(newQueryId.split("_"))
				.limit(newQueryId.split("_").length - 1)
				.collect(Collectors.joining("_"));

		for (MetricDataQuery existingQuery : metricQueries) {
			if (existingQuery == null || existingQuery.id() == null) {
				continue;
			}

			String existingQueryId = Arrays.stream(existingQuery.id().split("_"))
					.limit(existingQuery.id().split("_").length - 1).collect(Collectors.joining("_"));

			if (existingQueryId.equals(processedQueryId)) {
				isAlreadyPresent = true;
				break;
			}
		}

		return isAlreadyPresent;
	}

	/**
	 * Joins the values with ">" in the map's insertion order, which follows the tag order. An
	 * empty map returns null, which the caller turns into the text "null" in the label.
	 */
	private String generateSubjectLabel(Map<String, String> dimNameValue) {
		String dimLabel = null;
		if (!dimNameValue.isEmpty()) {
			Set<Map.Entry<String, String>> set = dimNameValue.entrySet();
			Iterator<Map.Entry<String, String>> itr = set.iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				if (dimLabel != null) {
					dimLabel = dimLabel + ">" + entry.getValue();
				} else {
					dimLabel = entry.getValue();
				}
			}

		}
		return dimLabel;
	}

	/**
	 * Pairs each tag from index 2 on with combination.get(i), so tags must be at least as long as
	 * the combination. dimNameValue gets every value with a known dimension key, even when the
	 * mode rejects it; only accepted values reach dimensions, which is what the caller's size
	 * check catches.
	 */
	private Map<String, String> generateDimensionsList(MetricCloudClient mccl, List<Dimension> dimensions,
			List<String> combination, List<SubjectTags> tags, String dimId, List<String> nameSpaceList, String cpmName) {
		logger.info("tags -- ", tags);
		Map<String, String> dimNameValue = new LinkedHashMap<>();

		for (int i = 2; i < combination.size(); i++) {
			short mode = tags.get(i).getMode();
			// Values above 128 lose 128 before the mode is compared: 129 is read as 1 and 132 as
			// 4.
			if (mode > 128) {
				mode = (short) (mode - 128);
			}

			String subKey = tags.get(i).getKey();
			String subValue = tags.get(i).getValue();
			String dimKey = null;
			// When several namespaces know the subject key, the last one's dimension key is used.
			for (String namespace : nameSpaceList) {
				if (namespace != null && cpmName != null) {
					String namespaceCPMName = namespace + "-" + cpmName;
					String ret = null;
					if ((ret = mccl.getSubkey(namespaceCPMName, subKey)) != null) {
						dimKey = ret;
					}
				}

			}
			if (dimKey != null) {
				String dimValue = combination.get(i);
				logger.info("combination/dimValue in MetricReq ---> ", combination.get(i));
				dimNameValue.put(dimKey, dimValue);
				logger.info("mode in generateDimensionsList  ", mode);
				logger.info("subValue in generateDimensionsList  ", subValue);
				// Mode 1 takes the value only on exact equality; mode 2 takes any value.
				if (mode == 1 && dimValue.equals(subValue)) {
					Dimension dimension = Dimension.builder().name(dimKey).value(dimValue).build();
					dimensions.add(dimension);
				} else if (mode == 4 && (dimValue.contains(subValue) || subValue.contains("|"))) {
					if (subValue.contains("|")) {
						String[] subValueList = subValue.split("\\|");
						for (int k = 0; k < subValueList.length; k++) {
							if (dimValue.equals(subValueList[k])) {
								Dimension dimension = Dimension.builder().name(dimKey).value(dimValue).build();
								dimensions.add(dimension);
								break;
							}
						}
						// The continue stops the single add below from adding a value that matched
						// no listed entry.
						continue;
					}
					Dimension dimension = Dimension.builder().name(dimKey).value(dimValue).build();
					dimensions.add(dimension);
				} else if (mode == 2) {
					Dimension dimension = Dimension.builder().name(dimKey).value(dimValue).build();
					dimensions.add(dimension);
				}
			}
		}

		return dimNameValue;
	}

	/**
	 * For each region, sends only its queries in batches of 500, CloudWatch's per-request limit,
	 * and follows nextToken, blocking on every call. A failed call or missing client ends all
	 * remaining regions through the catch blocks, but results gathered so far are still merged and
	 * returned.
	 */
	public GetMetricDataResponse executeQuery(MetricCloudClient mccl, GetMetricDataRequest awsRequest, String accountName) {
		// Create the request for GetMetricDataResponse from AWS using asynchronous way
		// with CompletableFuture

		List<MetricDataQuery> allQueries = awsRequest.metricDataQueries();
		List<MetricDataResult> allResults = new ArrayList<>();
		CloudWatchAsyncClient cloudWatch = null;
		try {
			AwsCloudClient awsCloudClient = (AwsCloudClient) mccl.getCloudClient();
			for (String region : awsCloudClient.getAwsDataSource().getRegions()) {
				cloudWatch = awsCloudClient.getCloudWatch(region);

				// The thrown IllegalStateException is caught below, so this region and the ones
				// after it send no queries.
				if (cloudWatch == null) {
					throw new IllegalStateException("CloudWatch client not initialized.");
				}

				//Split the queryDataList to have only query for 'this' region. A group-by expression
				// is labelled with its group values alone, so it goes with the region of a metric
				// query whose id holds the id part that its METRICS('...') names.
				Predicate<MetricDataQuery> inRegion = query -> (query.label() + ">").contains(">" + region + ">");
				List<MetricDataQuery> regionQueries = allQueries.stream().filter(query -> {
					if (query.expression() == null) {
						return inRegion.test(query);
					}
					// grpId is the text between the expression's first and last quote; the search
					// runs over all queries, not only this region's.
					String grpId = query.expression().substring(query.expression().indexOf('\'') + 1,
							query.expression().lastIndexOf('\''));
					return allQueries.stream().anyMatch(member -> member.expression() == null && inRegion.test(member)
							&& member.id().contains(grpId));
				}).collect(Collectors.toList());

				for (int i = 0; i < regionQueries.size(); i += 500) {

					boolean hasNextToken = true;
					String nextToken = null;

					while (hasNextToken) {// multiple calls to AWS for each 500/record limit. Check for nextToken there is
											// still data present
						List<MetricDataQuery> batchQueries = regionQueries.subList(i,
								Math.min(i + 500, regionQueries.size()));

						// Rebuilding from the caller's request keeps its start and end times; the
						// first page of each batch is sent with a null token.
						awsRequest = awsRequest.toBuilder().metricDataQueries(batchQueries).nextToken(nextToken)
								.build();

						CompletableFuture<GetMetricDataResponse> awsResponseFuture = cloudWatch
								.getMetricData(awsRequest);
						// allResults is changed only here, and each future is joined before the
						// next call, so one callback runs at a time.
						CompletableFuture<Void> resultsFuture = awsResponseFuture.thenAccept(metricsDataRes -> {
							List<MetricDataResult> metricData = metricsDataRes.metricDataResults();
							allResults.addAll(metricData);
						}).exceptionally(e -> {
							logger.error("Exception while fetching metrics data -->", e.getMessage());
							return null;
						});

						resultsFuture.join();
						// On a failed call, the exceptionally handler has logged it, but this join
						// throws CompletionException, which the outer catch turns into the end of
						// all regions.
						awsResponseFuture.join();

						// A null token ends the paging of this batch; otherwise the same batch is
						// sent again with the token after a 100 ms pause.
						nextToken = awsResponseFuture.thenApply(GetMetricDataResponse::nextToken).join();
						hasNextToken = nextToken != null;

						if (hasNextToken) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ie) {
								logger.error("Thread sleep interrupted -->", ie.getMessage(), ie);
								// Restores the interrupt flag; paging still goes on with the next
								// page.
								Thread.currentThread().interrupt();
							}
						}
					}
				}

			}

		} catch (CloudWatchException e) {
			logger.error("Error executing metric data query -->", e.getMessage(), e);
		} catch (Exception e) {
			logger.error("Exception occurred -->", e.getMessage(), e);
		}
		// The same id can come back from several pages, batches or regions; its series are joined
		// and re-sorted, so pages [t3,t1] and [t2] become [t1,t2,t3].
		Map<String, MetricDataResult> mergedResults = new LinkedHashMap<>();

		for (MetricDataResult result : allResults) {
			mergedResults.compute(result.id(), (id, existing) -> {
				if (existing == null) {
					return sortMetricDataResult(result);
				} else {
					List<Instant> mergedTimestamps = new ArrayList<>(existing.timestamps());
					mergedTimestamps.addAll(result.timestamps());

					List<Double> mergedValues = new ArrayList<>(existing.values());
					mergedValues.addAll(result.values());

					MetricDataResult merged = existing.toBuilder().timestamps(mergedTimestamps).values(mergedValues)
							.build();
					return sortMetricDataResult(merged);
				}
			});
		}

		return GetMetricDataResponse.builder().metricDataResults(new ArrayList<>(mergedResults.values())).build();
	}

	/**
	 * The TreeMap sorts by timestamp ascending; a repeated timestamp keeps the value seen last.
	 * values must be at least as long as timestamps.
	 */
	private MetricDataResult sortMetricDataResult(MetricDataResult result) {
		List<Instant> timestamps = result.timestamps();
		List<Double> values = result.values();

		Map<Instant, Double> sortedMap = new TreeMap<>();
		for (int i = 0; i < timestamps.size(); i++) {
			sortedMap.put(timestamps.get(i), values.get(i));
		}

		List<Instant> sortedTimestamps = new ArrayList<>(sortedMap.keySet());
		List<Double> sortedValues = new ArrayList<>(sortedMap.values());

		return result.toBuilder().timestamps(sortedTimestamps).values(sortedValues).build();
	}

	/**
	 * Narrows or adds subject tags from a dimension-to-resource-values map. Tags are found by key,
	 * and for a repeated key the first tag is the one changed. Keys not in the subject are added
	 * as new tags.
	 */
	public void updateSub(Map<String, List<String>> filtersubMap, List<SubjectTags> subject) {
	    logger.debug("Filter SubMap: {}", filtersubMap);
	    Map<String, SubjectTags> subjectMap = subject.stream()
	            .collect(Collectors.toMap(
	                    sub1 -> sub1.getKey(), 
	            sub1 -> sub1, 
	            (a, b) -> a));
	    
	    for (Map.Entry<String, List<String>> entry : filtersubMap.entrySet()) {
	        String key = entry.getKey();
	        String joinedVal = String.join("|", entry.getValue());
	        short mode;
	        if (subjectMap.containsKey(key)) {
	            SubjectTags sub = subjectMap.get(key);
	            mode = sub.getMode();
	            if (mode > 128) mode = (short) (mode - 128);
	            
	            // Exact and list tags keep only values also found by tag. A substring tag becomes
	            // the exact values found by tag that contain it. An empty result sets the value to "".
	            if ((mode == 1) || (mode == 4)) {
	            	// Kept values follow HashSet order, so "a|b|c" against [b,c,d] gives "b" and
	            	// "c" joined by "|" in no fixed order.
	            	Set<String> existingValues = new HashSet<>(Arrays.asList(sub.getValue().split("\\|")));
	                Set<String> newValues = new HashSet<>(entry.getValue());
	                // A single-value substring tag "web" with found values [web-1, db-1] becomes
	                // "web-1" with mode 1.
	                if (mode == 4 && !sub.getValue().contains("|")) {
	                    String pattern = sub.getValue();
	                    newValues.removeIf(v -> !v.contains(pattern));
	                    existingValues = newValues;
	                    mode = 1;
	                    sub.setMode(mode);
	                } else {
	                    existingValues.retainAll(newValues);
	                }
	                String updatedValue = !existingValues.isEmpty() ? String.join("|", existingValues) : "";
	                sub.setValue(updatedValue);
	            } else if (mode == 2) {
	                // A mode 2 tag takes all found values and becomes exact; with several values
	                // the check below turns it into mode 4.
	                sub.setValue(joinedVal);
	                sub.setMode((short) 1);
	            }
	            
	            // mode here is the local copy, so a narrowed mode 1 tag or a converted substring
	            // tag left with several values is set to mode 4.
	            if (sub.getValue().contains("|") && (mode != 4)) {
	                sub.setMode((short) 4);
	            }

	        } else {
	            // For a new key, values [i-1, i-2] are stored as "i-1|i-2" with mode 4, and a
	            // single value gets mode 1.
	            mode = joinedVal.contains("|") ? (short) 4 : (short) 1;
	            subject.add(new SubjectTags(key, joinedVal, mode,  null, null, null));
	        }
	    }
	}



}
