package com.dorrerio.spi.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.gcp.model.GcpCloudCostManagemetConfiguration;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GCP cost jobs that run without Google: committed-use plans (the code's own commitments
 * source) and reports (its mock BigQuery, switched on by mockAws), and the spot price from the
 * SKU list stored in MongoDB (mongo-java-server). Tokens are asked of a port of this machine that
 * refuses them.
 */
class GcpCostJobsTest {

    private static MongoServer mongo;
    private static CloudDataSource<DataSource> cds;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, mongo.bindAndGetConnectionString());
        System.setProperty("mockAws", "true");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        GcpCloudCostManagemetConfiguration billing = new GcpCloudCostManagemetConfiguration();
        billing.setBillingDataSetName("billing");
        billing.setBillingTableName("0000AA_BBBBBB_CCCCCC");
        GcpDataSource gcp = new GcpDataSource();
        gcp.setName("gcp-cost");
        gcp.setProjectId("acme-project");
        gcp.setRegions(new ArrayList<>(List.of("us-central1")));
        gcp.setClientEmail("reader@acme-project.iam.gserviceaccount.com");
        gcp.setClientId("1234567890");
        gcp.setPrivateKey("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        gcp.setTokenUri("http://127.0.0.1:1/token");
        gcp.setGcpCloudCostManagemetConfiguration(billing);
        cds = new CloudDataSource<>();
        cds.setDataSourceType(gcp.getDataSourceType());
        cds.setDataSource(gcp);
        cds.setOperationType(OperationType.NOOP);
    }

    @AfterAll
    static void stop() {
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        System.clearProperty("mockAws");
        mongo.shutdownNow();
    }

    @Test
    void committedUsePlansAndReportsOfEachRegion() throws Exception {
        CostSavingService service = DataServiceAdapter.getCostSavingService(cds);

        List<CommittedUsePlan> plans = ((VMEvaluationService) service).getCommittedUsePlans(cds.getDataSource());
        assertFalse(plans.isEmpty());
        assertTrue(plans.stream().allMatch(p -> "us-central1".equals(p.getPlanRegion())));

        Instant end = Instant.now().truncatedTo(ChronoUnit.DAYS);
        List<CommittedUseReport> reports = service.getCommittedUseReports(cds.getDataSource(), end.minus(7, ChronoUnit.DAYS), end);
        assertEquals(Set.of(CommittedUseReport.ReportType.UTILIZATION, CommittedUseReport.ReportType.COVERAGE),
                reports.stream().map(CommittedUseReport::getReportType).collect(Collectors.toSet()));
    }

    @Test
    void spotPriceFromTheStoredSkuList() throws Exception {
        DBManagerFactory.getDBManagerInstance("config_db").getDBConnection().getCollection("pricing")
                .insertOne(new Document("serviceId", "6F81-5844-456A").append("fetchedAt", Instant.now().toString())
                        .append("skus", List.of(sku("N2-CORE", "Spot Preemptible N2 Instance Core running in Americas", 7_000_000),
                                sku("N2-RAM", "Spot Preemptible N2 Instance Ram running in Americas", 900_000))));

        VMEvaluationService vm = (VMEvaluationService) DataServiceAdapter.getCostSavingService(cds);
        Map<String, Object> price = vm.getSpotPricePerHour("n2-standard-4", "us-central1", "linux", "6F81-5844-456A");
        // 4 vCPUs at 0.007 and 15 GB at 0.0009
        assertEquals(0.0415, price.get("recommended_pricePerHour"));
        assertEquals("N2-CORE", price.get("recommended_SpotCpuSkuId"));
        assertEquals("N2-RAM", price.get("recommended_SpotMemorySkuId"));
    }

    private static String sku(String id, String description, int nanos) {
        return "{\"skuId\":\"" + id + "\",\"description\":\"" + description + "\",\"category\":{\"resourceFamily\":\"Compute\","
                + "\"usageType\":\"Preemptible\"},\"serviceRegions\":[\"us-central1\"],\"pricingInfo\":[{\"pricingExpression\":"
                + "{\"usageUnit\":\"h\",\"tieredRates\":[{\"unitPrice\":{\"currencyCode\":\"USD\",\"units\":\"0\",\"nanos\":"
                + nanos + "}}]}}]}";
    }
}
