/*
 * Queries Azure Monitor for resource metrics and reshapes metric series into subject and group-by
 * form. executeQuery passes a resource ID, metric names and options to a client built once per
 * handler from a credential. The static helpers work on ResponseMetricData lists.
 * buildSubjectContext builds a single subject tag from a resource's hierarchy values.
 * aggregateMetricDataForGroupBy keeps series whose subject matches a resource carrying every
 * required group tag, then merges series that share a group key and metric, using buildGroupKey
 * and buildGroupedSubject to read a tag's ">"-separated sMeta keys and sName values as parallel
 * lists.
 */
package com.dorrerio.spi.azure.handler;

import com.azure.core.credential.TokenCredential;
import com.azure.core.util.Context;
import com.azure.monitor.query.MetricsQueryClient;
import com.azure.monitor.query.MetricsQueryClientBuilder;
import com.azure.monitor.query.models.MetricsQueryOptions;
import com.azure.monitor.query.models.MetricsQueryResult;
import com.dorrerio.azure.model.AzureResourceDTO;
import com.dorrerio.tsdb.bufferresponse.dto.data.SummaryData;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles metrics query requests using Azure Monitor Metrics SDK.
 */
public class AzureMetricsResponseHandler {

    private static final Logger logger = LogManager.getLogger(AzureMetricsResponseHandler.class);

    /**
     * Built once in the constructor and reused by every executeQuery call.
     */
    private final MetricsQueryClient metricsQueryClient;
    /**
     * Compared against the spec's aggrType in aggregateMetricDataForGroupBy. Only SUM changes
     * behavior; any other value, this one included, gives count-weighted averaging.
     */
    private static final byte AGGR_TYPE_NONE = 0;
    private static final byte AGGR_TYPE_SUM = 1;


    /**
     * Constructs an AzureMetricsResponseHandler using the given credentials.
     *
     * @param credential the Azure credential to authenticate with
     */
    public AzureMetricsResponseHandler(TokenCredential credential) {
        // Synchronous client authenticated with the given credential; no other builder settings
        // are applied, so the builder's defaults hold.
        this.metricsQueryClient = new MetricsQueryClientBuilder()
                .credential(credential)
                .buildClient();
    }

    /**
     * Executes a query with the provided resource ID, metric names, and options.
     *
     * @param resourceId     the Azure resource ID
     * @param metricNames    the list of metric names to query
     * @param options        the query options (e.g., aggregation type, timespan)
     * @return the result of the metrics query
     */
    public MetricsQueryResult executeQuery(String resourceId, List<String> metricNames, MetricsQueryOptions options) {
        // Context.NONE passes no extra per-call context, and getValue unwraps the HTTP response so
        // callers get only the result body, not status or headers.
        MetricsQueryResult result = metricsQueryClient.queryResourceWithResponse(
                resourceId,
                metricNames,
                options,
                Context.NONE
        ).getValue();

        return result;
    }

    /**
     * Builds a one-tag subject. Its sMeta joins the keys of the given context's tags, and its
     * sName joins the resource's value for each dimensionMap key, in dimensionMap order. For
     * example, "region > zone" splits and trims to [region, zone]; if the resource yields "east"
     * for region and null for zone, sName becomes "east>". The two strings come from different
     * sources, so they line up position by position only when the context's tag keys follow
     * dimensionMap order.
     */
    public static SubjectContext buildSubjectContext(AzureResourceDTO resource, String dimensionMap, SubjectContext subjectContext) {
        // Split dimension map into keys
        List<String> dimensionKeys = Arrays.stream(dimensionMap.split(">"))
                .map(String::trim)
                .collect(Collectors.toList());

        // Build sMeta from subjectContext tags using their keys
        String sMeta = subjectContext.getTags().stream()
                .map(SubjectTags::getKey)
                .collect(Collectors.joining(">"));

        // Build sName from values of each key in dimension map
        List<String> nameParts = new ArrayList<>();
        for (String key : dimensionKeys) {
            String value = AzureMetricHierarchyResHandler.extractHierarchyValueByKey(key, resource);
            // A null value still takes a slot as an empty string, so later values in sName stay at
            // the same position as their keys.
            nameParts.add(value != null ? value : "");
        }
        String sName = String.join(">", nameParts);

        // Create SubjectTags
        SubjectTags tag = new SubjectTags();
        // Mode 1 and app name "Default" are fixed for every subject built here; the input context
        // contributes only its tag keys.
        tag.setMode((short) 1);
        tag.setAppName("Default");
        tag.setsMeta(sMeta);
        tag.setsName(sName);

        // Create SubjectContext
        SubjectContext context = new SubjectContext();
        context.setTags(Collections.singletonList(tag));

        return context;
    }

    /**
     * Works in two passes. The first keeps, per graph-context index, only series whose first
     * subject tag's sName matches a resource that has every grpByTagCount key, and stamps each
     * kept series with those tag values. The second merges kept series that share a group key and
     * metric. Input series are changed in place: gTags always, and the subject for single-member
     * groups. Output order follows HashMap iteration, so it is not tied to input order.
     */
    public static List<ResponseMetricData> aggregateMetricDataForGroupBy(
            List<ResponseMetricData> inputList, GraphContext[] gctxArray, Map<Integer,List<AzureResourceDTO>> ctxIndexToResources) {

        List<GraphContext> gctxList = Arrays.asList(gctxArray);

        // Group by gctxIndex
        Map<Byte, List<ResponseMetricData>> gctxGroupedMap = inputList.stream()
                .collect(Collectors.groupingBy(ResponseMetricData::getGctxIndex));

        Map<Byte, List<ResponseMetricData>> filteredGctxGroupedMap = new HashMap<>();

        for (Map.Entry<Byte, List<ResponseMetricData>> entry : gctxGroupedMap.entrySet()) {
            byte gctxIndex = entry.getKey();
            List<ResponseMetricData> metricDataList = entry.getValue();
            // Indices with no mapped resources are dropped entirely, so none of their series reach
            // the output.
            List<AzureResourceDTO> resourceList = ctxIndexToResources.get((int) gctxIndex);
            if (resourceList == null || resourceList.isEmpty()) continue;

            List<ResponseMetricData> filteredList = new ArrayList<>();

            for (ResponseMetricData metricData : metricDataList) {
                // Each series must carry at least one subject tag; only the first tag's sName is
                // compared against the resources.
                String sName = metricData.getSubject().getTags().get(0).getsName();

                // When several resources share an sName, only the first in list order is used.
                Optional<AzureResourceDTO> matchingResourceOpt = resourceList.stream()
                        .filter(candidate -> sName.equals(candidate.getSubjectSName()))
                        .findFirst();

                if (matchingResourceOpt.isPresent()) {
                    AzureResourceDTO resource = matchingResourceOpt.get();

                    List<GTag> resourceTags = resource.getgTags();
                    // Collectors.toMap throws IllegalStateException if the resource has two tags
                    // with the same key. A resource with no tag list gets an empty map, so it
                    // passes only when no group tags are required.
                    Map<String, String> tagMap = resourceTags != null
                            ? resourceTags.stream().collect(Collectors.toMap(GTag::getKey, GTag::getValue))
                            : Collections.emptyMap();

                    // Ensure all requested group tags exist in the resource tags before adding data
                    boolean allKeysPresent = gctxList.get(gctxIndex).getmOpSpec().getGrpByTagCount().stream()
                            .allMatch(requiredTag -> tagMap.containsKey(requiredTag.getKey()));

                    if (allKeysPresent) {
                        // Values come from the matched resource, in the order the spec lists the
                        // group tags; the list becomes the single tag set of the new GTagsContext.
                        List<GTag> matchedGTags = new ArrayList<>();
                        for (GroupByTagsDTO groupTag : gctxList.get(gctxIndex).getmOpSpec().getGrpByTagCount()) {
                            String key = groupTag.getKey();
                            String value = tagMap.get(key);

                            GTag gTag = new GTag();
                            gTag.setKey(key);
                            gTag.setValue(value);
                            gTag.setMode((short) 1);

                            matchedGTags.add(gTag);
                        }

                        GTagsContext tagContext = new GTagsContext();
                        tagContext.setgTag(Collections.singletonList(matchedGTags));
                        metricData.setgTags(tagContext);

                        filteredList.add(metricData);
                    }
                }
            }

            if (!filteredList.isEmpty()) {
                filteredGctxGroupedMap.put(gctxIndex, filteredList);
            }
        }

        List<ResponseMetricData> finalAggregatedList = new ArrayList<>();
        for (Map.Entry<Byte, List<ResponseMetricData>> entry : filteredGctxGroupedMap.entrySet()) {
            byte gctxIndex = entry.getKey();
            List<ResponseMetricData> dataList = entry.getValue();

            List<GroupByTagsDTO> grpBySubCount = new ArrayList<>();
            // These defaults hold when the index is past the end of the context array or its spec
            // is missing: count-weighted averaging and no sub-count keys, which makes
            // buildGroupKey fall back to the full sName.
            byte aggrType = AGGR_TYPE_NONE;

            if (gctxIndex < gctxList.size()) {
                MetricOpSepc mOpSpec = gctxList.get(gctxIndex).getmOpSpec();
                if (mOpSpec != null) {
                    aggrType = mOpSpec.getAggrType();
                    List<GroupByTagsDTO> grpsTags = mOpSpec.getGrpBySubCount();
                    if (grpsTags != null) {
                        grpBySubCount = grpsTags;
                    }
                }
            }

            Map<String, List<ResponseMetricData>> groupedBySubjectKey = new HashMap<>();
            for (ResponseMetricData data : dataList) {
                // For example, group key "z1" and metric "M" give "z1|M"; series with the same key
                // are merged below.
                String key = buildGroupKey(data, grpBySubCount) + "|" + data.getMeasure().getMetric();
                groupedBySubjectKey.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
            }

            for (Map.Entry<String, List<ResponseMetricData>> groupedEntry : groupedBySubjectKey.entrySet()) {
                List<ResponseMetricData> group = groupedEntry.getValue();

                // A lone series keeps its own arrays; only its subject is narrowed to the group-by
                // keys.
                if (group.size() == 1) {
                    ResponseMetricData responseMetricData = group.get(0);
                    SubjectContext groupedSubject = buildGroupedSubject(responseMetricData.getSubject(),
                            gctxList.get(gctxIndex).getmOpSpec().getGrpBySubCount());
                    responseMetricData.setSubject(groupedSubject);
                    finalAggregatedList.add(responseMetricData);
                    continue;
                }

                ResponseMetricData base = group.get(0);
                // The first series fixes the output length, so every other series in the group
                // must have avg, min, max and count arrays at least this long.
                int length = base.getAvg().length;

                double[] aggAvg = new double[length];
                double[] aggMin = new double[length];
                double[] aggMax = new double[length];
                double[] aggCount = new double[length];

                // Starting min at Double.MAX_VALUE and max at -Double.MAX_VALUE lets the first
                // valid value replace them. A slot that never sees a valid value still holds its
                // start value, which is how it is detected later.
                Arrays.fill(aggMin, Double.MAX_VALUE);
                Arrays.fill(aggMax, -Double.MAX_VALUE);

                for (ResponseMetricData data : group) {
                    double[] avg = data.getAvg();
                    double[] min = data.getMin();
                    double[] max = data.getMax();
                    double[] count = data.getCount();

                    for (int i = 0; i < length; i++) {
                        double valCount = count[i];
                        double valAvg = avg[i];

                        // Slots where avg or count equals -1.23456789E08 are left out of both
                        // sums. With SUM, averages are added directly; otherwise each is weighted
                        // by its count. Example: avg 2 with count 3 and avg 4 with count 1 give
                        // aggAvg 6 and aggCount 4 under SUM, and aggAvg 2*3+4*1=10 under
                        // weighting.
                        if (valAvg != -1.23456789E08 && valCount != -1.23456789E08) {
                            if (aggrType == AGGR_TYPE_SUM) {
                                aggAvg[i] += valAvg;
                                aggCount[i] += valCount;
                            } else {
                                aggAvg[i] += valAvg * valCount;
                                aggCount[i] += valCount;
                            }
                        }

                        if (min[i] != -1.23456789E08) {
                            aggMin[i] = Math.min(aggMin[i], min[i]);
                        }

                        if (max[i] != -1.23456789E08) {
                            aggMax[i] = Math.max(aggMax[i], max[i]);
                        }
                    }
                }

                for (int i = 0; i < length; i++) {
                    // Weighted sums become means here: 10 / 4 = 2.5 in the example above. A slot
                    // with zero total count gets -1.23456789E08 instead of a division by zero.
                    // Under SUM the sum is kept as it is.
                    if (aggrType != AGGR_TYPE_SUM) {
                        aggAvg[i] = aggCount[i] > 0 ? aggAvg[i] / aggCount[i] : -1.23456789E08;
                    }

                    // Min or max slots with no valid input are written as -1.23456789E08 rather
                    // than left at the extreme start value.
                    if(aggMin[i] == Double.MAX_VALUE)
                       aggMin[i] = -1.23456789E08;

                    if(aggMax[i] == -Double.MAX_VALUE )
                       aggMax[i] = -1.23456789E08;

                }

                // sumCountArray is a running total, where each slot holds the sum of all valid
                // counts up to and including it, so counts 3, 1, 2 give 3, 4, 6. sumSquareArray
                // holds avg squared times count per slot (2.5*2.5*4 = 25 for the example), or
                // -1.23456789E08 when either input equals that value or is NaN.
                int size = aggCount.length;
                double[] sumCountArray = new double[size];
                double[] sumSquareArray = new double[size];
                double sum = 0.0;

                for (int i = 0; i < size; i++) {
                    double count = aggCount[i];
                    double avg = aggAvg[i];

                    boolean validCount = count != -1.23456789E08 && !Double.isNaN(count);
                    boolean validAvg = avg != -1.23456789E08 && !Double.isNaN(avg);

                    if (validCount) {
                        sum += count;
                    }

                    sumCountArray[i] = sum;

                    if (validCount && validAvg) {
                        sumSquareArray[i] = avg * avg * count;
                    } else {
                        sumSquareArray[i] = -1.23456789E08;
                    }
                }
                ResponseMetricData aggregated = new ResponseMetricData();
                aggregated.setAvg(aggAvg);
                aggregated.setMin(aggMin);
                aggregated.setMax(aggMax);
                aggregated.setCount(aggCount);
                aggregated.setSumCount(sumCountArray);
                aggregated.setSumSquare(sumSquareArray);
                // Index, measure and native frequency are copied from the first series; the group
                // key guarantees that all members share the metric name.
                aggregated.setGctxIndex(base.getGctxIndex());
                aggregated.setMeasure(base.getMeasure());

                aggregated.setSubject(buildGroupedSubject(base.getSubject(),
                        gctxList.get(gctxIndex).getmOpSpec().getGrpBySubCount()));

                // Each merged series gets a fresh random ID, so the ID differs between calls for
                // the same group.
                aggregated.setGlbMetricId(UUID.randomUUID().toString());
                aggregated.setNativeFreq(base.getNativeFreq());

                // This summary object belongs to the first series, so setting the merged-series
                // count (cast to short) also changes it on that series.
                SummaryData summary = base.getSummary();
                summary.setTimeSeriesCount((short) group.size());
                aggregated.setSummary(summary);

                finalAggregatedList.add(aggregated);
            }
        }
        return finalAggregatedList;
    }

    /**
     * Without sub-count keys, the key is the first subject tag's sName, so only series with
     * identical subjects merge. With keys, it is the subject values for those keys in list order,
     * joined by ">": sMeta "region>zone>vm" with sName "east>z1>vm7" and keys [zone] give "z1".
     * Keys absent from the subject are skipped. If none match, or the subject has no tags, the
     * result is an empty string and all such series share one key.
     */
    private static String buildGroupKey(ResponseMetricData data, List<GroupByTagsDTO> grpBySubCount) {
        boolean isSubCountEmpty = grpBySubCount == null || grpBySubCount.isEmpty();
        if (isSubCountEmpty && data.getSubject() != null && data.getSubject().getTags() != null && !data.getSubject().getTags().isEmpty()) {
            return data.getSubject().getTags().get(0).getsName();
        }

        List<String> parts = new ArrayList<>();
        if (!isSubCountEmpty && data.getSubject() != null && data.getSubject().getTags() != null && !data.getSubject().getTags().isEmpty()) {
            String[] keys = data.getSubject().getTags().get(0).getsMeta().split(">");
            String[] values = data.getSubject().getTags().get(0).getsName().split(">");
            Map<String, String> subjectMap = new HashMap<>();
            // Pairs keys and values by position and stops at the shorter array, so extra keys or
            // values are ignored; a repeated key keeps its last value.
            for (int i = 0; i < Math.min(keys.length, values.length); i++) {
                subjectMap.put(keys[i], values[i]);
            }

            String subPart = grpBySubCount.stream()
                    .filter(tag -> subjectMap.containsKey(tag.getKey()))
                    .map(tag -> subjectMap.get(tag.getKey()))
                    .collect(Collectors.joining(">"));
            if (!subPart.isEmpty()) {
                parts.add(subPart);
            }
        }

        // parts holds at most one element, so the "|" join never inserts a separator.
        return String.join("|", parts);
    }

    /**
     * Narrows every tag of the subject to the group-by keys, in group-by order, keeping mode and
     * app name. With the example above and keys [zone], sMeta becomes "zone" and sName "z1". Keys
     * not in a tag's sMeta are dropped, and a tag with none of them ends up with empty strings.
     * Empty or null group-by tags return the original object itself, not a copy.
     */
    public static SubjectContext buildGroupedSubject(SubjectContext original, List<GroupByTagsDTO> groupByTags) {
        if (groupByTags == null || groupByTags.isEmpty()) {
            return original;
        }

        List<String> groupKeys = groupByTags.stream()
                .map(GroupByTagsDTO::getKey)
                .collect(Collectors.toList());

        List<SubjectTags> newTags = new ArrayList<>();
        for (SubjectTags tag : original.getTags()) {
            String[] metaParts = tag.getsMeta().split(">");
            String[] nameParts = tag.getsName().split(">");
            // If sMeta repeats a key, the later value overwrites the earlier one.
            Map<String, String> metaNameMap = new LinkedHashMap<>();
            for (int i = 0; i < Math.min(metaParts.length, nameParts.length); i++) {
                metaNameMap.put(metaParts[i], nameParts[i]);
            }

            List<String> newMetaParts = new ArrayList<>();
            List<String> newNameParts = new ArrayList<>();

            for (String key : groupKeys) {
                if (metaNameMap.containsKey(key)) {
                    newMetaParts.add(key);
                    newNameParts.add(metaNameMap.get(key));
                }
            }

            SubjectTags newTag = new SubjectTags();
            newTag.setMode(tag.getMode());
            newTag.setAppName(tag.getAppName());
            newTag.setsMeta(String.join(">", newMetaParts));
            newTag.setsName(String.join(">", newNameParts));

            newTags.add(newTag);
        }

        SubjectContext groupedSubject = new SubjectContext();
        groupedSubject.setTags(newTags);
        return groupedSubject;
    }
}
