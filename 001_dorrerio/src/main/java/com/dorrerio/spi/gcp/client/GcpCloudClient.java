package com.dorrerio.spi.gcp.client;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.ClientSettings;
import com.google.api.services.cloudbilling.Cloudbilling;
import com.google.api.services.cloudbilling.model.ListSkusResponse;
import com.google.api.services.cloudbilling.model.Sku;
import com.google.api.services.sqladmin.SQLAdmin;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.compute.v1.AddressesClient;
import com.google.cloud.compute.v1.AddressesSettings;
import com.google.cloud.compute.v1.BackendServicesClient;
import com.google.cloud.compute.v1.BackendServicesSettings;
import com.google.cloud.compute.v1.DisksClient;
import com.google.cloud.compute.v1.DisksSettings;
import com.google.cloud.compute.v1.InstanceGroupManagersClient;
import com.google.cloud.compute.v1.InstanceGroupManagersSettings;
import com.google.cloud.compute.v1.InstancesClient;
import com.google.cloud.compute.v1.InstancesSettings;
import com.google.cloud.compute.v1.MachineTypesClient;
import com.google.cloud.compute.v1.MachineTypesSettings;
import com.google.cloud.compute.v1.Project;
import com.google.cloud.compute.v1.ProjectsClient;
import com.google.cloud.compute.v1.ProjectsSettings;
import com.google.cloud.compute.v1.RegionsClient;
import com.google.cloud.compute.v1.RegionsSettings;
import com.google.cloud.compute.v1.SnapshotsClient;
import com.google.cloud.compute.v1.SnapshotsSettings;
import com.google.cloud.compute.v1.ZonesClient;
import com.google.cloud.compute.v1.ZonesSettings;
import com.google.cloud.container.v1.ClusterManagerClient;
import com.google.cloud.container.v1.ClusterManagerSettings;
import com.google.cloud.functions.v2.FunctionServiceClient;
import com.google.cloud.functions.v2.FunctionServiceSettings;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.cloud.monitoring.v3.MetricServiceSettings;
import com.google.cloud.redis.v1.CloudRedisClient;
import com.google.cloud.redis.v1.CloudRedisSettings;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the GCP clients of one project from the service-account fields of gcpDataSource. The
 * metric client is built once and kept; every other getter returns a new client, which the
 * caller closes.
 */
public abstract class GcpCloudClient {

    private static Logger logger = LogManager.getLogger(GcpCloudClient.class);
    private static final String SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    private GcpDataSource gcpDataSource;
    private volatile GoogleCredentials credentials;
    private volatile MetricServiceClient metricClient;

    protected GcpCloudClient(GcpDataSource gcpDataSource) {
        this.gcpDataSource = gcpDataSource;
    }

    public GcpDataSource getGcpDataSource() {
        return gcpDataSource;
    }

    /**
     * The service-account credentials of the data source, asking tokens at its tokenUri when set.
     */
    public GoogleCredentials getCredentials() throws IOException {
        if (credentials == null) {
            synchronized (this) {
                if (credentials == null) {
                    ServiceAccountCredentials.Builder builder = ServiceAccountCredentials.newBuilder()
                            .setClientId(gcpDataSource.getClientId())
                            .setClientEmail(gcpDataSource.getClientEmail())
                            .setPrivateKey(ServiceAccountCredentials.privateKeyFromPkcs8(gcpDataSource.getPrivateKey()))
                            .setProjectId(gcpDataSource.getProjectId())
                            .setScopes(List.of(SCOPE));
                    if (gcpDataSource.getTokenUri() != null && !gcpDataSource.getTokenUri().isEmpty()) {
                        builder.setTokenServerUri(URI.create(gcpDataSource.getTokenUri()));
                    }
                    credentials = builder.build();
                }
            }
        }
        return credentials;
    }

    private <S extends ClientSettings<S>, B extends ClientSettings.Builder<S, B>> S settings(B builder) throws IOException {
        return builder.setCredentialsProvider(FixedCredentialsProvider.create(getCredentials())).build();
    }

    public MetricServiceClient getMetricClient() throws IOException {
        if (metricClient == null) {
            synchronized (this) {
                if (metricClient == null) {
                    metricClient = MetricServiceClient.create(settings(MetricServiceSettings.newBuilder()));
                }
            }
        }
        return metricClient;
    }

    /**
     * The project of the data source; its name is "projects/" followed by the project id.
     */
    public Project getProjectDetails() throws IOException {
        try (ProjectsClient projectsClient = ProjectsClient.create(settings(ProjectsSettings.newBuilder()))) {
            Project project = projectsClient.get(gcpDataSource.getProjectId());
            return project.toBuilder().setName("projects/" + project.getName()).build();
        }
    }

    public BigQuery getBigQueryClient() throws IOException {
        return getBigQueryClient(gcpDataSource.getProjectId());
    }

    public BigQuery getBigQueryClient(String projectId) throws IOException {
        return BigQueryOptions.newBuilder().setProjectId(projectId).setCredentials(getCredentials()).build().getService();
    }

    public Storage getStorageClient(String projectId) throws IOException {
        return StorageOptions.newBuilder().setProjectId(projectId).setCredentials(getCredentials()).build().getService();
    }

    public SQLAdmin getSqlAdminClient(String projectId) throws IOException, GeneralSecurityException {
        return new SQLAdmin.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(),
                new HttpCredentialsAdapter(getCredentials())).setApplicationName(projectId).build();
    }

    public CloudRedisClient getRedisClient(String projectId) throws IOException {
        return CloudRedisClient.create(settings(CloudRedisSettings.newBuilder()));
    }

    public FunctionServiceClient getFunctionServiceClient(String projectId) throws IOException {
        return FunctionServiceClient.create(settings(FunctionServiceSettings.newBuilder()));
    }

    public BackendServicesClient getBackendServicesClient(String projectId) throws IOException {
        return BackendServicesClient.create(settings(BackendServicesSettings.newBuilder()));
    }

    public ClusterManagerClient getClusterManagerClient(String projectId) throws IOException {
        return ClusterManagerClient.create(settings(ClusterManagerSettings.newBuilder()));
    }

    public InstancesClient getComputeInstancesClient(String projectId) throws IOException {
        return InstancesClient.create(settings(InstancesSettings.newBuilder()));
    }

    public DisksClient getComputeDisksClient(String projectId) throws IOException {
        return DisksClient.create(settings(DisksSettings.newBuilder()));
    }

    public SnapshotsClient getComputeSnapshotsClient(String projectId) throws IOException {
        return SnapshotsClient.create(settings(SnapshotsSettings.newBuilder()));
    }

    public AddressesClient getComputeAddressesClient(String projectId) throws IOException {
        return AddressesClient.create(settings(AddressesSettings.newBuilder()));
    }

    public RegionsClient getComputeRegionsClient(String projectId) throws IOException {
        return RegionsClient.create(settings(RegionsSettings.newBuilder()));
    }

    public ZonesClient getComputeZonesClient(String projectId) throws IOException {
        return ZonesClient.create(settings(ZonesSettings.newBuilder()));
    }

    public MachineTypesClient getComputeMachineTypesClient(String projectId) throws IOException {
        return MachineTypesClient.create(settings(MachineTypesSettings.newBuilder()));
    }

    public InstanceGroupManagersClient getComputeInstanceGroupManagersClient(String projectId) throws IOException {
        return InstanceGroupManagersClient.create(settings(InstanceGroupManagersSettings.newBuilder()));
    }

    /**
     * Every SKU of the given billing service, page by page; with a region, only the SKUs offered
     * there.
     */
    public List<Sku> fetchAllComputeEngineSkus(String serviceId, String region) throws IOException, GeneralSecurityException {
        Cloudbilling cloudbilling = new Cloudbilling.Builder(GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(), new HttpCredentialsAdapter(getCredentials()))
                .setApplicationName(gcpDataSource.getProjectId()).build();
        List<Sku> skus = new ArrayList<>();
        String pageToken = null;
        do {
            ListSkusResponse response = cloudbilling.services().skus().list("services/" + serviceId)
                    .setPageToken(pageToken).execute();
            if (response.getSkus() != null) {
                for (Sku sku : response.getSkus()) {
                    if (region == null || (sku.getServiceRegions() != null && sku.getServiceRegions().contains(region))) {
                        skus.add(sku);
                    }
                }
            }
            pageToken = response.getNextPageToken();
        } while (pageToken != null && !pageToken.isEmpty());
        return skus;
    }

    /**
     * The given data source replaces the current one and must be a GcpDataSource. CREATE and
     * UPDATE drop the credentials and the metric client so they are rebuilt, then ask a token;
     * NOOP asks a token with what is kept; DELETE drops them and reports 200; any other type
     * reports 400.
     */
    public DataSourceOpResponse authentication(DataSource dataSource, OperationType operationType) {
        gcpDataSource = (GcpDataSource) dataSource;
        DataSourceOpResponse response = new DataSourceOpResponse();
        switch (operationType) {
            case CREATE, UPDATE -> {
                clearClients();
                response.setConnectionStatus(checkConnection(operationType));
            }
            case DELETE -> {
                clearClients();
                response.setConnectionStatus(status(200, "GCP connection Closed.", "Connection with GCP is closed."));
            }
            case NOOP -> response.setConnectionStatus(checkConnection(operationType));
            default -> response.setConnectionStatus(status(400, "Not a valid Operation.",
                    "Not a valid Operation, please do CREATE/UPDATE/DELETE."));
        }
        return response;
    }

    private synchronized void clearClients() {
        if (metricClient != null) {
            metricClient.close();
        }
        metricClient = null;
        credentials = null;
    }

    private ConnectionStatus checkConnection(OperationType operationType) {
        try {
            AccessToken token = getCredentials().refreshAccessToken();
            if (token == null || token.getTokenValue() == null) {
                return status(401, "Unauthorized access to GCP resources.", "Unauthorized access due to unknown reasons.");
            }
            String name = "Connection with GCP using the provided name { " + gcpDataSource.getName() + " } Authenticated";
            return operationType == OperationType.UPDATE
                    ? status(201, "GCP connection Updated.", name + " with the Updated Cridentials.")
                    : status(201, "GCP connection established.", name + ".");
        } catch (Exception e) {
            logger.error("Error in making the GCP connection: {}", e.getMessage(), e);
            credentials = null;
            return status(500, e.getMessage(), e.getMessage());
        }
    }

    private ConnectionStatus status(int code, String msg, String detailedMsg) {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        connectionStatus.setCode(code);
        connectionStatus.setHttpCode(code);
        connectionStatus.setMsg(msg);
        connectionStatus.setDetailedMsg(detailedMsg);
        return connectionStatus;
    }
}
