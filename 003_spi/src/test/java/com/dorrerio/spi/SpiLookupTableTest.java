/*
 * Checks that the adapters' reflection lookups build the expected AWS and GCP client facets and
 * data services, and that Azure gets no cost data service. Setup starts an in-memory MongoDB, puts
 * its connection string in the DBManagerFactory URI property and finds a local port that is closed
 * again before any test runs. Each test builds a data source aimed at that port, asks
 * CloudClientAdapter and DataServiceAdapter for their objects and checks their classes.
 */
package com.dorrerio.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsCloudCostManagemetConfiguration;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.aws.model.AwsKey;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.aws.client.impl.AwsCostCloudClientImpl;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.aws.service.AwsCostDataService;
import com.dorrerio.spi.aws.service.AwsCostSavingService;
import com.dorrerio.spi.aws.service.AwsMetricDataService;
import com.dorrerio.spi.gcp.client.impl.GcpCostCloudClientImpl;
import com.dorrerio.spi.gcp.client.impl.GcpCostSavingCloudClientImpl;
import com.dorrerio.spi.gcp.service.GcpCostDataService;
import com.dorrerio.spi.gcp.service.GcpCostSavingService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reflection lookups of the SPI table find the 003 classes: cost and cost-saving facets of a
 * cloud client, cost and cost-saving services of a data source, and the committed-use clients
 * reached through the cost-saving client. Every construction checks the connection on its way;
 * here the clouds' endpoints are a closed port of this machine, so each check fails at once and
 * the lookups still find their classes.
 */
class SpiLookupTableTest {

    /**
     * Shared by both tests; the URI property must name it before any lookup opens the database.
     */
    private static MongoServer mongo;
    private static String closedPort;

    @BeforeAll
    static void startMongo() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, mongo.bindAndGetConnectionString());
        // Port 0 lets the system pick a free port; the socket closes when the try block ends,
        // leaving that port with no listener, so calls to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = "http://127.0.0.1:" + closed.getLocalPort();
        }
    }

    @AfterAll
    static void stopMongo() {
        // Clears the URI property so it does not outlive this class's server.
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        mongo.shutdownNow();
    }

    /**
     * Wraps a data source the way DataServiceAdapter takes it, with NOOP as the operation type.
     */
    private static CloudDataSource<DataSource> cds(DataSource ds) {
        CloudDataSource<DataSource> cds = new CloudDataSource<>();
        cds.setDataSourceType(ds.getDataSourceType());
        cds.setDataSource(ds);
        cds.setOperationType(OperationType.NOOP);
        return cds;
    }

    @Test
    void awsFacetsAndServicesAreThe003Classes() {
        AwsKey key = new AwsKey();
        key.setAccessKey("AKIAEXAMPLE");
        key.setSecretKey("any-secret");
        AwsDataSource aws = new AwsDataSource();
        aws.setName("aws-table");
        aws.setSelectAuthMechanismOpt("access_key");
        aws.setAwsKey(key);
        aws.setRegions(new ArrayList<>(List.of("us-east-1")));
        // The endpoint override sends the AWS clients' calls to the closed port.
        aws.setEndpoint(closedPort);
        AwsCloudCostManagemetConfiguration cost = new AwsCloudCostManagemetConfiguration();
        cost.setExportAWSS3BucketName("exports");
        aws.setAwsCloudCostManagemetConfiguration(cost);

        CloudClient client = CloudClientAdapter.getCloudClient(aws);
        assertInstanceOf(AwsCostCloudClientImpl.class, client.getCostCloudClient());
        CostSavingCloudClient costSaving = client.getCostSavingCloudClient();
        assertInstanceOf(AwsCostSavingCloudClientImpl.class, costSaving);
        // The same cost-saving object must also implement both committed-use client interfaces,
        // since those clients are reached through it.
        assertInstanceOf(CommittedUsePlanCloudClient.class, costSaving);
        assertInstanceOf(CommittedUseReportCloudClient.class, costSaving);

        CloudDataSource<DataSource> cds = cds(aws);
        assertInstanceOf(AwsCostDataService.class, DataServiceAdapter.getCostDataService(cds));
        assertInstanceOf(AwsCostSavingService.class, DataServiceAdapter.getCostSavingService(cds));
        // getAllService must give exactly the metric, cost and cost-saving services, in this
        // order.
        assertEquals(List.of(AwsMetricDataService.class, AwsCostDataService.class, AwsCostSavingService.class),
                DataServiceAdapter.getAllService(cds).stream().map(Object::getClass).collect(Collectors.toList()));
        // Two lookups for one data source must return the very same cost-saving service object.
        assertSame(DataServiceAdapter.getCostSavingService(cds), DataServiceAdapter.getCostSavingService(cds));
    }

    @Test
    void gcpFacetsAndServicesAreThe003ClassesAndAzureHasNoCostDataService() {
        GcpDataSource gcp = new GcpDataSource();
        gcp.setName("gcp-table");
        gcp.setProjectId("p1");
        gcp.setPrivateKey("no key: its clients cannot leave the machine");
        // With the token URI on the closed port, any token request the GCP clients make fails at
        // once.
        gcp.setTokenUri(closedPort + "/token");
        CloudClient client = CloudClientAdapter.getCloudClient(gcp);
        assertInstanceOf(GcpCostCloudClientImpl.class, client.getCostCloudClient());
        assertInstanceOf(GcpCostSavingCloudClientImpl.class, client.getCostSavingCloudClient());
        assertInstanceOf(GcpCostDataService.class, DataServiceAdapter.getCostDataService(cds(gcp)));
        assertInstanceOf(GcpCostSavingService.class, DataServiceAdapter.getCostSavingService(cds(gcp)));

        AzureDataSource azure = new AzureDataSource();
        azure.setName("azure-table");
        // For an Azure data source the cost data lookup returns null instead of a service.
        assertNull(DataServiceAdapter.getCostDataService(cds(azure)));
    }
}
