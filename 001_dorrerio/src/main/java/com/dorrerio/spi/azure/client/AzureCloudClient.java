/*
 * Holds an Azure service principal's settings and lazily caches the SDK objects built from them:
 * client-secret credentials keyed by a region label, and resource managers keyed by subscription
 * id. The per-service getters all go through getAzureClient, which builds a subscription-scoped
 * manager from the "global" credential on first use and reuses it afterwards. authentication is
 * the lifecycle entry point: create and update flush both caches before validating, delete only
 * flushes them, and NOOP validates while keeping what is cached. Validation requests a
 * management-scope token and turns the outcome into a ConnectionStatus with code 201, 401 or 500.
 */
package com.dorrerio.spi.azure.client;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.Disks;
import com.azure.resourcemanager.compute.models.Snapshots;
import com.azure.resourcemanager.compute.models.VirtualMachines;
import com.azure.resourcemanager.containerservice.models.KubernetesClusters;
import com.azure.resourcemanager.network.models.PublicIpAddresses;
import com.azure.resourcemanager.storage.models.StorageAccounts;
import com.dorrerio.DataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AzureCloudClient {

    private static Logger logger = LogManager.getLogger(AzureCloudClient.class);

    /**
     * Supplies tenant, client id, secret and name, and is set once in the constructor.
     */
    private AzureDataSource azureDataSource;

    /**
     * Package-visible and returned as-is by getClientSecretCredentialMap, so callers share this
     * cache and can change it.
     */
    Map<String, ClientSecretCredential> clientSecretCredentialMap = new ConcurrentHashMap<String, ClientSecretCredential>();

    /**
     * One resource manager per subscription, built from the "global" credential.
     */
    private Map<String, AzureResourceManager> azureResourceManagerMap = new ConcurrentHashMap<>();

    protected AzureCloudClient(AzureDataSource azureDataSource) {

        this.azureDataSource = azureDataSource;

    }

    public AzureDataSource getAzureDataSource()  {
        return azureDataSource;
    }


    /**
     * The "global" entry is the one used for resource managers and for token validation.
     */
    public ClientSecretCredential getClientSecretCredential(){
        return getClientSecretCredential("global");
    }

    /**
     * computeIfAbsent builds at most one credential per label even under concurrent calls. The
     * label plays no part in building it, so every entry carries the same tenant, client id and
     * secret.
     */
    public ClientSecretCredential getClientSecretCredential(String region){
        return clientSecretCredentialMap.computeIfAbsent(region, k->createClientSecretCredential(region));
    }
    public Map<String,ClientSecretCredential> getClientSecretCredentialMap(){
        return clientSecretCredentialMap;
    }

    /**
     * The tenant-wide entry point, e.g. for listing the subscriptions the credential can see.
     */
    public AzureResourceManager.Authenticated getAzureResourceManager() {
        // Not cached: each call builds a new authenticated entry point from the current global
        // credential, with no subscription set in the profile.
        return AzureResourceManager.authenticate(getClientSecretCredential(),
                new AzureProfile(azureDataSource.getTenantId(), null, AzureEnvironment.AZURE));
    }

    public AzureResourceManager getAzureClient(String subscriptionId) {
        // Built once per subscription id; after the caches are cleared, the next call rebuilds it
        // from whatever credential is then in the global entry.
        return azureResourceManagerMap.computeIfAbsent(subscriptionId, id -> getAzureResourceManager().withSubscription(id));
    }

    public VirtualMachines getVirtualMachinesClient(String subscriptionId) {
        return getAzureClient(subscriptionId).virtualMachines();
    }

    public Disks getDisksClient(String subscriptionId) {
        return getAzureClient(subscriptionId).disks();
    }

    public Snapshots getSnapshotsClient(String subscriptionId) {
        return getAzureClient(subscriptionId).snapshots();
    }

    public PublicIpAddresses getPublicIPAddressesClient(String subscriptionId) {
        return getAzureClient(subscriptionId).publicIpAddresses();
    }

    public StorageAccounts getStorageAccountsClient(String subscriptionId) {
        return getAzureClient(subscriptionId).storageAccounts();
    }

    public KubernetesClusters getKubernetesClustersClient(String subscriptionId) {
        return getAzureClient(subscriptionId).kubernetesClusters();
    }

    /**
     * The region argument is not read, so the credential depends only on the data source settings.
     */
    private ClientSecretCredential createClientSecretCredential(String region){
      return new ClientSecretCredentialBuilder()
          .tenantId(azureDataSource.getTenantId())
          .clientId(azureDataSource.getClientId())
          .clientSecret(azureDataSource.getClientSecret())
          .build();
    }




    /**
     * Returns a fresh response on each call. The dataSource argument is not read, and a null
     * operationType fails at the switch with a NullPointerException.
     */
    public DataSourceOpResponse authentication(DataSource dataSource, OperationType operationType) {

        DataSourceOpResponse response = new DataSourceOpResponse();

        switch(operationType){
            case CREATE :
            case UPDATE :
                // Clearing first makes the credential and managers get rebuilt from the current
                // data source settings instead of being served from cache.
                clearAllCloudWatchClient();
                return createMissingCloudWatchClient(operationType);
            case DELETE :
                clearAllCloudWatchClient();
                ConnectionStatus connectionStatus=createCloudClientDeletedStatus();
                response.setConnectionStatus(connectionStatus);
                return response;
            case NOOP :
                // Keeps cached objects, so validation reuses the existing global credential if
                // there is one.
                return createMissingCloudWatchClient(operationType);
            // Any other operation type returns 400 without touching the caches.
            default:
                connectionStatus= createNotValidOpTypeStatus();
                response.setConnectionStatus(connectionStatus);
                return response;
        }

    }

    private void clearAllCloudWatchClient(){
        clientSecretCredentialMap.clear();
        azureResourceManagerMap.clear();
    }
    /**
     * Builds or reuses the global credential and checks it by fetching a token; the response
     * carries a status on every path.
     */
    private DataSourceOpResponse createMissingCloudWatchClient(OperationType operationType){
        DataSourceOpResponse response = new DataSourceOpResponse();
        ConnectionStatus connectionStatus=new ConnectionStatus();

        try {
          ClientSecretCredential credential = getClientSecretCredential();

          TokenRequestContext tokenRequestContext = new TokenRequestContext()
              .addScopes("https://management.azure.com/.default");

          // block waits for the asynchronous token request, so the call is synchronous and an
          // authentication error arrives as an exception in the catch below.
          AccessToken token = credential.getToken(tokenRequestContext).block();
          if (token != null) {
            logger.info("SDK Authentication Successful. Access token expires at: " + token.getExpiresAt());
            connectionStatus = createAuthenticatedStatus(token.getToken(), operationType);
           } else {
            logger.error("Token was null, possible credential issue.");
            // The two-argument remove drops the entry only if it still maps to this credential, so
            // the next call builds a new one.
            clientSecretCredentialMap.remove("global", credential);
            connectionStatus = createUnauthorizedUnknownReasonStatus();
           }
        } catch (Exception ex) {
            logger.error("Exception while authenticating using SDK credentials.", ex);
           // An exception leaves the cached credential in place and fills the status created at
           // the start with code 500 and the exception message.
           handleException(ex, connectionStatus);
        }

        response.setConnectionStatus(connectionStatus);
        return response;
    }


    private void handleException(Exception e, ConnectionStatus connectionStatus) {
        connectionStatus.setDetailedMsg(e.getMessage());
        connectionStatus.setCode(500);
        connectionStatus.setHttpCode(500);
        connectionStatus.setMsg(e.getMessage());
    }


    private ConnectionStatus createUnauthorizedUnknownReasonStatus() {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        connectionStatus.setDetailedMsg("Unauthorized access due to unknown reasons.");
        connectionStatus.setCode(401); // Unauthorized
        connectionStatus.setMsg("Unauthorized access to Azure resources.");
        connectionStatus.setHttpCode(401);
        return connectionStatus;
    }



    /**
     * Only UPDATE gets the updated wording, while CREATE and NOOP share the established wording;
     * all of them set code and HTTP code 201. The token argument is not used.
     */
    private ConnectionStatus createAuthenticatedStatus(String token,OperationType operationType){

        ConnectionStatus connectionStatus=new ConnectionStatus();

        if(OperationType.UPDATE == operationType)
        {
            connectionStatus.setDetailedMsg("Connection with Azure using the provided name { "+azureDataSource.getName()+" } Authenticated with the Updated Cridentials.");
            connectionStatus.setMsg("Azure connection Updated.");
        }
        else
        {
            connectionStatus.setDetailedMsg("Connection with Azure using the provided name { "+azureDataSource.getName()+" } Authenticated.");
            connectionStatus.setMsg("Azure connection established.");
        }
        connectionStatus.setCode(201);
        connectionStatus.setHttpCode(201);

        return connectionStatus;

    }

    private ConnectionStatus createNotValidOpTypeStatus(){

        ConnectionStatus connectionStatus=new ConnectionStatus();
        logger.info("inside the createNotValidOpTypeStatus method");

        connectionStatus.setDetailedMsg("Not a valid Operation, please do CREATE/UPDATE/DELETE.");

        connectionStatus.setCode(400);
        connectionStatus.setMsg("Not a valid Operation.");
        connectionStatus.setHttpCode(400);

        return connectionStatus;
    }

    /**
     * Reports 200 because DELETE only empties the caches and makes no remote call.
     */
    private ConnectionStatus createCloudClientDeletedStatus(){

        ConnectionStatus connectionStatus=new ConnectionStatus();

        connectionStatus.setDetailedMsg("Connection with Azure is closed.");

        connectionStatus.setCode(200);
        connectionStatus.setMsg("Azure connection Closed.");
        connectionStatus.setHttpCode(200);

        return connectionStatus;
    }
    
}
