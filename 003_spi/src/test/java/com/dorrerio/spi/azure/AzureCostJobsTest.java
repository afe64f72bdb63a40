/*
 * Runs the Azure cost jobs through CloudClientAdapter and DataServiceAdapter against one local
 * HTTP server: one context answers the list and download calls of the export container, another
 * answers Retail Prices queries and records each query in priceFilters. Setup starts that server
 * with an in-memory MongoDB and sets azurePricesUrl and mockAzure; cds then builds a data source
 * whose connection string names the server and gives its cloud client a credential that gets
 * tokens through EntraTokenClient. The tests cover export listing and download, an empty export
 * folder, committed-use plans and reports, spot pricing and retail pricing.
 */
package com.dorrerio.spi.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.identity.ClientSecretCredentialBuilder;
import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.azure.model.AzureCloudCostManagementConfiguration;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.PricingAttr;
import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.aws.service.exception.ReportFilesNotFoundException;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.dorrerio.stubs.entra.EntraTokenClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * The Azure cost jobs through the adapters. Blob storage (the export container) and the Retail
 * Prices API are served on this machine, found through the connection string and azurePricesUrl;
 * the committed-use jobs run with the code's own mockAzure switch, their token from a credential
 * whose HTTP client answers on this machine.
 */
class AzureCostJobsTest {

    /**
     * Path of the export container on the local server; every blob request for it reaches blobs.
     */
    private static final String CONTAINER = "/devstoreaccount1/exports";
    /**
     * Two export files whose folder names carry the 8-digit period ranges the listing is grouped
     * by.
     */
    private static final String JAN = "cost/daily/20250101-20250131/part_0_0001.csv.gz";
    private static final String FEB = "cost/daily/20250201-20250228/part_0_0001.csv.gz";

    private static MongoServer mongo;
    private static HttpServer server;
    /**
     * Every Retail Prices query received, in order; shared by all tests, so checks look at the
     * last entry or at whether a query appears at all.
     */
    private static final List<String> priceFilters = new ArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        mongo = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, mongo.bindAndGetConnectionString());
        // Port 0 takes a free port, read back through getAddress for the URLs built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CONTAINER, AzureCostJobsTest::blobs);
        server.createContext("/prices", AzureCostJobsTest::prices);
        server.start();
        // mockAzure is read once, when AzureClientProvider loads
        System.setProperty("azurePricesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/prices");
        System.setProperty("mockAzure", "true");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        mongo.shutdownNow();
    }

    /** A container with two export files under cost/daily; any other prefix is empty. */
    private static void blobs(HttpExchange exchange) throws IOException {
        // String.valueOf turns a missing query into "null", so decoding never gets null and such a
        // request falls to the download branch.
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
        // comp=list marks a listing request; any other request is answered as a blob download.
        if (query.contains("comp=list")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults><Blobs>");
            for (String name : List.of(JAN, FEB)) {
                // Both files are listed only when the prefix is cost/daily, so any other storage
                // directory lists nothing.
                if (query.contains("prefix=cost/daily")) {
                    xml.append("<Blob><Name>").append(name).append("</Name><Properties>")
                            .append("<Last-Modified>Sat, 01 Mar 2025 04:00:00 GMT</Last-Modified><Etag>0x1</Etag>")
                            .append("<Content-Length>7</Content-Length><BlobType>BlockBlob</BlobType></Properties></Blob>");
                }
            }
            // An empty NextMarker tells the client there is no further page.
            reply(exchange, 200, "application/xml", xml.append("</Blobs><NextMarker/></EnumerationResults>").toString());
        } else {
            exchange.getResponseHeaders().set("Last-Modified", "Sat, 01 Mar 2025 04:00:00 GMT");
            exchange.getResponseHeaders().set("ETag", "\"0x1\"");
            exchange.getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
            // The download answers 206 with a range covering all 7 bytes of "a,b,c\n1", positions
            // 0 to 6.
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-6/7");
            reply(exchange, 206, "application/octet-stream", "a,b,c\n1");
        }
    }

    /** Retail price items; a query naming skuId gets the one of that SKU. */
    private static void prices(HttpExchange exchange) throws IOException {
        // The whole decoded query is recorded, for example "$filter=serviceName eq 'Virtual
        // Machines' and skuId eq 'DZH318Z0BQPS/00TG'".
        String filter = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        priceFilters.add(filter);
        // A query naming 'Spot' gets the spot variant: " Spot" in the meter and SKU names and a
        // unit price of 0.0192 instead of 0.096.
        String spot = filter.contains("'Spot'") ? " Spot" : "";
        String item = "{\"currencyCode\":\"USD\",\"tierMinimumUnits\":0.0,\"retailPrice\":0.096,\"unitPrice\":"
                + (spot.isEmpty() ? "0.096" : "0.0192") + ",\"armRegionName\":\"eastus\",\"location\":\"US East\","
                + "\"effectiveStartDate\":\"2024-01-01T00:00:00Z\",\"meterName\":\"D2s v3" + spot + "\",\"productName\":"
                + "\"Virtual Machines DSv3 Series\",\"skuId\":\"DZH318Z0BQPS/00TG\",\"skuName\":\"D2s v3" + spot + "\","
                + "\"serviceName\":\"Virtual Machines\",\"serviceFamily\":\"Compute\",\"unitOfMeasure\":\"1 Hour\","
                + "\"type\":\"Consumption\",\"armSkuName\":\"Standard_D2s_v3\"}";
        // A null NextPageLink makes this one item the whole answer.
        reply(exchange, 200, "application/json", "{\"BillingCurrency\":\"USD\",\"Items\":[" + item + "],\"NextPageLink\":null}");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length has to go out with the headers, before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The tenant id is not a valid one, so the credentials the code builds for itself fail at once
     * instead of after the login host's retries; the client of the adapters gets a credential whose
     * token requests the Entra ID stand-in (stubs/entra) answers.
     */
    private static CloudDataSource<DataSource> cds(String name, String storageDirectory) {
        AzureDataSource azure = new AzureDataSource();
        azure.setName(name);
        azure.setTenantId("tenant of the tests");
        azure.setClientId("client");
        azure.setClientSecret("secret");
        // Two subscription ids, which the cost client reports joined as "sub-1,sub-2".
        azure.setSubscriptionIds(new ArrayList<>(List.of("sub-1", "sub-2")));
        // The export config: "daily", a connection string whose BlobEndpoint is the local server's
        // account path, the exports container and the storage directory the test chooses.
        azure.setAzureCloudCostManagementConfiguration(new AzureCloudCostManagementConfiguration("daily",
                "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=a2V5;BlobEndpoint=http://127.0.0.1:"
                        + server.getAddress().getPort() + "/devstoreaccount1;", "exports", storageDirectory));
        CloudDataSource<DataSource> cds = new CloudDataSource<>();
        cds.setDataSourceType(azure.getDataSourceType());
        cds.setDataSource(azure);
        cds.setOperationType(OperationType.NOOP);
        // The adapter's cloud client for this data source, whose "global" credential is
        // overwritten next.
        AzureCloudClient client = (AzureCloudClient) CloudClientAdapter.getCloudClient(azure);
        // The replacement credential sends its token requests through EntraTokenClient, with
        // instance discovery turned off.
        client.getClientSecretCredentialMap().put("global", new ClientSecretCredentialBuilder()
                .tenantId("00000000-0000-0000-0000-000000000001").clientId("client").clientSecret("secret")
                .httpClient(new EntraTokenClient()).disableInstanceDiscovery().build());
        return cds;
    }

    @Test
    void costDataListsTheExportFilesByBillingPeriodAndDownloadsOne(@TempDir File dir) throws Exception {
        CostCloudClient client = CloudClientAdapter.getCloudClient(cds("azure-cost", "cost/daily").getDataSource()).getCostCloudClient();
        assertEquals("sub-1,sub-2", client.getAccountId());

        Map<String, List<CloudBucketDataInfo>> files = client.getReportFiles();
        // Each key is the period range of a file's folder.
        assertEquals(Set.of("20250101-20250131", "20250201-20250228"), files.keySet());
        assertEquals(JAN, files.get("20250101-20250131").get(0).getFileName());

        File target = new File(dir, "jan.csv.gz");
        assertTrue(client.downloadReportFile(JAN, target));
        // The downloaded file holds exactly the 7 bytes the server sent.
        assertEquals("a,b,c\n1", Files.readString(target.toPath()));
    }

    @Test
    void anEmptyExportFolderIsAnError() {
        CostCloudClient client = CloudClientAdapter.getCloudClient(cds("azure-empty", "cost/none").getDataSource()).getCostCloudClient();
        // cost/none lists no blobs, and an empty listing throws ReportFilesNotFoundException
        // instead of giving an empty map.
        assertThrows(ReportFilesNotFoundException.class, client::getReportFiles);
    }

    @Test
    void committedUsePlansAndReportsOfEachSubscription() throws Exception {
        CloudDataSource<DataSource> cds = cds("azure-committed", "cost/daily");
        CostSavingService service = DataServiceAdapter.getCostSavingService(cds);

        List<CommittedUsePlan> plans = ((VMEvaluationService) service).getCommittedUsePlans(cds.getDataSource());
        // When several subscriptions give a plan of the same type, the map keeps the first.
        Map<String, CommittedUsePlan> byType = plans.stream().collect(Collectors.toMap(CommittedUsePlan::getPlanType, p -> p, (a, b) -> a));
        assertEquals(Set.of("SP", "RI"), byType.keySet());
        assertEquals(10.0, byType.get("SP").getHourlyCommitment());
        // the reservation's 650 over its year, per each of its 2 VMs
        assertEquals(650.0, byType.get("RI").getTotalCost());
        // 650 spread over 8760 hours and 2 VMs is about 0.0371 per hour, checked within 1e-9.
        assertEquals(650.0 / 8760 / 2, byType.get("RI").getHourlyCommitment(), 1e-9);

        List<CommittedUseReport> reports = service.getCommittedUseReports(cds.getDataSource(),
                java.time.Instant.parse("2023-10-01T00:00:00Z"), java.time.Instant.parse("2023-10-02T00:00:00Z"));
        assertEquals(Set.of(CommittedUseReport.ReportType.UTILIZATION, CommittedUseReport.ReportType.COVERAGE),
                reports.stream().map(CommittedUseReport::getReportType).collect(Collectors.toSet()));
    }

    @Test
    void spotPriceAndEligibility() throws Exception {
        VMEvaluationService vm = (VMEvaluationService) DataServiceAdapter.getCostSavingService(cds("azure-vm", "cost/daily"));
        Map<String, Object> price = vm.getSpotPricePerHour("Standard_D2s_v3", "eastus", "Linux", "Virtual Machines");
        // The price is the spot variant's unit price served by prices.
        assertEquals(0.0192, price.get("recommended_pricePerHour"));
        // The last query must ask for Spot items and leave out Windows products.
        assertTrue(priceFilters.get(priceFilters.size() - 1).contains("'Spot') and contains(productName, 'Windows') eq false"));

        CloudResource optedOut = new CloudResource();
        optedOut.setResourceType(CloudResource.ResourceType.INSTANCE);
        // A spot-eligible tag of "false" must make the instance ineligible.
        optedOut.setProp(ResPropName.RESTAGS.label, Map.of("spot-eligible", "false"));
        assertFalse(vm.isSpotEligible(optedOut));
    }

    @Test
    void pricingFetchesRetailPricesOfTheSku() throws Exception {
        CloudDataSource<DataSource> cds = cds("azure-pricing", "cost/daily");
        PricingAttr attr = new PricingAttr();
        attr.setProviderName("azure");
        // priceType is taken from the SKU's type and armRegionName from the resource's Region.
        attr.setAttributeList("priceType:$SKU.type, armRegionName:$RES.Region");
        List<PricingDocument> docs = ((VMEvaluationService) DataServiceAdapter.getCostSavingService(cds)).getPricingService()
                .fetchAndUpdatePricingData(cds, attr, "Virtual Machines", "DZH318Z0BQPS/00TG", "armSkuName", "Standard_D2s_v3",
                        Map.of("Region", "eastus", "productFamily", "Compute"));

        assertEquals(1, docs.size());
        // The id the Azure mapper builds from service, region, SKU name, SKU id and the OnDemand
        // term, with the non-spot price of 0.096.
        assertEquals("azure-virtual-machines-eastus-standard_d2s_v3-dzh318z0bqps-00tg-ondemand", docs.get(0).get_id());
        assertEquals(0.096, docs.get(0).getPricing().get(0).getPricePerUnit());
        // The recorded query must name both the service and the SKU id.
        assertTrue(priceFilters.contains("$filter=serviceName eq 'Virtual Machines' and skuId eq 'DZH318Z0BQPS/00TG'"));
    }
}
