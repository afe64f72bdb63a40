package com.dorrerio.common.util;

import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Helpers of the metric request handlers: request attributes, the subject-to-dimension key map,
 * the dimension value combinations of the posting list, and the CloudWatch names of the
 * request's statistics and group aggregation.
 */
public final class CloudDataSourceUtils {
    /**
     * CloudWatch statistic or pseudo-statistic per data filter code (TSDBConstant DATA_*: 0 avg,
     * 1 min, 2 max, 3 count, 4 sum count, 5 sum square, 6 summary, 7 percentile, 8 slab count, 11
     * and 12 metric and sample filter, 13 partial).
     */
    private static final String[] STATS = { "Average", "Minimum", "Maximum", "SampleCount", "SumCount",
            "SumSquare", "SummaryData", "Percentile", "SlabCount", null, null, "Filter", "Filter", "Partial" };

    private CloudDataSourceUtils() {
    }

    /**
     * The value of the first attribute with this key, or null.
     */
    public static String getAttributeValue(List<MAttrCtx> attributes, String key) {
        if (attributes == null) {
            return null;
        }
        return attributes.stream().filter(attr -> key.equals(attr.getKey())).map(MAttrCtx::getValue).findFirst()
                .orElse(null);
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * For each "namespace-CPMName", the dimension key of each subject tag key. The DimensionMap
     * attribute, as for Azure, names the levels in subject order separated by ">" (for example
     * "Account>Region>InstanceId"); a level it does not name keeps the subject key itself.
     */
    public static ConcurrentMap<String, ConcurrentHashMap<String, String>> generateDimMap(SubjectContext subjects,
            List<MAttrCtx> attributes, List<String> namespaces) {
        ConcurrentMap<String, ConcurrentHashMap<String, String>> dimMap = new ConcurrentHashMap<>();
        String cpmName = getAttributeValue(attributes, "CPMName");
        if (subjects == null || subjects.getTags() == null || namespaces == null || cpmName == null) {
            return dimMap;
        }
        String dimensionMap = getAttributeValue(attributes, "DimensionMap");
        String[] levels = dimensionMap == null ? new String[0] : dimensionMap.split(">");
        ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<>();
        List<SubjectTags> tags = subjects.getTags();
        for (int i = 0; i < tags.size(); i++) {
            String subjectKey = tags.get(i).getKey();
            if (subjectKey != null) {
                keys.put(subjectKey, i < levels.length && !levels[i].isBlank() ? levels[i].trim() : subjectKey);
            }
        }
        for (String namespace : namespaces) {
            if (namespace != null) {
                dimMap.put(namespace + "-" + cpmName, new ConcurrentHashMap<>(keys));
            }
        }
        return dimMap;
    }

    /**
     * The series the posting list of nsCpm holds for the account and matches the subject tags, each
     * as [account, region, value of tag 2, value of tag 3, ...]. The values of one combination
     * belong to one and the same metric. A region or value is taken as the subject's mode says: 1
     * equal, 4 contained or one of a "|"-list, 2 any.
     */
    public static List<List<String>> generateCombinations(MetricCloudClient client, String account,
            List<SubjectTags> tags, String nsCpm, List<String> namespaces, String cpmName) {
        List<List<String>> combinations = new ArrayList<>();
        Map<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regions = client
                .getHierarchyPosting().getPostingList().getOrDefault(nsCpm, new ConcurrentHashMap<>()).get(account);
        if (regions == null || tags == null) {
            return combinations;
        }
        for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> region : regions
                .entrySet()) {
            if (tags.size() > 1 && !matches(tags.get(1), region.getKey())) {
                continue;
            }
            List<Map<String, List<Integer>>> levels = new ArrayList<>();
            for (int i = 2; i < tags.size(); i++) {
                String dimKey = tags.get(i).getKey();
                for (String namespace : namespaces) {
                    String mapped = namespace == null ? null : client.getSubkey(namespace + "-" + cpmName, dimKey);
                    if (mapped != null) {
                        dimKey = mapped;
                    }
                }
                levels.add(dimKey == null ? null : region.getValue().get(dimKey));
            }
            if (levels.contains(null)) {
                continue;
            }
            List<String> prefix = new ArrayList<>(Arrays.asList(account, region.getKey()));
            combine(levels, tags, prefix, null, combinations);
        }
        return combinations;
    }

    /**
     * Adds every choice of one value per remaining level whose metric indexes all meet.
     */
    private static void combine(List<Map<String, List<Integer>>> levels, List<SubjectTags> tags, List<String> prefix,
            List<Integer> metrics, List<List<String>> combinations) {
        int level = prefix.size() - 2;
        if (level == levels.size()) {
            combinations.add(new ArrayList<>(prefix));
            return;
        }
        for (Map.Entry<String, List<Integer>> value : levels.get(level).entrySet()) {
            if (!matches(tags.get(level + 2), value.getKey())) {
                continue;
            }
            List<Integer> common = new ArrayList<>(value.getValue());
            if (metrics != null) {
                common.retainAll(metrics);
            }
            if (!common.isEmpty()) {
                prefix.add(value.getKey());
                combine(levels, tags, prefix, common, combinations);
                prefix.remove(prefix.size() - 1);
            }
        }
    }

    private static boolean matches(SubjectTags tag, String value) {
        short mode = tag.getMode() > 128 ? (short) (tag.getMode() - 128) : tag.getMode();
        String wanted = tag.getValue();
        if (mode == 2) {
            return true;
        }
        if (wanted == null) {
            return false;
        }
        if (mode == 4) {
            return wanted.contains("|") ? Arrays.asList(wanted.split("\\|")).contains(value) : value.contains(wanted);
        }
        return mode == 1 && value.equals(wanted);
    }

    /**
     * The CloudWatch names of the data filter codes, in their order, in a list the caller may
     * extend; unknown codes are left out.
     */
    public static List<String> mapStats(int[] dataFilter) {
        List<String> stats = new ArrayList<>();
        if (dataFilter != null) {
            for (int code : dataFilter) {
                String stat = code >= 0 && code < STATS.length ? STATS[code] : null;
                if (stat != null && !stats.contains(stat)) {
                    stats.add(stat);
                }
            }
        }
        return stats;
    }

    /**
     * The metric math function that aggregates a group: SUM for 1, as Azure reads the same type,
     * AVG otherwise.
     */
    public static String mapAggrType(byte aggrType) {
        return aggrType == 1 ? "SUM" : "AVG";
    }
}
