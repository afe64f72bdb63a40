package com.dorrerio.spi.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.adapter.CloudClientImplAdapter;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.spi.gcp.adapter.GcpAdapter;
import com.dorrerio.spi.gcp.client.impl.GcpCloudClientImpl;
import com.dorrerio.spi.gcp.client.impl.GcpMetricCloudClientImpl;
import com.dorrerio.spi.gcp.service.GcpMetricDataService;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.MonitoredResource;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.cloud.monitoring.v3.MetricServiceSettings;
import com.google.monitoring.v3.ListTimeSeriesRequest;
import com.google.monitoring.v3.ListTimeSeriesResponse;
import com.google.monitoring.v3.Point;
import com.google.monitoring.v3.TimeInterval;
import com.google.monitoring.v3.TimeSeries;
import com.google.monitoring.v3.TypedValue;
import com.google.protobuf.Timestamp;
import com.sun.net.httpserver.HttpServer;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GCP jobs through the adapters, with the OAuth token endpoint (the data source's tokenUri) and
 * Cloud Monitoring served on this machine.
 */
class GcpMetricJobsTest {

    private static HttpServer tokenServer;
    private static final AtomicInteger tokenRequests = new AtomicInteger();
    private static volatile int tokenStatus = 200;
    private static String privateKey;

    @BeforeAll
    static void startTokenServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        privateKey = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenServer.createContext("/token", exchange -> {
            tokenRequests.incrementAndGet();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (tokenStatus == 200 && body.contains("assertion=")
                    ? "{\"access_token\":\"local-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"
                    : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(tokenStatus, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        tokenServer.start();
    }

    @AfterAll
    static void stopTokenServer() {
        tokenServer.stop(0);
    }

    private static GcpDataSource dataSource(String name) {
        GcpDataSource gcp = new GcpDataSource();
        gcp.setName(name);
        gcp.setProjectId("p1");
        gcp.setClientEmail("reader@p1.iam.gserviceaccount.com");
        gcp.setClientId("1234");
        gcp.setPrivateKey(privateKey);
        gcp.setTokenUri("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/token");
        return gcp;
    }

    private static CloudDataSource<DataSource> cds(DataSource ds, OperationType op) {
        CloudDataSource<DataSource> cds = new CloudDataSource<>();
        cds.setDataSourceType(ds.getDataSourceType());
        cds.setDataSource(ds);
        cds.setOperationType(op);
        return cds;
    }

    @Test
    void testConnectionAsksATokenPerCheckAndReportsEachOperation() {
        CloudDataSource<DataSource> cds = cds(dataSource("gcp-auth"), OperationType.NOOP);
        int before = tokenRequests.get();
        MetricDataService service = DataServiceAdapter.getMetricDataService(cds);
        assertInstanceOf(GcpMetricDataService.class, service);
        assertEquals(before + 1, tokenRequests.get(), "building the service checks the connection once");
        assertNull(service.authentication(cds, OperationType.NOOP));

        cds.setOperationType(OperationType.CREATE);
        ConnectionStatus created = service.authentication(cds, OperationType.CREATE).getConnectionStatus();
        assertEquals(201, created.getHttpCode());
        assertEquals("GCP connection established.", created.getMsg());
        cds.setOperationType(OperationType.UPDATE);
        assertEquals("GCP connection Updated.", service.authentication(cds, OperationType.UPDATE).getConnectionStatus().getMsg());
        cds.setOperationType(OperationType.DELETE);
        assertEquals(200, service.authentication(cds, OperationType.DELETE).getConnectionStatus().getHttpCode());

        tokenStatus = 400;
        try {
            cds.setOperationType(OperationType.CREATE);
            ConnectionStatus refused = service.authentication(cds, OperationType.CREATE).getConnectionStatus();
            assertEquals(500, refused.getHttpCode());
            assertTrue(refused.getMsg().contains("invalid_grant"), refused.getMsg());
        } finally {
            tokenStatus = 200;
        }
    }

    @Test
    void lookupsFindTheGcpClassesCacheThemByNameAndGiveNullForWhatNoClassImplements() {
        GcpDataSource gcp = dataSource("gcp-lookup");
        CloudClient client = CloudClientAdapter.getCloudClient(gcp);
        assertInstanceOf(GcpCloudClientImpl.class, client);
        assertSame(client, CloudClientAdapter.getCloudClient(dataSource("gcp-lookup")));
        assertInstanceOf(GcpMetricCloudClientImpl.class,
                CloudClientImplAdapter.getCloudClientImpl(client, MetricCloudClient.class, DataSourceType.GCP));
        // the cost-saving facets live in 003, which this module does not see
        assertNull(CloudClientImplAdapter.getCloudClientImpl(client, CostSavingCloudClient.class, DataSourceType.GCP));

        CloudDataSource<DataSource> cds = cds(gcp, OperationType.NOOP);
        MetricDataService first = DataServiceAdapter.getMetricDataService(cds);
        assertSame(first, DataServiceAdapter.getMetricDataService(cds(dataSource("gcp-lookup"), OperationType.NOOP)));
        assertNull(DataServiceAdapter.getCostDataService(cds));
        assertTrue(DataServiceAdapter.getAllService(cds).isEmpty(), "only AWS data sources list their services");
    }

    private static final MethodDescriptor<ListTimeSeriesRequest, ListTimeSeriesResponse> LIST_TIME_SERIES =
            MethodDescriptor.<ListTimeSeriesRequest, ListTimeSeriesResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName("google.monitoring.v3.MetricService/ListTimeSeries")
                    .setRequestMarshaller(ProtoUtils.marshaller(ListTimeSeriesRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(ListTimeSeriesResponse.getDefaultInstance()))
                    .build();

    /** A GCP cloud client whose metric client talks to an in-process Cloud Monitoring. */
    static class LocalMonitoringClient extends GcpCloudClientImpl {
        private final MetricServiceClient metricClient;

        LocalMonitoringClient(GcpDataSource ds, String serverName) throws IOException {
            super(ds);
            metricClient = MetricServiceClient.create(MetricServiceSettings.newBuilder()
                    .setCredentialsProvider(NoCredentialsProvider.create())
                    .setTransportChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(
                            InProcessChannelBuilder.forName(serverName).directExecutor().build())))
                    .build());
        }

        @Override
        public MetricServiceClient getMetricClient() {
            return metricClient;
        }
    }

    private static TimeSeries series(String instanceId, double value) {
        return TimeSeries.newBuilder()
                .setMetric(com.google.api.Metric.newBuilder().setType("compute.googleapis.com/instance/cpu/utilization"))
                .setResource(MonitoredResource.newBuilder().setType("gce_instance").putLabels("instance_id", instanceId))
                .addPoints(Point.newBuilder()
                        .setInterval(TimeInterval.newBuilder().setStartTime(Timestamp.newBuilder().setSeconds(1700000300)))
                        .setValue(TypedValue.newBuilder().setDoubleValue(value)))
                .build();
    }

    @Test
    void flatMetricDataQueriesTheProjectAndLabelsEachSeriesWithItsTagValues() throws Exception {
        AtomicReference<ListTimeSeriesRequest> seen = new AtomicReference<>();
        String serverName = "monitoring-" + System.nanoTime();
        Server server = InProcessServerBuilder.forName(serverName).directExecutor()
                .addService(ServerServiceDefinition.builder("google.monitoring.v3.MetricService")
                        .addMethod(LIST_TIME_SERIES, ServerCalls.asyncUnaryCall((request, observer) -> {
                            seen.set(request);
                            observer.onNext(ListTimeSeriesResponse.newBuilder()
                                    .addTimeSeries(series("111", 0.25)).addTimeSeries(series("222", 0.5)).build());
                            observer.onCompleted();
                        })).build())
                .build().start();
        try {
            LocalMonitoringClient client = new LocalMonitoringClient(dataSource("gcp-data"), serverName);
            GcpAdapter adapter = new GcpAdapter(new GcpMetricCloudClientImpl(client));
            List<List<SubjectTags>> tags = List.of(List.of(tag("instance_id", "111")), List.of(tag("instance_id", "222")));

            GetMetricDataResponseDTO response = adapter.getCloudMetricData("us-central1", 1700000000000L, 1700000600000L,
                    300, tags, List.of("compute"), "gcp-data", "compute.googleapis.com/instance/cpu/utilization");

            assertEquals("projects/p1", seen.get().getName());
            assertEquals("metric.type=\"compute.googleapis.com/instance/cpu/utilization\"", seen.get().getFilter());
            assertEquals(1700000000L, seen.get().getInterval().getStartTime().getSeconds());
            assertEquals(300, seen.get().getAggregation().getAlignmentPeriod().getSeconds());
            List<MetricDataResultDTO> results = response.getMetricDataResults();
            assertEquals(List.of("111", "222"), results.stream().map(MetricDataResultDTO::getLabel).toList());
            assertEquals(tags, results.get(1).getTags());
            assertEquals(List.of(0.5), results.get(1).getValues());
            assertEquals(1700000300L, results.get(1).getTimestamps().get(0).getEpochSecond());
        } finally {
            server.shutdownNow();
        }
    }

    private static SubjectTags tag(String key, String value) {
        SubjectTags tag = new SubjectTags();
        tag.setKey(key);
        tag.setValue(value);
        return tag;
    }
}
