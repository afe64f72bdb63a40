/*
 * Exercises CloudDataSourceUtils against a stub MetricCloudClient that serves a fixed posting list
 * and the subject key map built by generateDimMap. The posting list goes metric name, account,
 * region, dimension, value, then a list of integers. generateCombinations must keep only values
 * the subject modes allow, and only values whose integer lists overlap. The test also pins a few
 * mapStats and mapAggrType codes.
 */
package com.dorrerio.common.util;

import static com.dorrerio.spi.MetricAttributes.attr;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.DataSource;
import com.dorrerio.cds.model.HierarchyPosting;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class CloudDataSourceUtilsTest {

    /**
     * The AWS data request builds one query per combination: only regions and values the subject
     * modes accept, and only values that one metric carries together.
     */
    @Test
    void combinationsFollowTheSubjectModesAndStayWithinOneMetric() {
        HierarchyPosting posting = new HierarchyPosting();
        ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> east = new ConcurrentHashMap<>();
        // i-1 and i-3 share 0 and 2 with t2, while i-2 shares 1 only with m5. With Type fixed to
        // t2, only i-1 and i-3 survive.
        east.put("InstanceId", new ConcurrentHashMap<>(Map.of("i-1", List.of(0), "i-2", List.of(1), "i-3", List.of(2))));
        east.put("InstanceType", new ConcurrentHashMap<>(Map.of("t2", List.of(0, 2), "m5", List.of(1))));
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>>> regions = new ConcurrentHashMap<>();
        regions.put("us-east-1", east);
        // eu-west-1 carries the same values, but the Region tag fixes us-east-1, so the expected
        // result never uses it.
        regions.put("eu-west-1", new ConcurrentHashMap<>(east));
        posting.getPostingList().put("AWS/EC2-CPUUtilization", new ConcurrentHashMap<>(Map.of("acc", regions)));

        // Mode 1 tags pin their value. The Instance tag, with mode 2 and an empty value, lets each
        // instance through, as the expected result shows.
        List<SubjectTags> tags = new ArrayList<>(List.of(tag("Account", "acc", 1), tag("Region", "us-east-1", 1),
                tag("Instance", "", 2), tag("Type", "t2", 1)));
        SubjectContext subject = new SubjectContext();
        subject.setTags(tags);
        // Its result is the map FakeClient.getSubkey consults, keyed first by the name passed as
        // nsCpm and then by key.
        Map<String, ConcurrentHashMap<String, String>> dimMap = CloudDataSourceUtils.generateDimMap(subject,
                List.of(attr("CPMName", "CPUUtilization"), attr("DimensionMap", "Account>Region>InstanceId>InstanceType")),
                List.of("AWS/EC2"));
        MetricCloudClient client = new FakeClient(posting, dimMap);

        List<List<String>> combinations = CloudDataSourceUtils.generateCombinations(client, "acc", tags,
                "AWS/EC2-CPUUtilization", List.of("AWS/EC2"), "CPUUtilization");

        // Sorting by string form makes the assertion independent of the order in which
        // generateCombinations returns its lists.
        combinations.sort((a, b) -> a.toString().compareTo(b.toString()));
        assertEquals(List.of(List.of("acc", "us-east-1", "i-1", "t2"), List.of("acc", "us-east-1", "i-3", "t2")),
                combinations);

        // Codes 0, 2, 4 and 9 come back as the three names Average, Maximum and SumCount. The
        // returned list must be mutable, since SampleCount is appended.
        List<String> stats = CloudDataSourceUtils.mapStats(new int[] { 0, 2, 4, 9 });
        stats.add("SampleCount");
        assertEquals(List.of("Average", "Maximum", "SumCount", "SampleCount"), stats);
        assertEquals("SUM", CloudDataSourceUtils.mapAggrType((byte) 1));
    }

    /**
     * Builds a subject level with the given key, value and mode, and null for the three remaining
     * fields.
     */
    private static SubjectTags tag(String key, String value, int mode) {
        return new SubjectTags(key, value, (short) mode, null, null, null);
    }

    /** Only the posting list and the subject key map, as the handlers read them. */
    private static final class FakeClient implements MetricCloudClient {
        private final HierarchyPosting posting;
        private final Map<String, ConcurrentHashMap<String, String>> dimMap;

        FakeClient(HierarchyPosting posting, Map<String, ConcurrentHashMap<String, String>> dimMap) {
            this.posting = posting;
            this.dimMap = dimMap;
        }

        public HierarchyPosting getHierarchyPosting() { return posting; }
        /**
         * Returns null both when the name has no entry and when the key is missing under it.
         */
        public String getSubkey(String nsCpm, String key) { return dimMap.containsKey(nsCpm) ? dimMap.get(nsCpm).get(key) : null; }
        /**
         * The remaining members return null or do nothing; only the posting list and getSubkey
         * carry data.
         */
        public List<String> getRegions(String nsMetric, String account) { return null; }
        public ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> generateDimensionMap(String r, String m, String n) { return null; }
        public void generateDimMap(SubjectContext s, List<MAttrCtx> a, List<String> n) { }
        public void generateResponseMap(SubjectContext s, List<MAttrCtx> a, List<String> n, String account) { }
        public DataSourceType getDataSourceType() { return DataSourceType.AWS; }
        public CloudClient getCloudClient() { return null; }
        public DataSourceOpResponse getAuthentication(DataSource ds, OperationType op) { return null; }
    }
}
