/*
 * Runs the AWS cost jobs end to end through DataServiceAdapter: export file listing and download,
 * resource discovery, spot evaluation, committed-use plans and reports, pricing with its database
 * and cache fallbacks, resource metrics, the metric registry and the readers of stored plans and
 * reports. Setup starts an in-memory MongoDB and the server of AwsStandIn on a free local port,
 * then sets aws.endpointUrl and mockAws as system properties, and cds points each data source at
 * the same address. All tests share that server and database, so each uses its own data source
 * name and the registry test removes what it registers.
 */
package com.dorrerio.spi.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsCloudCostManagemetConfiguration;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.aws.model.AwsKey;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.PricingAttr;
import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.aws.service.AwsCostDataService;
import com.dorrerio.spi.aws.service.CloudMetricSpec;
import com.dorrerio.spi.aws.service.MetricRegistry;
import com.dorrerio.spi.aws.service.MetricSpec;
import com.dorrerio.spi.aws.service.ResourceMetricService;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.service.CostDataService;
import com.dorrerio.spi.service.CommittedUsePlanReaderService;
import com.dorrerio.spi.service.CommittedUseReportReaderService;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.PricingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.dorrerio.stubs.aws.AwsStandIn;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.ServerSocket;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AWS cost jobs through the adapters, against the AWS stand-in (its seed inventory) named by
 * AwsDataSource.endpoint and aws.endpointUrl, with MongoDB served by mongo-java-server and the
 * code's own mockAws switch for the committed-use clients.
 */
class AwsCostJobsTest {

    private static final String KEY = "AKIASTANDIN000000001";
    /**
     * Two instance ids of the seed inventory: WEB_1 is expected to be m5.large in us-east-1,
     * stateful and redundant, DEV_BOX neither stateful nor redundant.
     */
    private static final String WEB_1 = "i-0a1b2c3d4e5f60001";
    private static final String DEV_BOX = "i-0a1b2c3d4e5f60002";

    private static MongoServer mongo;
    private static String endpoint;

    @BeforeAll
    static void startServers() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, mongo.bindAndGetConnectionString());
        int port;
        // Port 0 picks a free port, which is read and released before the server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Starts the server on that port; its seed inventory is what the counts and values below
        // rely on.
        AwsStandIn.main(new String[] { "--port", String.valueOf(port) });
        endpoint = "http://127.0.0.1:" + port;
        // The SDK endpoint property and, through cds, each data source's endpoint name the same
        // address.
        System.setProperty("aws.endpointUrl", endpoint);
        // mockAws switches the committed-use clients, and must be set before any test builds one.
        System.setProperty("mockAws", "true");
    }

    @AfterAll
    static void stop() {
        // Clears all three properties before shutting MongoDB down, so none outlives this class.
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        System.clearProperty("aws.endpointUrl");
        System.clearProperty("mockAws");
        mongo.shutdownNow();
    }

    /**
     * Builds a CREATE data source with the given key, two regions and an export config whose
     * bucket, prefix and name put the export files under reports/cloud-report in acme-cur-exports.
     */
    static CloudDataSource<DataSource> cds(String name, String accessKey) {
        AwsKey key = new AwsKey();
        key.setAccessKey(accessKey);
        key.setSecretKey("any-secret");
        AwsCloudCostManagemetConfiguration cur = new AwsCloudCostManagemetConfiguration();
        cur.setExportAWSS3BucketName("acme-cur-exports");
        cur.setExportPathPrefix("reports");
        cur.setExportName("cloud-report");
        AwsDataSource aws = new AwsDataSource();
        aws.setName(name);
        aws.setSelectAuthMechanismOpt("access_key");
        aws.setAwsKey(key);
        aws.setRegions(new ArrayList<>(List.of("us-east-1", "eu-west-1")));
        aws.setEndpoint(endpoint);
        aws.setAwsCloudCostManagemetConfiguration(cur);
        CloudDataSource<DataSource> cds = new CloudDataSource<>();
        cds.setDataSourceType(aws.getDataSourceType());
        cds.setDataSource(aws);
        cds.setOperationType(OperationType.CREATE);
        return cds;
    }

    private static CloudResource instance(List<CloudResource> instances, String id) {
        // Throws NoSuchElementException, failing the test, when the id is absent from the
        // discovered list.
        return instances.stream().filter(r -> id.equals(r.getResourceId())).findFirst().orElseThrow();
    }

    @Test
    void costDataListsTheNewestExportFilePerBillingPeriodAndDownloadsOne(@TempDir File dir) throws Exception {
        CostDataService service = DataServiceAdapter.getCostDataService(cds("aws-cost", KEY));
        assertInstanceOf(AwsCostDataService.class, service);
        // No account id is set on the data source, so this one must come from the calls made with
        // its key.
        assertEquals("210987654321", service.getAccountId());

        Map<String, List<CloudBucketDataInfo>> files = service.getReportFiles();
        // Files are grouped by the period range in their folder names, with the 8-digit start and
        // end joined by a dash, giving one key per billing period.
        assertEquals(Set.of("20250101-20250201", "20250201-20250301"), files.keySet());
        // of the two versions of February's file, the later one
        assertEquals("reports/cloud-report/20250201-20250301/20250303T0400Z/cloud-report-00001.csv.gz",
                files.get("20250201-20250301").get(0).getFileName());

        File target = new File(dir, "jan.csv.gz");
        // The object key of the first file listed for the earlier period.
        String key = files.get("20250101-20250201").get(0).getFileName();
        // A found key downloads to true and writes the gzipped CSV, whose first header column is
        // checked below.
        assertTrue(service.downloadReportFile(key, target));
        try (GZIPInputStream csv = new GZIPInputStream(new FileInputStream(target))) {
            assertTrue(new String(csv.readAllBytes(), StandardCharsets.UTF_8).startsWith("identity/LineItemId"));
        }
        // A key with no object gives false rather than an exception.
        assertFalse(service.downloadReportFile("reports/none.csv.gz", new File(dir, "none")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyListedDiscoveryReturnsTheSeedsResources() throws Exception {
        CostSavingService service = DataServiceAdapter.getCostSavingService(cds("aws-discovery", KEY));
        Map<String, Integer> found = new TreeMap<>();
        // getMethodList names discovery methods that take no arguments, each invoked by
        // reflection; every one must return a non-null list, and its size is kept by name.
        for (String method : service.getMethodList()) {
            List<CloudResource> resources = (List<CloudResource>) service.getClass().getMethod(method).invoke(service);
            assertNotNull(resources, method);
            found.put(method, resources.size());
        }
        // Counts set by the seed inventory: 4 instances, 3 buckets and 2 VPCs.
        assertEquals(4, found.get("discover_instances"));
        assertEquals(3, found.get("discover_buckets"));
        assertEquals(2, found.get("discover_vpcs"));

        CloudResource web = instance(service.discover_instances(), WEB_1);
        assertEquals("m5.large", web.getProp(ResPropName.INSTYPE.label));
        assertEquals("us-east-1", web.getProp(ResPropName.RESREGION.label));
        // the public bucket has no public access block: its policy decides
        CloudResource assets = service.discover_buckets().stream()
                .filter(b -> "acme-public-assets".equals(b.getResourceId())).findFirst().orElseThrow();
        assertEquals("true", assets.getProp(ResPropName.BKTISPUBLICPOLICY.label));
        // a us-east-1 bucket: S3 gives an empty location, which the v1 SDK reads as "US"
        assertEquals("us-east-1", service.discover_buckets().stream().filter(b -> "acme-app-logs".equals(b.getResourceId()))
                .findFirst().orElseThrow().getProp(ResPropName.RESREGION.label));
    }

    @Test
    void vmEvaluationWeighsAnInstanceForSpot() throws Exception {
        CostSavingService service = DataServiceAdapter.getCostSavingService(cds("aws-vm", KEY));
        // The cost-saving service also implements VMEvaluationService, so the cast reaches the
        // spot checks.
        VMEvaluationService vm = (VMEvaluationService) service;
        List<CloudResource> instances = service.discover_instances();
        CloudResource web = instance(instances, WEB_1);
        CloudResource dev = instance(instances, DEV_BOX);

        assertTrue(vm.isSpotEligible(web));
        assertTrue(vm.isStateful(web));
        assertFalse(vm.isStateful(dev));
        assertTrue(vm.hasRedundancy(web));
        assertFalse(vm.hasRedundancy(dev));
        // WEB_1 is expected to carry no historical interruption risk at all.
        assertEquals(0.0, vm.getHistoricalInterruptionRisk(web));

        Map<String, Object> price = vm.getSpotPricePerHour("m5.large", "us-east-1", "Linux", "AmazonEC2");
        // The recommended hourly spot price must match within 1e-9, and the SKU it came from must
        // come back with it.
        assertEquals(0.0373, (Double) price.get("recommended_pricePerHour"), 1e-9);
        assertEquals("STANDINSKU0001", price.get("SpotSku"));
    }

    @Test
    void committedUsePlansAndReportsOfEachRegion() throws Exception {
        CloudDataSource<DataSource> cds = cds("aws-committed", KEY);
        CostSavingService service = DataServiceAdapter.getCostSavingService(cds);

        // Plans are read for the data source itself, and both SP and RI plan types must appear.
        List<CommittedUsePlan> plans = ((VMEvaluationService) service).getCommittedUsePlans(cds.getDataSource());
        assertEquals(Set.of("SP", "RI"), plans.stream().map(CommittedUsePlan::getPlanType).collect(Collectors.toSet()));

        // The window ends at the start of the current UTC day and covers the seven days before it.
        Instant end = Instant.now().truncatedTo(ChronoUnit.DAYS);
        List<CommittedUseReport> reports = service.getCommittedUseReports(cds.getDataSource(), end.minus(7, ChronoUnit.DAYS), end);
        assertEquals(Set.of(CommittedUseReport.ReportType.UTILIZATION, CommittedUseReport.ReportType.COVERAGE),
                reports.stream().map(CommittedUseReport::getReportType).collect(Collectors.toSet()));
    }

    @Test
    void pricingComesFromTheApiThenTheDatabaseThenTheCache() throws Exception {
        CloudDataSource<DataSource> cds = cds("aws-pricing", KEY);
        // The pricing service is reached through the cost-saving service.
        PricingService pricing = ((VMEvaluationService) DataServiceAdapter.getCostSavingService(cds)).getPricingService();
        PricingAttr attr = new PricingAttr();
        attr.setProviderName("aws");
        // Each entry maps a pricing attribute to a value taken from the SKU, written as
        // $SKU.field.
        attr.setAttributeList("location:$SKU.location, operatingSystem:$SKU.operatingSystem, tenancy:$SKU.tenancy");
        Map<String, Object> resource = Map.of("Region", "us-east-1", "productFamily", "Compute Instance");

        // First call: the price list answers for STANDINSKU0001 with one document priced 0.096 per
        // unit, which also ends up in the pricing collection read below.
        List<PricingDocument> fetched = pricing.fetchAndUpdatePricingData(cds, attr, "AmazonEC2", "STANDINSKU0001",
                "instanceType", "m5.large", resource);
        assertEquals(1, fetched.size());
        assertEquals(0.096, fetched.get(0).getPricing().get(0).getPricePerUnit(), 1e-9);

        // a document for a type the price list does not have is read from the database
        MongoCollection<Document> stored = DBManagerFactory.getDBManagerInstance("config_db").getDBConnection().getCollection("pricing");
        // The stored document is copied under a new id with an instanceType of c5.xlarge, a type
        // the price list lacks.
        Document c5 = stored.find(new Document("_id", fetched.get(0).get_id())).first();
        c5.put("_id", "aws-c5");
        c5.put("attributes", new Document("instanceType", "c5.xlarge"));
        stored.insertOne(c5);
        // NOSUCHSKU finds nothing from the API, so the lookup by instanceType c5.xlarge must
        // return the inserted aws-c5 document.
        List<PricingDocument> fromDb = pricing.fetchAndUpdatePricingData(cds, attr, "AmazonEC2", "NOSUCHSKU",
                "instanceType", "c5.xlarge", resource);
        assertEquals("aws-c5", fromDb.get(0).get_id());

        // and once read, it is served from the cache
        stored.deleteMany(new Document());
        assertEquals("aws-c5", pricing.fetchAndUpdatePricingData(cds, attr, "AmazonEC2", "NOSUCHSKU",
                "instanceType", "c5.xlarge", resource).get(0).get_id());
    }

    @Test
    void resourceMetricsAreFetchedForStoredResourcesAndStored() throws Exception {
        CloudDataSource<DataSource> cds = cds("aws-metrics", KEY);
        MongoCollection<Document> resources = DBManagerFactory.getDBManagerInstance("config_db").getDBConnection()
                .getCollection("cloud_resources");
        // A stored INSTANCE record for WEB_1 with lastSeen set to now and its namespace and region
        // in resPropMap, the shape the metric service reads its resources from.
        resources.insertOne(new Document("DataSourceName", "aws-metrics").append("resourceType", "INSTANCE")
                .append("resourceId", WEB_1).append("lastSeen", Instant.now().getEpochSecond())
                .append("resPropMap", new Document("namespace", "AWS/EC2").append("Region", "us-east-1")));

        CloudMetricSpec cpu = new CloudMetricSpec();
        cpu.setName("AWS");
        cpu.setMetric("CPUUtilization");
        cpu.setNameSpace("AWS/EC2");
        // The dimension value is filled from each resource's resourceId, here giving
        // InstanceId=i-0a1b2c3d4e5f60001.
        cpu.setDimensions("InstanceId=$CloudResource.resourceId");
        cpu.setSampleInterval("300");
        MetricSpec spec = new MetricSpec();
        spec.setCms(cpu);
        spec.setInterval(60);
        spec.setResourceType(CloudResource.ResourceType.INSTANCE);

        // Only WEB_1 must come back, keyed by its resource id, and at least one of its points must
        // land in resource_metrics.
        Map<String, CloudResource> fetched = new ResourceMetricService(cds).fetchMetricsForDataSource(spec, cds);
        assertEquals(Set.of(WEB_1), fetched.keySet());
        MongoCollection<Document> points = DBManagerFactory.getDBManagerInstance("config_db").getDBConnection()
                .getCollection("resource_metrics");
        Document point = points.find(new Document("resource_id", WEB_1)).first();
        assertNotNull(point);
        assertEquals("CPUUtilization", point.getString("metric"));
        // a second run starts after the last stored point: no point is stored twice
        new ResourceMetricService(cds).fetchMetricsForDataSource(spec, cds);
        // The timestamps of all WEB_1 points after both runs; equal list and set sizes mean none
        // repeats, and the list is shown if they differ.
        List<Object> times = points.find(new Document("resource_id", WEB_1)).map(d -> d.get("timestamp")).into(new ArrayList<>());
        assertEquals(new HashSet<>(times).size(), times.size(), times.toString());
    }

    @Test
    void theRegistryKeepsTheLongestIntervalOfEachMetricForTheCloud() {
        // Two NetworkIn specs in AWS/EC2 that differ only in interval, registered under different
        // client names.
        MetricSpec every5 = spec(5);
        MetricSpec every15 = spec(15);
        MetricRegistry.register("client-a", every5);
        MetricRegistry.register("client-b", every15);

        // With both registered, the effective set for the AWS data source holds only the spec with
        // the longer interval, 15.
        assertEquals(List.of(every15), new ArrayList<>(MetricRegistry.getAllEffectiveMetricSpecs(cds("aws-registry", KEY))));
        // Removing client-b's registration lets client-a's interval of 5 take effect.
        MetricRegistry.deregister("client-b", "NetworkIn", "AWS/EC2", "AWS", null);
        assertEquals(List.of(every5), new ArrayList<>(MetricRegistry.getAllEffectiveMetricSpecs(cds("aws-registry", KEY))));
        // client-a is deregistered too, undoing both registrations of this test.
        MetricRegistry.deregister("client-a", "NetworkIn", "AWS/EC2", "AWS", null);
    }

    @Test
    void theReadersServeStoredPlansAndReportsAndTheReportsOfANamedDataSource() throws Exception {
        MongoDatabase db = DBManagerFactory.getDBManagerInstance("config_db").getDBConnection();
        // Two AWS plans, one SP and one RI, and one coverage report for sp-1, written straight
        // into the collections the readers use.
        db.getCollection("committed_use_plan").insertMany(List.of(
                new Document("_id", "sp-1").append("planKey", "sp-1").append("planType", "SP").append("provider", "AWS"),
                new Document("_id", "ri-1").append("planKey", "ri-1").append("planType", "RI").append("provider", "AWS")));
        db.getCollection("committed_use_report").insertOne(
                new Document("planKey", "sp-1").append("reportType", "COVERAGE").append("percentage", 80.0));

        // The readers are built without a data source and serve what the database holds.
        CommittedUsePlanReaderService plans = new CommittedUsePlanReaderService();
        assertEquals(List.of("ri-1"), plans.getFilteredPlans(Map.of("planType", "RI")).stream()
                .map(CommittedUsePlan::getPlanKey).collect(Collectors.toList()));
        assertEquals("SP", plans.getPlanById("sp-1").getPlanType());

        CommittedUseReportReaderService reports = new CommittedUseReportReaderService();
        // The planKey filter gives the one report stored for sp-1, read back with its COVERAGE
        // type.
        List<CommittedUseReport> stored = reports.getFilteredReports(Map.of("planKey", "sp-1"));
        assertEquals(1, stored.size());
        assertEquals(CommittedUseReport.ReportType.COVERAGE, stored.get(0).getReportType());

        // live reports of a data source the platform keeps, found by its name
        CloudDataSource<DataSource> cds = cds("aws-stored", KEY);
        // The data source goes into the dataSource collection as its own JSON, with AWS as type,
        // so the reader can find it by name.
        db.getCollection("dataSource").insertOne(new Document("dataSourceType", "AWS")
                .append("dataSource", Document.parse(CommonUtil.convertTOJSON(cds.getDataSource()))));
        Instant end = Instant.now().truncatedTo(ChronoUnit.DAYS);
        // Live reports for that data source over the last seven days must not be empty.
        assertFalse(reports.getCommittedUseReports(cds.getDataSource(), end.minus(7, ChronoUnit.DAYS), end).isEmpty());
    }

    /**
     * Builds a NetworkIn spec in AWS/EC2 for the AWS cloud with the given interval; no resource
     * type or dimensions are set.
     */
    private static MetricSpec spec(int interval) {
        CloudMetricSpec cms = new CloudMetricSpec();
        cms.setName("AWS");
        cms.setMetric("NetworkIn");
        cms.setNameSpace("AWS/EC2");
        MetricSpec spec = new MetricSpec();
        spec.setCms(cms);
        spec.setInterval(interval);
        return spec;
    }
}
