/*
 * Drives the Azure metric service from DataServiceAdapter without a reachable Azure. @BeforeAll
 * seeds CacheManagerService with two subscriptions under the tenant|client key and three VMs under
 * the subscription|type|dimension-map key, so metadata, hierarchy and tag calls are answered from
 * that cache. Metric queries still go through the Azure SDK pipeline, where MonitorQueries records
 * each Azure Monitor request and fails it. Tests assert on the recorded queries and on how the
 * service reacts when every query fails. The static data source and service are shared by all
 * tests, so any test that changes the operation type restores NOOP. Some tests call the handlers'
 * static subject-name and group-by helpers directly.
 */
package com.dorrerio.spi.azure;

import static com.dorrerio.spi.MetricAttributes.attr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.azure.model.AzureResourceDTO;
import com.dorrerio.azure.model.AzureSubscriptionDTO;
import com.dorrerio.common.constant.CacheType;
import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.adapter.CacheManagerService;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.azure.handler.AzureMetricHierarchyResHandler;
import com.dorrerio.spi.azure.handler.AzureMetricsResponseHandler;
import com.dorrerio.spi.azure.service.AzureMetricDataService;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.bufferresponse.dto.data.SummaryData;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;
import com.dorrerio.tsdb.dto.data.ResponseGraphData;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.policy.BeforeRetryPolicyProvider;
import com.azure.core.http.policy.HttpPipelinePolicy;
import com.azure.resourcemanager.AzureResourceManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import reactor.core.publisher.Mono;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Azure jobs through the adapters. Microsoft Entra ID and Azure Resource Manager cannot be had
 * here: token requests fail at name lookup, and the subscriptions and Resource Graph resources
 * the jobs read are put in the program's own cache (CacheManagerService), where a fetch from
 * Azure would have left them. The Azure Monitor metric queries are kept and refused by
 * {@link MonitorQueries}, which azure-core puts in every pipeline it builds.
 */
class AzureMetricJobsTest {

    private static final String TENANT = "tenant-azure-jobs";
    private static final String VMS = "microsoft.compute/virtualmachines";
    private static final String DIMENSIONS = "Account>Subscription>Region>virtualMachines";
    /**
     * ARM id prefix of every VM; vm appends the name, and the Monitor request path carries the
     * full id.
     */
    private static final String VM_IDS = "/subscriptions/sub-1/resourceGroups/rg/providers/Microsoft.Compute/virtualMachines/";
    /**
     * ST and ET span exactly one hour, and SPAN must spell that same hour as it appears in the
     * timespan query parameter, because the expected query strings are built from SPAN.
     */
    private static final long ST = 1735689600000L;
    private static final long ET = ST + 3_600_000L;
    private static final String SPAN = "2025-01-01T00:00Z/2025-01-01T01:00Z";
    private static CloudDataSource<DataSource> cds;
    private static MetricDataService service;

    @BeforeAll
    static void buildService() {
        AzureDataSource azure = new AzureDataSource();
        azure.setName("azure-jobs");
        azure.setTenantId(TENANT);
        azure.setClientId("client");
        azure.setClientSecret("secret");
        // Only sub-1 is selected, although the cached tenant has two subscriptions.
        azure.setSubscriptionIds(new ArrayList<>(List.of("sub-1")));
        cds = new CloudDataSource<>();
        cds.setDataSourceType(azure.getDataSourceType());
        cds.setDataSource(azure);
        cds.setOperationType(OperationType.NOOP);
        service = DataServiceAdapter.getMetricDataService(cds);

        // The key is tenant and client id joined by '|', matching the values set on the data
        // source above. Both subscriptions are listed, so metadata returns sub-2 even though only
        // sub-1 is selected.
        CacheManagerService.put(CacheType.SUBSCRIPTION, TENANT + "|client", List.of(
                new AzureSubscriptionDTO("sub-1", "Production", "Enabled"),
                new AzureSubscriptionDTO("sub-2", "Sandbox", "Enabled")));
        // The key is subscription, resource type and dimension map joined by '|'. There are two
        // VMs in eastus and one in westeurope, two tagged env=prod and one env=dev.
        CacheManagerService.put(CacheType.RESOURCE, "sub-1|" + VMS + "|" + DIMENSIONS, List.of(
                vm("web-1", "eastus", Map.of("env", "prod", "team", "shop")),
                vm("web-2", "eastus", Map.of("env", "dev")),
                vm("etl-1", "westeurope", Map.of("env", "prod", "team", "data"))));
    }

    /**
     * Builds a cached VM whose subject name comes from the same handler method the service uses,
     * so cached resources and metric subjects carry the same name. Each tag gets mode 1.
     */
    private static AzureResourceDTO vm(String name, String region, Map<String, String> tags) {
        String id = VM_IDS + name;
        List<GTag> gTags = new ArrayList<>();
        tags.forEach((k, v) -> {
            GTag tag = new GTag();
            tag.setKey(k);
            tag.setValue(v);
            tag.setMode((short) 1);
            gTags.add(tag);
        });
        return new AzureResourceDTO("azure-jobs", "sub-1", "Production", id, name, VMS, region, "rg", gTags,
                AzureMetricHierarchyResHandler.buildSubjectSNameFromDimension(DIMENSIONS, "azure-jobs", "Production", region, id));
    }


    @Test
    void testConnectionReportsWhyNoTokenCameAndClosesOnDelete() {
        assertInstanceOf(AzureMetricDataService.class, service);
        cds.setOperationType(OperationType.CREATE);
        ConnectionStatus failed = service.authentication(cds, OperationType.CREATE).getConnectionStatus();
        // The token request fails at name lookup, so CREATE reports 500 in both code fields, with
        // the detailed message repeated as the message.
        assertEquals(500, failed.getCode());
        assertEquals(500, failed.getHttpCode());
        assertEquals(failed.getDetailedMsg(), failed.getMsg());
        cds.setOperationType(OperationType.DELETE);
        // DELETE still answers 200 without a token.
        assertEquals(200, service.authentication(cds, OperationType.DELETE).getConnectionStatus().getHttpCode());
        // Restores NOOP because cds is shared with the other tests, which can run in any order.
        cds.setOperationType(OperationType.NOOP);
    }

    @Test
    void metadataListsTheEnabledSubscriptionsOfTheTenant() {
        Map<String, Object> metadata = service.getCloudMetadata(MetadataType.SUBSCRIPTIONS);
        // The data entries are the cached AzureSubscriptionDTOs in cached order, disabled-state
        // filtering aside.
        assertEquals(200, metadata.get("status"));
        assertEquals(List.of("sub-1", "sub-2"), ((List<?>) metadata.get("data")).stream()
                .map(s -> ((AzureSubscriptionDTO) s).getSubscriptionId()).collect(Collectors.toList()));
    }

    @Test
    void hierarchyFollowsTheDimensionMapThroughTheSelectedSubscriptionsResources() {
        SubjectContext subject = new SubjectContext();
        // Account is fixed; the other levels use mode 2 with no value.
        subject.setTags(new ArrayList<>(List.of(new SubjectTags("Account", "azure-jobs", (short) 1, null, null, null),
                new SubjectTags("Subscription", null, (short) 2, null, null, null),
                new SubjectTags("Region", null, (short) 2, null, null, null),
                new SubjectTags("VM", null, (short) 2, null, null, null))));
        HierarchicalRequestDTO request = new HierarchicalRequestDTO();
        request.setSubject(subject);
        request.setAccountName("azure-jobs");
        // ResourceType and DimensionMap together select the cached resource list.
        request.setmAttr(List.of(attr("ResourceType", VMS), attr("DimensionMap", DIMENSIONS)));

        List<HierarchicalNodeDTO> tree = service.getMetricHierarchy(request).getHierarchy();

        HierarchicalNodeDTO subscription = tree.get(0).getSubjects().get(0);
        // Only the selected sub-1 is walked, and the node is named by its display name rather than
        // its id.
        assertEquals("Production", subscription.getVector());
        Map<String, List<String>> vmsByRegion = subscription.getSubjects().stream().collect(Collectors.toMap(
                HierarchicalNodeDTO::getVector,
                region -> region.getSubjects().stream().map(HierarchicalNodeDTO::getVector).sorted().collect(Collectors.toList())));
        // VMs are grouped under their region nodes, e.g. web-1 and web-2 under eastus.
        assertEquals(Map.of("eastus", List.of("web-1", "web-2"), "westeurope", List.of("etl-1")), vmsByRegion);
    }

    @Test
    void tagKeysAndValuesAreThoseOfTheResourcesOfTheType() {
        List<MAttrCtx> vms = List.of(attr("ResourceType", VMS), attr("DimensionMap", DIMENSIONS));
        // Keys are the union of the VMs' tag keys. env's values are collected from all three VMs,
        // so prod appears once.
        assertEquals(List.of("env", "team"), service.getTagKeys(vms));
        assertEquals(List.of("dev", "prod"), service.getTagValues(vms, "env"));
    }

    @Test
    void resourcesAndTheirMetricDataGetTheSameSubjectNameWhateverTheSpacingOrMissingLevels() {
        // Spaces around '>' must not change the result. The disks level has nothing to match in a
        // VM id, so it yields an empty last segment, and resourceGroups yields "rg" from the id.
        String dimensions = "Account > Subscription > Region > resourceGroups > disks";
        AzureResourceDTO resource = vm("web-3", "eastus", Map.of());
        String cached = AzureMetricHierarchyResHandler.buildSubjectSNameFromDimension(dimensions, "azure-jobs",
                "Production", "eastus", resource.getResourceId());
        SubjectContext subject = new SubjectContext();
        subject.setTags(List.of(new SubjectTags("Account", "azure-jobs", (short) 1, null, null, null)));
        assertEquals("azure-jobs>Production>eastus>rg>", cached);
        // The metric-response path builds the same name from the resource, so data series line up
        // with hierarchy nodes.
        assertEquals(cached, AzureMetricsResponseHandler.buildSubjectContext(resource, dimensions, subject).getTags().get(0).getsName());
    }

    @Test
    void resourceManagersAreKeptPerSubscriptionUntilTheCredentialsChange() {
        AzureCloudClient client = (AzureCloudClient) CloudClientAdapter.getCloudClient(cds.getDataSource());
        AzureResourceManager first = client.getAzureClient("sub-1");
        assertEquals("sub-1", first.subscriptionId());
        // The same subscription returns the same manager instance, while another subscription gets
        // its own.
        assertSame(first, client.getAzureClient("sub-1"));
        assertEquals("sub-2", client.getAzureClient("sub-2").subscriptionId());
        // A DELETE authentication drops the kept managers, so the next request builds a new one.
        client.authentication(cds.getDataSource(), OperationType.DELETE);
        assertNotSame(first, client.getAzureClient("sub-1"));
    }

    @Test
    void graphMetricDataQueriesEachResourceOfTheSubjectWithTheFilteredAggregations() {
        GraphContext gctx = new GraphContext();
        // Region is fixed to eastus with mode 1, so only web-1 and web-2 are queried, and etl-1 in
        // westeurope is not.
        gctx.setmAttr(List.of(attr("ResourceType", VMS), attr("DimensionMap", DIMENSIONS), attr("CPMName", "Percentage CPU")));
        SubjectContext subject = new SubjectContext();
        subject.setTags(new ArrayList<>(List.of(new SubjectTags("Account", "azure-jobs", (short) 1, null, null, null),
                new SubjectTags("Subscription", null, (short) 2, null, null, null),
                new SubjectTags("Region", "eastus", (short) 1, null, null, null),
                new SubjectTags("VM", null, (short) 2, null, null, null))));
        gctx.setSubject(subject);
        DataContext dataCtx = new DataContext();
        dataCtx.setgCtx(new GraphContext[] {gctx});
        Duration duration = new Duration();
        duration.setSt(ST);
        duration.setEt(ET);
        duration.setViewBy(300);
        DataContextRequestDTO request = new DataContextRequestDTO();
        request.setDataCtx(dataCtx);
        request.setDuration(duration);
        // Filter values 0, 2 and 3 come out as the aggregations Average, Maximum and Count in each
        // query.
        request.setDataFilter(new int[] {0, 2, 3});
        // SENT is static and shared by every test, so it is emptied before the call whose queries
        // are checked.
        MonitorQueries.SENT.clear();

        ResponseGraphData graph = service.getMetricsData(request).getGrpData().getMFrequency().get(0);

        // viewBy 300 seconds is sent as the ISO-8601 interval PT5M, with one query per resource.
        assertEquals(Set.of(VM_IDS + "web-1 Percentage CPU Average,Maximum,Count " + SPAN + " PT5M",
                VM_IDS + "web-2 Percentage CPU Average,Maximum,Count " + SPAN + " PT5M"), MonitorQueries.sent());
        // Every query was refused, so no series is returned, but the frequency is still reported.
        assertTrue(graph.getData().isEmpty());
        assertEquals(300, graph.getTsDetail().getFrequency());
    }

    @Test
    void flatMetricDataQueriesTheResourcesNamedByTheirResourceIdTags() {
        // A resource-id tag key is matched whatever its case. The third group names no resource,
        // so it produces no query.
        List<List<SubjectTags>> tags = List.of(
                List.of(new SubjectTags("resourceid", VM_IDS + "web-1", (short) 1, null, null, null)),
                List.of(new SubjectTags("env", "prod", (short) 1, null, null, null),
                        new SubjectTags("ResourceId", VM_IDS + "etl-1", (short) 1, null, null, null)),
                List.of(new SubjectTags("env", "dev", (short) 1, null, null, null)));
        MonitorQueries.SENT.clear();

        // The region argument is eastus, yet etl-1 in westeurope is still queried, because its id
        // is named directly. A period of 60 becomes PT1M.
        GetMetricDataResponseDTO response = service.getMetricsData("eastus", ST, ET, 60, tags, List.of("Microsoft.Compute"),
                "azure-jobs", "Disk Read Bytes", Map.of(), Map.of());

        assertEquals(Set.of(VM_IDS + "web-1 Disk Read Bytes Average " + SPAN + " PT1M",
                VM_IDS + "etl-1 Disk Read Bytes Average " + SPAN + " PT1M"), MonitorQueries.sent());
        // every query was refused, so the call fails instead of answering 200 with no data
        assertEquals(500, response.getCode());
        // The message states that all queries failed, which is how this case differs from a
        // response that simply has no data.
        assertEquals("Failed to fetch Azure metrics: all metric queries failed", response.getStatusMessage());
    }

    @Test
    void eachMergedSeriesCountsTheSeriesOfItsOwnGroup() {
        // Two VMs per region, so grouping by Region yields two groups of two series each.
        List<AzureResourceDTO> vms = List.of(vm("web-1", "eastus", Map.of()), vm("web-2", "eastus", Map.of()),
                vm("etl-1", "westeurope", Map.of()), vm("etl-2", "westeurope", Map.of()));
        GroupByTagsDTO region = new GroupByTagsDTO();
        region.setKey("Region");
        GraphContext gctx = new GraphContext();
        gctx.setmOpSpec(new MetricOpSepc());
        // Groups by the Region level only, with no tag grouping.
        gctx.getmOpSpec().setAggrType((byte) 2);
        gctx.getmOpSpec().setGrpBySubCount(List.of(region));
        gctx.getmOpSpec().setGrpByTagCount(List.of());
        SubjectContext subject = new SubjectContext();
        subject.setTags(new ArrayList<>(List.of(new SubjectTags("Account", null, (short) 2, null, null, null),
                new SubjectTags("Subscription", null, (short) 2, null, null, null),
                new SubjectTags("Region", null, (short) 2, null, null, null),
                new SubjectTags("VM", null, (short) 2, null, null, null))));
        MeasureCtx cpu = new MeasureCtx();
        cpu.setMetric("Percentage CPU");
        List<ResponseMetricData> series = new ArrayList<>();
        for (AzureResourceDTO resource : vms) {
            ResponseMetricData data = new ResponseMetricData();
            data.setSubject(AzureMetricsResponseHandler.buildSubjectContext(resource, DIMENSIONS, subject));
            data.setMeasure(cpu);
            // Each series has one point: average 10, minimum 5, maximum 15 and count 2.
            data.setAvg(new double[] {10});
            data.setMin(new double[] {5});
            data.setMax(new double[] {15});
            data.setCount(new double[] {2});
            data.setSummary(new SummaryData());
            series.add(data);
        }

        // The map ties graph index 0 to its resources, so each series can be placed in its
        // resource's region.
        List<ResponseMetricData> merged = AzureMetricsResponseHandler.aggregateMetricDataForGroupBy(series,
                new GraphContext[] {gctx}, Map.of(0, vms));

        assertEquals(2, merged.size());
        // Each merged group counts 2 series, its own, not all 4 inputs.
        merged.forEach(data -> assertEquals(2, data.getSummary().getTimeSeriesCount()));
    }

    /**
     * Named in META-INF/services, so azure-core adds its policy, ahead of retries and the token, to
     * every client pipeline: a metric query to Azure Monitor is kept and refused, as it would fail here.
     */
    public static final class MonitorQueries implements BeforeRetryPolicyProvider {
        /**
         * A concurrent list, since requests may be recorded on pipeline threads while the test
         * thread reads or clears it.
         */
        static final List<HttpRequest> SENT = new CopyOnWriteArrayList<>();

        @Override
        public HttpPipelinePolicy create() {
            return (context, next) -> {
                // Only requests whose path ends at the insights metrics endpoint, compared in
                // lower case, are caught. Every other request, token requests included, passes on
                // unchanged.
                if (!context.getHttpRequest().getUrl().getPath().toLowerCase().endsWith("/providers/microsoft.insights/metrics")) {
                    return next.process();
                }
                SENT.add(context.getHttpRequest());
                // The request is recorded and then failed as an I/O error, without reaching the
                // network.
                return Mono.error(new IOException("Azure Monitor is not reachable from here"));
            };
        }

        /** Each query sent, once, as "resource metrics aggregations timespan interval". */
        static Set<String> sent() {
            // Rebuilds each recorded query as text. The query string is split on '&' and each pair
            // at its first '=', values are URL-decoded so that comma lists read plainly, and the
            // path from /subscriptions/ up to the last /providers/ gives the resource id.
            // Collecting into a Set makes repeated identical requests count once.
            return SENT.stream().map(request -> {
                Map<String, String> params = Arrays.stream(request.getUrl().getQuery().split("&")).map(p -> p.split("=", 2))
                        .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
                String path = request.getUrl().getPath();
                return path.substring(path.indexOf("/subscriptions/"), path.lastIndexOf("/providers/")) + " " + params.get("metricnames")
                        + " " + params.get("aggregation") + " " + params.get("timespan") + " " + params.get("interval");
            }).collect(Collectors.toSet());
        }
    }
}
