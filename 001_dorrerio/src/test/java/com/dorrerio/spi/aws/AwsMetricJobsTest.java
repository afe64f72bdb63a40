package com.dorrerio.spi.aws;

import static com.dorrerio.spi.MetricAttributes.attr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsCloudCostManagemetConfiguration;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.aws.model.AwsKey;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.aws.service.AwsMetricDataService;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.stubs.aws.AwsStandIn;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;
import com.dorrerio.tsdb.dto.data.ResponseGraphData;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AWS metric jobs through the adapters, against the AWS stand-in (its seed inventory) named by
 * AwsDataSource.endpoint, with the tag cache in mongo-java-server named by the mongodb.uri setting.
 */
class AwsMetricJobsTest {

    private static MongoServer mongo;
    private static String endpoint;
    /**
     * The metric and two instance ids from the seed inventory; the third instance id appears
     * inline where needed.
     */
    private static final String EC2_CPU = "CPUUtilization";
    private static final String WEB_1 = "i-0a1b2c3d4e5f60001";
    private static final String BATCH_1 = "i-0a1b2c3d4e5f60003";

    @BeforeAll
    static void startServers() throws Exception {
        // Set before any test asks DBManagerFactory for a repository, so the tag cache goes to
        // this server.
        mongo = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, mongo.bindAndGetConnectionString());
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed before AwsStandIn binds the
        // same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AwsStandIn.main(new String[] { "--port", String.valueOf(port) });
        // Every AwsDataSource built by cds carries this endpoint.
        endpoint = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopMongo() {
        // Clears the global property so later test classes do not reach this stopped server.
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        mongo.shutdownNow();
    }

    /**
     * Builds an access-key data source whose type is copied from the AwsDataSource, so the wrapper
     * and its payload agree. It starts at NOOP, and authenticate switches the operation when
     * needed. The regions are copied into an ArrayList so the caller's list is not held.
     */
    private static CloudDataSource<DataSource> cds(String name, String accessKey, List<String> regions) {
        AwsKey key = new AwsKey();
        key.setAccessKey(accessKey);
        key.setSecretKey("any-secret");
        AwsDataSource aws = new AwsDataSource();
        aws.setName(name);
        aws.setSelectAuthMechanismOpt("access_key");
        aws.setAwsKey(key);
        aws.setRegions(new ArrayList<>(regions));
        aws.setEndpoint(endpoint);
        CloudDataSource<DataSource> cds = new CloudDataSource<>();
        cds.setDataSourceType(aws.getDataSourceType());
        cds.setDataSource(aws);
        cds.setOperationType(OperationType.NOOP);
        return cds;
    }

    private static MetricDataService service(String name) {
        return DataServiceAdapter.getMetricDataService(cds(name, "AKIASTANDIN000000001", List.of("us-east-1")));
    }

    /**
     * Sets the operation on the data source as well as passing it, so both carry the same value,
     * and returns only the connection status of the result.
     */
    private static ConnectionStatus authenticate(MetricDataService service, CloudDataSource<DataSource> cds, OperationType op) {
        cds.setOperationType(op);
        return service.authentication(cds, op).getConnectionStatus();
    }

    private static SubjectTags tag(String key, String value) {
        return new SubjectTags(key, value, (short) 1, null, null, null);
    }


    @Test
    void testConnectionListsMetricsInEachRegionAndReportsEachOperation() {
        // Two regions, so the connection test lists metrics in each of them.
        CloudDataSource<DataSource> cds = cds("aws-auth", "AKIASTANDIN000000001", List.of("us-east-1", "eu-west-1"));
        MetricDataService service = DataServiceAdapter.getMetricDataService(cds);
        assertInstanceOf(AwsMetricDataService.class, service);

        ConnectionStatus created = authenticate(service, cds, OperationType.CREATE);
        // CREATE answers 201, UPDATE is told apart by its message, and DELETE answers 200.
        assertEquals(201, created.getHttpCode());
        assertEquals("AWS connection established.", created.getMsg());
        assertEquals("AWS connection Updated.", authenticate(service, cds, OperationType.UPDATE).getMsg());
        assertEquals(200, authenticate(service, cds, OperationType.DELETE).getHttpCode());

        // with cost management, the SDK v1 STS caller check and the export bucket lookup come first
        AwsCloudCostManagemetConfiguration cost = new AwsCloudCostManagemetConfiguration();
        cost.setExportAWSS3BucketName("acme-cur-exports");
        cds.getDataSource().setAwsCloudCostManagemetConfiguration(cost);
        assertEquals(201, authenticate(service, cds, OperationType.CREATE).getHttpCode());
        cost.setExportAWSS3BucketName("no-such-bucket");
        assertEquals(500, authenticate(service, cds, OperationType.CREATE).getHttpCode());
        // Removing the cost configuration again means the next check turns on the region list
        // alone.
        cds.getDataSource().setAwsCloudCostManagemetConfiguration(null);

        ((AwsDataSource) cds.getDataSource()).setRegions(new ArrayList<>());
        // An empty region list is answered with 400 before any metric is listed.
        assertEquals(400, authenticate(service, cds, OperationType.CREATE).getHttpCode());

        CloudDataSource<DataSource> stranger = cds("aws-stranger", "AKIAUNKNOWN000000000", List.of("us-east-1"));
        MetricDataService refused = DataServiceAdapter.getMetricDataService(stranger);
        assertEquals(401, authenticate(refused, stranger, OperationType.CREATE).getHttpCode());

        // a key refused at CREATE and corrected by UPDATE reaches every cached client, STS among them
        cost.setExportAWSS3BucketName("acme-cur-exports");
        stranger.getDataSource().setAwsCloudCostManagemetConfiguration(cost);
        // The refused key now gets 500 instead of 401, because the STS caller check runs before
        // metric listing once cost management is set.
        assertEquals(500, authenticate(refused, stranger, OperationType.CREATE).getHttpCode());
        ((AwsDataSource) stranger.getDataSource()).getAwsKey().setAccessKey("AKIASTANDIN000000001");
        // Only the access key changes between the refused CREATE and this UPDATE, and the 201
        // shows the new key was used, STS included.
        assertEquals(201, authenticate(refused, stranger, OperationType.UPDATE).getHttpCode());
    }

    @Test
    void flatMetricDataGivesOneSeriesPerTagGroupAndNamespaceWithItsOwnIdAndTags() {
        MetricDataService service = service("aws-flat");
        // A one-hour window at a 300-second period gives up to 12 points per series.
        long et = System.currentTimeMillis();
        long st = et - 3600_000L;
        List<List<SubjectTags>> tags = List.of(List.of(tag("InstanceId", WEB_1)), List.of(tag("InstanceId", BATCH_1)));

        // Two tag groups times two namespaces gives 4 series, each with a distinct id.
        List<MetricDataResultDTO> results = service.getMetricsData("us-east-1", st, et, 300, tags,
                List.of("AWS/EC2", "AWS/EBS"), "aws-flat", EC2_CPU).getMetricDataResults();

        assertEquals(4, results.stream().map(MetricDataResultDTO::getId).distinct().count(), "ids: " + results);
        // More than one series can carry this label, so the one with values is picked. The label
        // joins account, region and instance id with '>'.
        MetricDataResultDTO batch = results.stream()
                .filter(r -> r.getLabel().equals("aws-flat>us-east-1>" + BATCH_1) && !r.getValues().isEmpty())
                .findFirst().orElseThrow();
        assertEquals(BATCH_1, batch.getTags().get(0).get(0).getValue());
        // With no aggregation requested, the series is an average.
        assertEquals("Average", batch.getAggregation());
        assertTrue(batch.getValues().stream().allMatch(v -> v >= 72.0 && v <= 91.0), "seed values of batch-1: " + batch.getValues());

        Map<String, Object> params = Map.of("period", "300");
        // The overload with extra maps and a period parameter still returns one series per tag
        // group and namespace.
        assertEquals(4, service.getMetricsData("us-east-1", st, et, 300, tags, List.of("AWS/EC2", "AWS/EBS"),
                "aws-flat", EC2_CPU, Collections.emptyMap(), params).getMetricDataResults().size());
    }

    @Test
    void hierarchyHasTheAccountItsRegionsAndTheInstancesThatReportTheMetric() {
        MetricDataService service = service("aws-tree");
        SubjectContext subject = new SubjectContext();
        // The subject tags follow the DimensionMap levels in order: account, region, instance.
        subject.setTags(new ArrayList<>(List.of(tag("Account", "aws-tree"), tag("Region", "us-east-1"), tag("InstanceId", WEB_1))));
        HierarchicalRequestDTO request = new HierarchicalRequestDTO();
        request.setSubject(subject);
        request.setAccountName("aws-tree");
        request.setNamespace(List.of("AWS/EC2"));
        request.setmAttr(List.of(attr("CPMName", EC2_CPU), attr("DimensionMap", "Account>Region>InstanceId")));

        List<HierarchicalNodeDTO> tree = service.getMetricHierarchy(request).getHierarchy();

        // The root is the account and its first child is the region. The instances below it are
        // sorted because their order is not fixed.
        assertEquals("aws-tree", tree.get(0).getVector());
        HierarchicalNodeDTO region = tree.get(0).getSubjects().get(0);
        assertEquals("us-east-1", region.getVector());
        assertEquals(List.of(WEB_1, "i-0a1b2c3d4e5f60002", BATCH_1),
                region.getSubjects().stream().map(HierarchicalNodeDTO::getVector).sorted().collect(Collectors.toList()));
    }

    /**
     * Builds a one-graph request for EC2 CPU over the last hour at a 300-second view, with the
     * subject fixed to account, us-east-1 and the given instance tag. gTags holds the tag groups
     * that narrow the subject, and an empty list leaves the subject unnarrowed.
     */
    private static DataContextRequestDTO graphRequest(String account, SubjectTags subjectTag, List<List<GTag>> gTags) {
        GraphContext graph = new GraphContext();
        graph.setNamespace(List.of("AWS/EC2"));
        graph.setmAttr(List.of(attr("CPMName", EC2_CPU), attr("DimensionMap", "Account>Region>InstanceId")));
        SubjectContext subject = new SubjectContext();
        subject.setTags(new ArrayList<>(List.of(tag("Account", account), tag("Region", "us-east-1"), subjectTag)));
        graph.setSubject(subject);
        graph.setgTags(new GTagsContext());
        graph.getgTags().setgTag(gTags);
        graph.setmOpSpec(new MetricOpSepc());
        DataContext context = new DataContext();
        context.setAccountName(account);
        context.setgCtx(new GraphContext[] { graph });
        Duration duration = new Duration();
        duration.setEt(System.currentTimeMillis());
        duration.setSt(duration.getEt() - 3600_000L);
        duration.setViewBy(300);
        DataContextRequestDTO request = new DataContextRequestDTO();
        request.setDuration(duration);
        request.setDataFilter(new int[] { 0 });
        request.setDataCtx(context);
        return request;
    }

    @Test
    void graphDataAveragesTheSubjectsSeriesPerPeriodOldestFirst() {
        // A single instance with no tag groups yields exactly one series.
        DataResponseDTO response = service("aws-graph").getMetricsData(graphRequest("aws-graph", tag("InstanceId", BATCH_1), new ArrayList<>()));

        ResponseGraphData graph = response.getGrpData().getMFrequency().get(0);
        List<ResponseMetricData> series = graph.getData();
        assertEquals(1, series.size());
        double[] avg = series.get(0).getAvg();
        assertTrue(avg.length > 0);
        for (double v : avg) {
            assertTrue(v >= 72.0 && v <= 91.0, "seed values of batch-1: " + v);
        }
        long[] timestamps = series.get(0).getTimestamps();
        // The first timestamp equals the graph's start time, and the strictly increasing check
        // below means the points run oldest first with no duplicates.
        assertEquals(graph.getTsDetail().getSt(), timestamps[0]);
        for (int i = 1; i < timestamps.length; i++) {
            assertTrue(timestamps[i - 1] < timestamps[i], Arrays.toString(timestamps));
        }
    }

    @Test
    void aTagGroupKeepsTheSubjectsItTagsAndSkipsTaggedResourcesThatAreNoDimension() {
        // env=prod tags instances, and volumes and a VPC that are no dimension of AWS/EC2 metrics
        GTag prod = new GTag();
        prod.setKey("env");
        prod.setValue("prod");
        // "*" as the value selects every instance, so the env=prod group alone decides which ones
        // are kept.
        SubjectTags anyInstance = new SubjectTags("InstanceId", "*", (short) 2, null, null, null);

        DataResponseDTO response = service("aws-prod").getMetricsData(graphRequest("aws-prod", anyInstance, new ArrayList<>(List.of(List.of(prod)))));

        List<ResponseMetricData> series = response.getGrpData().getMFrequency().get(0).getData();
        Set<String> instances = series.stream().map(data -> data.getSubject().getTags().get(0).getsName()).collect(Collectors.toSet());
        // Only the two prod-tagged instances remain, each named account>region>instance. The
        // tagged volumes and VPC produce no series.
        assertEquals(Set.of("aws-prod>us-east-1>" + WEB_1, "aws-prod>us-east-1>" + BATCH_1), instances);

        // a substring subject that all three instances contain is narrowed to the tagged ones too
        SubjectTags instancesLike = new SubjectTags("InstanceId", "i-0a1b2c3d4e5f6000", (short) 4, null, null, null);
        // The substring is shared by all three instance ids, yet the untagged instance is dropped
        // again.
        series = service("aws-prod-like").getMetricsData(graphRequest("aws-prod-like", instancesLike, new ArrayList<>(List.of(List.of(prod)))))
                .getGrpData().getMFrequency().get(0).getData();
        instances = series.stream().map(data -> data.getSubject().getTags().get(0).getsName()).collect(Collectors.toSet());
        assertEquals(Set.of("aws-prod-like>us-east-1>" + WEB_1, "aws-prod-like>us-east-1>" + BATCH_1), instances);
    }

    @Test
    void aGroupByAggregateIsQueriedInTheRegionOfTheSeriesItGroups() {
        GroupByTagsDTO byInstance = new GroupByTagsDTO();
        byInstance.setKey("InstanceId");
        DataContextRequestDTO request = graphRequest("aws-grouped", new SubjectTags("InstanceId", "*", (short) 2, null, null, null), new ArrayList<>());
        // Asks for an aggregate grouped by InstanceId, so each group is named by its bare instance
        // id in a subject tag whose sMeta is InstanceId.
        request.getDataCtx().getgCtx()[0].getmOpSpec().setAggrType((byte) 2);
        request.getDataCtx().getgCtx()[0].getmOpSpec().setGrpBySubCount(List.of(byInstance));

        List<ResponseMetricData> series = service("aws-grouped").getMetricsData(request).getGrpData().getMFrequency().get(0).getData();

        Set<String> groups = series.stream().map(data -> data.getSubject().getTags().get(0))
                .filter(subject -> "InstanceId".equals(subject.getsMeta())).map(SubjectTags::getsName).collect(Collectors.toSet());
        // All three instances are in us-east-1, so all three groups appear only if each aggregate
        // is queried in that region.
        assertEquals(Set.of(WEB_1, "i-0a1b2c3d4e5f60002", BATCH_1), groups);
    }

    @Test
    void tagKeysAndValuesComeFromTheTaggingApiThroughTheTagCache() {
        MetricDataService service = service("aws-tags");
        // The services attribute scopes the tag lookup to EC2 resources.
        List<MAttrCtx> ec2 = List.of(attr("services", "ec2"));

        List<String> keys = service.getTagKeys(ec2);
        // containsAll is used because the tagging API may return more keys than these three.
        assertTrue(keys.containsAll(List.of("Name", "env", "team")), keys.toString());
        // Values come back as dev then prod.
        assertEquals(List.of("dev", "prod"), service.getTagValues(ec2, "env"));
        assertFalse(service.getTagValues(ec2, "team").isEmpty());
    }
}
