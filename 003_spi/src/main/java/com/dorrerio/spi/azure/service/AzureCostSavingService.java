/*
 * Discovers Azure virtual machines, managed disks, snapshots, public IP addresses, blob containers
 * and AKS clusters across a set of subscriptions, turns each into a CloudResource keyed by
 * ResPropName labels, and answers Spot-related questions about discovered VMs. The constructor
 * sets up a cost-saving client, a pricing service and the subscription list. Each discover_ method
 * then creates one DiscoveryCall per subscription, fetches through retry, maps SDK objects with a
 * createCloudResourceFrom helper and merges the results through DiscoveryCallExecutor. The Spot
 * checks look up the live VM again using the subscription, resource group and name that
 * createCloudResourceFromVm stored. getSpotPricePerHour queries the Azure Retail Prices API
 * directly, and committed-use plans and reports are fetched for each subscription of the data
 * source passed in.
 */
package com.dorrerio.spi.azure.service;

import com.azure.resourcemanager.compute.models.CreationSourceType;
import com.azure.resourcemanager.compute.models.DataDisk;
import com.azure.resourcemanager.compute.models.Disk;
import com.azure.resourcemanager.compute.models.Snapshot;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.containerservice.models.KubernetesCluster;
import com.azure.resourcemanager.containerservice.models.KubernetesClusterAgentPool;
import com.azure.resourcemanager.containerservice.models.ScaleSetPriority;
import com.azure.resourcemanager.network.models.PublicIpAddress;
import com.azure.resourcemanager.resources.models.Subscription;
import com.azure.resourcemanager.storage.fluent.models.ListContainerItemInner;
import com.azure.resourcemanager.storage.models.PublicAccess;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.CloudResource.ResourceType;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.service.DiscoveryCall;
import com.dorrerio.spi.aws.service.DiscoveryCallExecutor;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.azure.client.impl.AzureCloudClientImpl;
import com.dorrerio.spi.azure.client.impl.AzureCostSavingCloudClientImpl;
import com.dorrerio.spi.azure.client.impl.AzurePricingClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.gcp.service.GcpCostSavingService;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.PricingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Azure-specific implementation of {@link CostSavingService} that discovers
 * cloud resources.
 *
 * <p>This service follows the abstraction from the SPI layer and uses
 * {@link AzureCloudClient} to interact with Azure SDKs.
 */
public class AzureCostSavingService implements CostSavingService, VMEvaluationService {
    private static final Logger log = LogManager.getLogger(AzureCostSavingService.class);
    /**
     * Client used by every discovery and live lookup. The constructor replaces it through
     * authentication, so it may be a different object from the client handed to pricingService.
     */
    private CostSavingCloudClient costSavingCloudClient;
    private AzurePricingServiceImpl pricingService;
    /**
     * Data source cast from the constructor argument. Its name is stamped on every resource as
     * DATASOURCENAME, and its configured subscription ids drive populateSubscriptionIds.
     */
    private AzureDataSource azureDataSource;
    private Map<String, Object> configCostSaving;
    /**
     * Subscriptions that every discover_ method and getDiskList iterate. If this list is empty,
     * each of those methods returns an empty result without making any call.
     */
    private List<String> azureSubscriptionIds =new ArrayList<String>();
    
    
  /**
   * Order matters here: azureDataSource must be set before populateSubscriptionIds reads it, and a
   * client must exist before the fallback subscription listing uses it. pricingService captures
   * the client built from AzureCloudClientImpl.
   */
  public AzureCostSavingService(CloudDataSource<DataSource> cds) {
      azureDataSource = (AzureDataSource)cds.getDataSource();
      AzureCloudClientImpl  azureClientImpl = new AzureCloudClientImpl(cds.getDataSource());
      costSavingCloudClient = new AzureCostSavingCloudClientImpl(azureClientImpl);
      this.pricingService = new AzurePricingServiceImpl(costSavingCloudClient);
      // With NOOP no authentication request is sent; the call only replaces costSavingCloudClient
      // with the client from CloudClientAdapter and returns null.
      authentication(cds,OperationType.NOOP);
      // Runs last because, when no ids are configured, it lists subscriptions through the client
      // installed just above.
      populateSubscriptionIds();
  }

  @Override
  public void setConfigCostSaving(Map<String, Object> configCostSaving) {
      this.configCostSaving = configCostSaving;
  }

  /**
   * Looks up a client for the wrapped data source through CloudClientAdapter. For any type other
   * than NOOP it calls getAuthentication with the operation type stored on the CloudDataSource;
   * the parameter only decides whether that call happens. The new client is adopted only when the
   * response carries HTTP 201; otherwise the previous client stays and the response is still
   * returned. NOOP adopts the client unconditionally and returns null.
   */
  public DataSourceOpResponse authentication(CloudDataSource<DataSource> configCostSaving,
          OperationType operationType) {
      CloudClient cloudClient = CloudClientAdapter.getCloudClient(configCostSaving.getDataSource());
  	CostSavingCloudClient costSavingCloudClient = cloudClient.getCostSavingCloudClient();
  	DataSourceOpResponse dataSourceOpResponse = null;
  	if(operationType != OperationType.NOOP) {
  		dataSourceOpResponse = costSavingCloudClient.getAuthentication(configCostSaving.getDataSource(), configCostSaving.getOperationType());
  		if(dataSourceOpResponse.getConnectionStatus()!=null && dataSourceOpResponse.getConnectionStatus().getHttpCode()==201) {
  			System.out.println("dataSourceOpResponse: ===="+dataSourceOpResponse);
  			this.costSavingCloudClient = costSavingCloudClient;
  		}
  	} else {
  		this.costSavingCloudClient = costSavingCloudClient;
  	}
  	return dataSourceOpResponse;
  }

	public DataSourceType getDataSourceType() {
		return DataSourceType.AZURE;
	}
	
	/**
	 * Configured ids are appended to the list. Only when none are configured does it clear the
	 * list and enumerate every subscription that the Azure resource manager client can list.
	 */
	public void populateSubscriptionIds() {
	    // Use the configured subscription IDs if present
	    if (!azureDataSource.getSubscriptionIds().isEmpty()) {
	    	azureSubscriptionIds.addAll(azureDataSource.getSubscriptionIds());
	    } else {
	        // Otherwise discover all subscriptions visible to the client
	        azureSubscriptionIds.clear();

	        // The cast requires the client's underlying cloud client to be an AzureCloudClient;
	        // any other type throws ClassCastException out of the constructor.
	        for (Subscription sub : ((AzureCloudClient) costSavingCloudClient.getCloudClient())
	                .getAzureResourceManager()
	                .subscriptions().list()) {
	        	azureSubscriptionIds.add(sub.subscriptionId());
	        }
	    }
	    System.out.println("Subscriptions------" + azureSubscriptionIds.toString());
	    System.out.println();
	}

    /**
     * Runs the operation and, on any exception, sleeps delayMillis and tries again, rethrowing
     * once maxRetries retries have also failed. Every caller here passes 3 and 1000, so a call
     * that keeps failing runs four times and waits three seconds in total before the last
     * exception escapes. An InterruptedException from the sleep escapes directly.
     */
    private <T> T retry(GcpCostSavingService.Retryable<T> operation, int maxRetries, long delayMillis) throws Exception {
        int attempts = 0;
        while (true) {
            try {
                return operation.run();
            } catch (Exception e) {
                // attempts counts retries already made, so with maxRetries 3 the fourth failure
                // finds attempts at 3 and rethrows that exception unchanged.
                if (attempts >= maxRetries) {
                    throw e; // Give up after maxRetries
                }
                // The message shows the upcoming retry against the limit, so the first failure
                // logs 1/3.
                log.warn("Operation failed, retrying... Attempt " + (attempts + 1) + "/" + maxRetries + ". Error: " + e.getMessage());
                Thread.sleep(delayMillis);
                attempts++;
            }
        }
    }
    /**
     * Each subscription's task fetches VMs through retry and maps each one with
     * createCloudResourceFromVm. A failure in one subscription, including one thrown while mapping
     * a single VM, is logged and yields an empty list for that subscription only, so other
     * subscriptions still contribute.
     */
    @Override
    public List<CloudResource> discover_instances() {
        List<CloudResource> discoveredInstances = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();

        for (String subscriptionId : azureSubscriptionIds) {
        	// A fresh map is built on each iteration so each call keeps its own subscription id;
        	// the retry lambda captures this same map.
        	Map<String, Object> discoveryParams = new HashMap<>();
        	discoveryParams.put("subscriptionId", subscriptionId);
            discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
                String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
                List<CloudResource> resources = new ArrayList<>();
                try {
                    Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeInstances(discoveryParams), 3, 1000);                    
                    // A result without the virtualmachines key yields no resources rather than an
                    // error.
                    List<VirtualMachine> vms = (List<VirtualMachine>) resultMap.getOrDefault(
                            "virtualmachines", Collections.emptyList());
                    for (VirtualMachine vm : vms) {
                        resources.add(createCloudResourceFromVm(vm, currentSubscriptionId));
                    }
                    return resources;
                } catch (Exception e) {
                    // The exception is passed as the extra last argument, so Log4j prints its
                    // stack trace. The task then returns an immutable empty list for this
                    // subscription.
                    log.error("Error discovering instances in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                    return Collections.emptyList();
                }
            }));
        }

        // If the executor itself throws, the error is logged and the method returns an empty list,
        // since nothing was added.
        try {
            discoveredInstances.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            log.error("Error executing instance discovery calls: {}", e.getMessage(), e);
        }
        return discoveredInstances;
    }

    /**
     * Same per-subscription pattern as discover_instances, applied to managed disks from
     * describeVolumes under the disks key; each disk becomes a VOLUME resource through
     * createCloudResourceFromDisk.
     */
    @Override
    public List<CloudResource> discover_volumes() {
        List<CloudResource> discoveredVolumes = new ArrayList<>();
        
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        for (String subscriptionId : azureSubscriptionIds) {
            Map<String, Object> discoveryParams = new HashMap<>();
            discoveryParams.put("subscriptionId", subscriptionId);
            discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
                String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
                List<CloudResource> resources = new ArrayList<>();
                try {
                    Map<String, Object> resultMap = retry(() -> 
                        costSavingCloudClient.describeVolumes(discoveryParams), 3, 1000);
                    
                    // The unchecked cast relies on the client storing a List of Disk under disks.
                    // Any other element type surfaces as a ClassCastException in the loop, which
                    // the catch below handles.
                    List<Disk> disks = (List<Disk>) resultMap.getOrDefault(
                            "disks", Collections.emptyList());
                    
                    for (Disk disk : disks) {
                        // An exception while mapping any one disk reaches the catch and drops
                        // every disk of that subscription, including those already mapped.
                        resources.add(createCloudResourceFromDisk(disk, currentSubscriptionId));
                    }
                    return resources;
                } catch (Exception e) {
                    log.error("Error discovering Azure Disks in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                    return Collections.emptyList();
                }
            }));
        }
        try {
            discoveredVolumes.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            log.error("Error executing Azure Disk discovery calls: {}", e.getMessage(), e);
        }
        return discoveredVolumes;
    }

    /**
     * Snapshot discovery through describeSnapshots, read under the snapshots key and mapped to
     * SNAPSHOT resources. Failures stay confined to their subscription, as in the other discover_
     * methods.
     */
    @Override
    public List<CloudResource> discover_snapshots() {
        List<CloudResource> discoveredSnapshots = new ArrayList<>();
        
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        for (String subscriptionId : azureSubscriptionIds) {
            Map<String, Object> discoveryParams = new HashMap<>();
            discoveryParams.put("subscriptionId", subscriptionId);
            discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
                String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
                List<CloudResource> resources = new ArrayList<>();
                try {
                    Map<String, Object> resultMap = retry(() -> 
                        costSavingCloudClient.describeSnapshots(discoveryParams), 3, 1000);
                    
                    List<Snapshot> snapshots = (List<Snapshot>) resultMap.getOrDefault(
                            "snapshots", Collections.emptyList());
                    
                    for (Snapshot snapshot : snapshots) {
                        resources.add(createCloudResourceFromSnapshot(snapshot, currentSubscriptionId));
                    }
                    return resources;
                } catch (Exception e) {
                    log.error("Error discovering Azure Snapshots in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                    return Collections.emptyList();
                }
            }));
        }
        try {
            discoveredSnapshots.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            log.error("Error executing Azure Snapshot discovery calls: {}", e.getMessage(), e);
        }
        return discoveredSnapshots;
    }

    /**
     * Public IP discovery; describeAddresses is called on the concrete
     * AzureCostSavingCloudClientImpl type.
     */
    @Override
    public List<CloudResource> discover_ip_addresses() {
        List<CloudResource> discoveredIpAddresses = new ArrayList<>();
        
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        for (String subscriptionId : azureSubscriptionIds) {
            Map<String, Object> discoveryParams = new HashMap<>();
            discoveryParams.put("subscriptionId", subscriptionId);
            discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
                String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
                List<CloudResource> resources = new ArrayList<>();
                try {
                	// The cast sits inside the retried lambda, so a client of another type fails
                	// all four attempts before the subscription yields an empty list.
                	Map<String, Object> resultMap = retry(() -> 
                    ((AzureCostSavingCloudClientImpl)costSavingCloudClient).describeAddresses(discoveryParams), 3, 1000);
                    
                    // Addresses are read under the publicips key, and each becomes an IPADDRESS
                    // resource.
                    List<PublicIpAddress> publicIps = (List<PublicIpAddress>) resultMap.getOrDefault(
                            "publicips", Collections.emptyList());
                    
                    for (PublicIpAddress ip : publicIps) {
                        resources.add(createCloudResourceFromPublicIpAddress(ip, currentSubscriptionId));
                    }
                    return resources;
                } catch (Exception e) {
                    log.error("Error discovering Azure Public IP Addresses in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                    return Collections.emptyList();
                }
            }));
        }
        try {
            discoveredIpAddresses.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            log.error("Error executing Azure Public IP Address discovery calls: {}", e.getMessage(), e);
        }
        return discoveredIpAddresses;
    }

    /**
     * Produces blob containers, not storage accounts: for each storage account in a subscription,
     * it lists that account's containers and adds one BUCKETS resource per container. Storage
     * accounts themselves produce no resource, so an account without containers adds nothing.
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<CloudResource> discover_buckets() {
        List<CloudResource> discoveredBuckets = new ArrayList<>();
        
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        for (String subscriptionId : azureSubscriptionIds) {
            Map<String, Object> discoveryParams = new HashMap<>();
            discoveryParams.put("subscriptionId", subscriptionId);
            discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
                String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
                List<CloudResource> resources = new ArrayList<>();
                try {
                	// describeStorageAccounts is reached through the concrete client type, as with
                	// addresses, and only the account list is retried.
                	Map<String, Object> resultMap = retry(() -> 
                    ((AzureCostSavingCloudClientImpl)costSavingCloudClient).describeStorageAccounts(discoveryParams), 3, 1000);
                    
                    List<StorageAccount> storageAccounts = (List<StorageAccount>) resultMap.getOrDefault(
                            "storageaccounts", Collections.emptyList());
                    
                    for (StorageAccount sa : storageAccounts) {
                    	// Container listing is not retried and shares the subscription's single
                    	// try. One failing account therefore drops the containers of every account
                    	// in that subscription, including those already collected.
                    	String resourceGroupName = sa.resourceGroupName();
                    	String storageAccountName = sa.name();
                    	// The SDK's paged listing is drained into a plain list through forEach
                    	// before conversion; the listing uses the account's resource group and
                    	// name.
                    	List<ListContainerItemInner> containers = new ArrayList<>();
                    	 ((AzureCloudClient) costSavingCloudClient.getCloudClient())
                         .getAzureClient(subscriptionId)
                         .storageBlobContainers()
                         .list(resourceGroupName, storageAccountName).forEach(containers :: add);
                    	 
                    	 List<CloudResource> crlist = new ArrayList<>();
                    	 crlist  = createCloudResourceFromContainers(containers, currentSubscriptionId);
                    	
                    	 crlist.forEach(resources::add);
                    }
                    return resources;
                } catch (Exception e) {
                    log.error("Error discovering Azure Storage Accounts in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                    return Collections.emptyList();
                }
            }));
        }
        try {
            discoveredBuckets.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            log.error("Error executing Azure Storage Account discovery calls: {}", e.getMessage(), e);
        }
        return discoveredBuckets;
    }
    /**
     * Maps a VM to an INSTANCE resource. Besides reading the VM object, it calls
     * describeInstanceTypes to fetch vCPU and memory for the VM size, so mapping each VM costs an
     * extra client call.
     */
    private CloudResource createCloudResourceFromVm(VirtualMachine vm, String subscriptionId) {
        CloudResource cr = new CloudResource();
        System.out.println("vm -------" +vm.toString());
        // Store the AzureDataSource for context if needed later
        cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
        System.out.println("Network---" +vm.getPrimaryNetworkInterface().toString());
        System.out.println("Network---" +vm.getPrimaryNetworkInterface());
        System.out.println("Network ids" + vm.networkInterfaceIds());
        System.out.println(vm.refreshInstanceView().innerModel().hyperVGeneration());
        // ===================== Core Identity & Metadata =====================
        cr.setResourceId(vm.id()); // Unique ID, e.g., /subscriptions/.../virtualMachines/myVm
        // INSDISKS holds only the OS disk id; data disks are stored separately under
        // AZURE_DATADISKS.
        cr.setProp(ResPropName.INSDISKS.label, vm.osDiskId());
        cr.setResourceType(ResourceType.INSTANCE);
        cr.setProp(ResPropName.NAMESPACE.label, "Microsoft.Compute/virtualMachines");
        cr.setProp(ResPropName.RESNAME.label, vm.name());
        cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);
        cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());

        // ===================== Resource Group, Region, State =====================
        cr.setProp(ResPropName.RESREGION.label, vm.regionName());
        // The same size string is stored under INSFALVOR, INSTYPE and, further down,
        // AZURE_VM_SIZE.
        cr.setProp(ResPropName.INSFALVOR.label, vm.size().toString());
        cr.setProp(ResPropName.INSTYPE.label, vm.size().toString());
        // timeCreated is turned into text and parsed back as an OffsetDateTime to get epoch
        // seconds; a creation instant one hour after the epoch is stored as 3600.
        cr.setProp(ResPropName.INSCREATEDAT.label, OffsetDateTime.parse(vm.timeCreated().toString()).toInstant().getEpochSecond());
        cr.setProp(ResPropName.INSSTATUS.label, vm.powerState().toString());
        cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
        
        // ===================== Azure-Specific Metadata =====================
        cr.setProp(ResPropName.RESTAGS.label, vm.tags()); // Stores the raw tags map
        cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);
        cr.setProp(ResPropName.AZURE_RESOURCE_GROUP.label, vm.resourceGroupName());
        cr.setProp(ResPropName.RESREGION.label, vm.regionName());
        // Zones are stored as the list's string form, so a VM in zone 1 gives [1]. A null or empty
        // zone list gives N/A.
        cr.setProp(ResPropName.ZONE.label, (vm.availabilityZones() != null && !vm.availabilityZones().isEmpty()) ? vm.availabilityZones().toString() : "N/A");
        cr.setProp(ResPropName.AZURE_VM_SIZE.label, vm.size().toString());
        
        // ===================== Storage Profile (Disks) =====================
        if (vm.storageProfile() != null && vm.storageProfile().osDisk() != null) {
            cr.setProp(ResPropName.OSDISKNAME.label, vm.storageProfile().osDisk().name());
            cr.setProp(ResPropName.OSDISKSIZE.label, vm.storageProfile().osDisk().diskSizeGB());
            cr.setProp(ResPropName.OSTYPE.label, vm.storageProfile().osDisk().osType() != null ? vm.storageProfile().osDisk().osType().toString() : "Unknown");
        }
        // Each data disk becomes name:sizeGB; a 128 GB disk named data1 gives data1:128GB. The
        // property is set whenever the profile has a non-null data disk list, even an empty one.
        if (vm.storageProfile() != null && vm.storageProfile().dataDisks() != null) {
            // Stores data disks as a simple string list
            cr.setProp(ResPropName.AZURE_DATADISKS.label,
                vm.storageProfile().dataDisks().stream()
                    .map(d -> String.format("%s:%dGB", d.name(), d.diskSizeGB()))
                    .collect(Collectors.toList())
            );
        }
        
        // ===================== Networking =====================
        if (vm.getPrimaryNetworkInterface() != null) {
            
        	
            // INSVPCNAME receives the primary private IP of the primary network interface.
            // INSPUBLICIP falls back to N/A when there is no primary public address, and neither
            // property is set when the VM has no primary interface.
            cr.setProp(ResPropName.INSVPCNAME.label, vm.getPrimaryNetworkInterface().primaryPrivateIP());
            cr.setProp(ResPropName.INSPUBLICIP.label, vm.getPrimaryPublicIPAddress()!=null?vm.getPrimaryPublicIPAddress().ipAddress():"N/A");
        }

        // ===================== Security & Auditing =====================
        cr.setProp(ResPropName.AZURE_PROVISIONING_STATE.label, vm.provisioningState());
        // License and security type default to N/A and Unknown when the VM does not report them.
        cr.setProp(ResPropName.AZURE_LICENSE_TYPE.label, vm.licenseType() != null ? vm.licenseType() : "N/A");
        cr.setProp(ResPropName.AZURE_SECURITY_TYPE.label, vm.securityType() != null ? vm.securityType().toString() : "Unknown");

        
        
        // ===================== Static Utilization Attributes =====================
        Map<String,Object> instanceTypeParam = new HashMap<String, Object>();
    	// The lookup key is the VM's region, subscription and size value, which is the same size
    	// that was stored above.
    	instanceTypeParam.put("region", vm.regionName());
    	instanceTypeParam.put("subscriptionId", subscriptionId);
    	instanceTypeParam.put("vmSizeName", vm.size().getValue());
    	List<InstanceType> apiTypes = costSavingCloudClient.describeInstanceTypes(instanceTypeParam);
    	// Only the first InstanceType is used. An empty result makes get(0) throw, and
    	// discover_instances catches that, dropping every VM of the subscription.
    	InstanceType insType = apiTypes.get(0);


        

        cr.setProp(ResPropName.VCPU.label, insType.getCpu());
        // Memory is stored as text followed by GiB, so this property is a String while VCPU keeps
        // the raw value.
        cr.setProp(ResPropName.VMEMORY.label, String.valueOf(insType.getMemory()) + " GiB");
        
        return cr;
    }
  /**
   * Maps a managed disk to a VOLUME resource. Throughput and IOPS fall back to 0 when the inner
   * model leaves them unset, and CREATEDAT is null when no creation time is known.
   */
  private CloudResource createCloudResourceFromDisk(Disk disk, String subscriptionId) {
      CloudResource cr = new CloudResource();
      System.out.println("disk-----"+disk.toString());
      cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
      cr.setResourceId(disk.id());
      cr.setResourceType(ResourceType.VOLUME);
      cr.setProp(ResPropName.RESNAME.label, disk.name());
      cr.setProp(ResPropName.NAMESPACE.label, "Microsoft.Compute/disks");
      cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);

      // Throughput and IOPS are read from the underlying inner model.
      cr.setProp(ResPropName.PROVISIONED_THROUGHPUT.label, disk.innerModel().diskMBpsReadWrite() != null ? disk.innerModel().diskMBpsReadWrite().intValue() : 0);
      cr.setProp(ResPropName.PROVISIONEDIOPS.label, disk.innerModel().diskIopsReadWrite() != null ? disk.innerModel().diskIopsReadWrite().intValue() : 0);
      cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
      cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());
      cr.setProp(ResPropName.RESREGION.label, disk.regionName());
      cr.setProp(ResPropName.OSTYPE.label, disk.osType());
      cr.setProp(ResPropName.VOLTYPE.label, disk.sku() != null ? disk.sku().toString() : "Unknown");

      // ===================== Size and State =====================
      cr.setProp(ResPropName.VOLSIZE.label, gbsToBytes(disk.sizeInGB()));
      // VOLSIZE, set just above, is in bytes through gbsToBytes, so a 128 GB disk gives
      // 137438953472. VOLSTATUS is the string form of the disk state.
      cr.setProp(ResPropName.VOLSTATUS.label, disk.innerModel().diskState().toString());
      cr.setProp(ResPropName.CREATEDAT.label, disk.innerModel().timeCreated() != null ? disk.innerModel().timeCreated().toInstant().getEpochSecond() : null);

      // ===================== Azure-Specific Attributes =====================
      cr.setProp(ResPropName.AZURE_DISK_PROVISIONING_STATE.label, disk.innerModel().provisioningState().toString());
      cr.setProp(ResPropName.AZURE_DISK_IS_ATTACHED.label, disk.isAttachedToVirtualMachine());

      return cr;
  }
  /**
   * Converts binary gigabytes to bytes in long arithmetic by multiplying by 1024 three times: 1
   * gives 1073741824, and 2 gives 2147483648, which is already past the int range.
   */
  private long gbsToBytes(long gb) {
      return gb * 1024 * 1024 * 1024;
}

  /**
   * Maps a snapshot to a SNAPSHOT resource. SNAPSIZE stays in gigabytes, unlike the byte-valued
   * VOLSIZE of disks.
   */
  private CloudResource createCloudResourceFromSnapshot(Snapshot snapshot, String subscriptionId) {
      CloudResource cr = new CloudResource();
      System.out.println("sanpshot---"+snapshot);
      cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
      cr.setResourceId(snapshot.id());
      cr.setResourceType(ResourceType.SNAPSHOT);
      cr.setProp(ResPropName.RESNAME.label, snapshot.name());
      // ===================== Original & Custom Attributes =====================
      cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());
      cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
      cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label,subscriptionId);
      cr.setProp(ResPropName.RESREGION.label, snapshot.regionName());
      cr.setProp(ResPropName.SNAPSIZE.label, snapshot.sizeInGB());
      cr.setProp(ResPropName.SNAPSTATE.label, snapshot.innerModel().provisioningState());
      cr.setProp(ResPropName.SNAPSKUTYPE.label, snapshot.skuType() != null ? snapshot.skuType().toString() : "None");
      // Only snapshots copied from a disk record a source, and others get None. The source id is
      // lowercased, and getDiskList also trims and lowercases disk ids, so the two can be compared
      // as plain strings.
      cr.setProp(ResPropName.SNAPSOURCEDISK.label, snapshot.source().type() == CreationSourceType.COPIED_FROM_DISK ? snapshot.source().sourceId().toLowerCase() : "None");
      cr.setProp(ResPropName.RESTAGS.label, snapshot.tags());
      // SNAPCREATEDAT and SNAPSTATUS are omitted rather than set to null when the inner model
      // lacks them; SNAPSTATE above holds the same provisioning state.
      if (snapshot.innerModel().timeCreated() != null) {
          cr.setProp(ResPropName.SNAPCREATEDAT.label, snapshot.innerModel().timeCreated().toInstant().getEpochSecond());
      }
      if (snapshot.innerModel().provisioningState() != null) {
           cr.setProp(ResPropName.SNAPSTATUS.label, snapshot.innerModel().provisioningState());
      }
      return cr;
  }

  /**
   * Maps a public IP to an IPADDRESS resource carrying its address, resource group, tags and
   * association state.
   */
  private CloudResource createCloudResourceFromPublicIpAddress(PublicIpAddress ip, String subscriptionId) {
      CloudResource cr = new CloudResource();
      cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
      cr.setResourceId(ip.id());
      cr.setResourceType(ResourceType.IPADDRESS);
      cr.setProp(ResPropName.RESNAME.label, ip.name());
      cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());
      cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
      cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);
      cr.setProp(ResPropName.AZURE_RESOURCE_GROUP.label, ip.resourceGroupName());
      cr.setProp(ResPropName.RESREGION.label, ip.regionName());
      cr.setProp(ResPropName.IPADDRESS.label, ip.ipAddress());
      // An address bound to neither a network interface nor a load balancer is idle.
      cr.setProp(ResPropName.IPADDRSTATE.label,
              ip.hasAssignedNetworkInterface() || ip.hasAssignedLoadBalancer() ? "associated" : "unassociated");
      cr.setProp(ResPropName.RESTAGS.label, ip.tags());
      return cr;
  }

  /**
   * One BUCKETS resource per blob container; a container is public when it allows anonymous
   * access to its blobs or to the container itself.
   */
  private List<CloudResource> createCloudResourceFromContainers(List<ListContainerItemInner> containers, String subscriptionId) {
      List<CloudResource> resources = new ArrayList<>();
      for (ListContainerItemInner container : containers) {
          CloudResource cr = new CloudResource();
          // Every container gets the data source and the subscription passed in; no resource group
          // or storage account property is set, and the resource id is the container's own id.
          cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
          cr.setResourceId(container.id());
          cr.setResourceType(ResourceType.BUCKETS);
          cr.setProp(ResPropName.RESNAME.label, container.name());
          cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());
          cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
          cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);
          cr.setProp(ResPropName.BKTISPUBLICACL.label,
                  container.publicAccess() != null && container.publicAccess() != PublicAccess.NONE ? "true" : "false");
          if (container.lastModifiedTime() != null) {
              // BKTLASTUPDATE is in epoch seconds and is omitted when the listing reports no
              // modification time.
              cr.setProp(ResPropName.BKTLASTUPDATE.label, container.lastModifiedTime().toInstant().getEpochSecond());
          }
          // Container metadata is stored under RESTAGS, the same key that other resource types use
          // for their tags.
          cr.setProp(ResPropName.RESTAGS.label, container.metadata());
          resources.add(cr);
      }
      return resources;
  }

  /**
   * Collects the trimmed, lowercased ids of every managed disk across all subscriptions, one
   * subscription at a time rather than through DiscoveryCallExecutor. If any subscription still
   * fails after its retries, the whole method returns an empty list and discards ids already
   * gathered.
   */
  public List<String> getDiskList() {
	    List<String> diskList = new ArrayList<>();
	    
	    for (String subscriptionId : azureSubscriptionIds) {
	        Map<String, Object> discoveryParams = new HashMap<>();
	        discoveryParams.put("subscriptionId", subscriptionId);
	        
	        try {
	            Map<String, Object> resultMap = retry(() -> 
	            costSavingCloudClient.describeVolumes(discoveryParams), 3, 1000);
	            
	            List<Disk> disks = (List<Disk>) resultMap.getOrDefault(
	                    "disks", Collections.emptyList());
	            
	            for (Disk disk : disks) {
	                diskList.add(disk.id().trim().toLowerCase());
	            }
	        } catch (Exception e) {
	            log.error("Error discovering populating Disks in subscription {}: {}", subscriptionId, e.getMessage(), e);
	            return Collections.emptyList();
	        }
	    }

	    return diskList;
	}

/**
 * AKS discovery through describeAksClusters under the aksClusters key. Each cluster becomes one
 * AKS_CLUSTER resource that summarizes its node pools, and failures are confined to their
 * subscription.
 */
@Override
public List<CloudResource> discover_aks_clusters() {
    List<CloudResource> discoveredClusters = new ArrayList<>();
    List<DiscoveryCall> discoveryCalls = new ArrayList<>();

    for (String subscriptionId : azureSubscriptionIds) {
        Map<String, Object> discoveryParams = new HashMap<>();
        discoveryParams.put("subscriptionId", subscriptionId);

        discoveryCalls.add(new DiscoveryCall(discoveryParams, dCall -> {
            String currentSubscriptionId = (String) dCall.getParam("subscriptionId");
            List<CloudResource> resources = new ArrayList<>();
            try {
                Map<String, Object> resultMap = retry(() ->
                        ((AzureCostSavingCloudClientImpl)costSavingCloudClient).describeAksClusters(discoveryParams),
                        3, 1000);

                List<KubernetesCluster> clusters = (List<KubernetesCluster>) resultMap.getOrDefault(
                        "aksClusters", Collections.emptyList());

                for (KubernetesCluster cluster : clusters) {
                    resources.add(createCloudResourceFromAks(cluster, currentSubscriptionId));
                }
                return resources;
            } catch (Exception e) {
                log.error("Error discovering AKS Clusters in subscription {}: {}", currentSubscriptionId, e.getMessage(), e);
                return Collections.emptyList();
            }
        }));
    }

    try {
        discoveredClusters.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
    } catch (Exception e) {
        log.error("Error executing AKS Cluster discovery calls: {}", e.getMessage(), e);
    }
    return discoveredClusters;
}

/**
 * Creates a CloudResource from an Azure Kubernetes Service (AKS) cluster,
 * including its node pool details and raw cluster tags.
 */
private CloudResource createCloudResourceFromAks(KubernetesCluster cluster, String subscriptionId) {
    CloudResource cr = new CloudResource();
    // Store the AzureDataSource for context
    cr.setCds(((AzureCloudClient) costSavingCloudClient.getCloudClient()).getAzureDataSource());
    // ===================== Core Identity & Metadata =====================
    cr.setResourceId(cluster.id());
    cr.setResourceType(ResourceType.AKS_CLUSTER);
    cr.setProp(ResPropName.RESNAME.label, cluster.name());
    cr.setProp(ResPropName.NAMESPACE.label, "Microsoft.ContainerService/managedClusters");

    cr.setProp(ResPropName.AZURE_SUBSCRIPTIONID.label, subscriptionId);
    cr.setProp(ResPropName.AZURE_RESOURCE_GROUP.label, cluster.resourceGroupName());
    cr.setProp(ResPropName.RESREGION.label, cluster.regionName());

    // ===================== Original & Custom Attributes =====================
    cr.setProp(ResPropName.DATASOURCENAME.label, azureDataSource.getName());
    cr.setProp(ResPropName.DATASOURCETYPE.label, DataSourceType.AZURE.toString());
    // INSSTATUS holds the power state code and is absent when the cluster reports no power state.
    if (cluster.powerState() != null) {
        cr.setProp(ResPropName.INSSTATUS.label, cluster.powerState().code().toString());
    }
    // aksSkuTier uses a literal key rather than a ResPropName label, as do the node-pool,
    // node-count, version and DNS-prefix properties below.
    if (cluster.sku() != null && cluster.sku().tier() != null) {
        cr.setProp("aksSkuTier", cluster.sku().tier().toString());
    }

    // AKS node pool properties
    List<Map<String, Object>> nodePoolsList = new ArrayList<>();
    // Each pool becomes a plain map, and totalNodeCount sums the pools' current counts regardless
    // of autoscaling bounds, so pools of 3 and 2 nodes give 5.
    int totalNodeCount = 0;
    for (KubernetesClusterAgentPool pool : cluster.agentPools().values()) {
        Map<String, Object> poolDetails = new HashMap<>();
        poolDetails.put("name", pool.name());
        poolDetails.put("vmSize", pool.vmSize().toString());
        poolDetails.put("count", pool.count());
        poolDetails.put("osType", pool.osType().toString());
        poolDetails.put("mode", pool.mode().toString());
        poolDetails.put("enableAutoScaling", pool.isAutoScalingEnabled());
        poolDetails.put("minCount", pool.innerModel().minCount());
        poolDetails.put("maxCount", pool.innerModel().maxCount());
        // Spot pools are flagged, and spotMaxPrice is recorded only for Spot pools that set one.
        boolean isSpot = pool.innerModel().scaleSetPriority() == ScaleSetPriority.SPOT;
        poolDetails.put("isSpot", isSpot);
        if (isSpot && pool.innerModel().spotMaxPrice() != null) {
            poolDetails.put("spotMaxPrice", pool.innerModel().spotMaxPrice());
        }
        nodePoolsList.add(poolDetails);
        totalNodeCount += pool.count();
    }
    
    cr.setProp("aksNodePools", nodePoolsList);
    cr.setProp("totalNodeCount", totalNodeCount);
    cr.setProp("kubernetesVersion", cluster.version());
    cr.setProp("dnsPrefix", cluster.dnsPrefix());
    
    // Set all original tags directly at the root level.
    cr.setProp(ResPropName.RESTAGS.label, cluster.tags());

    return cr;
}

/**
 * Names of the six discovery methods that have real implementations, spelled exactly like the
 * method names; the RDS methods are left out and return empty lists.
 */
@Override
public List<String> getMethodList() {
    return Arrays.asList(
        "discover_instances",
        "discover_volumes",
        "discover_snapshots",
        "discover_ip_addresses",
        "discover_buckets",
        "discover_aks_clusters"
    );
}

/**
 * Neither RDS discovery has an Azure counterpart here; both return an immutable empty list.
 */
@Override
public List<CloudResource> discover_rds_instances() {
    return Collections.emptyList();
}

@Override
public List<CloudResource> discover_rds_snapshots() {
    return Collections.emptyList();
}

@Override
public Map<String, String> getSnapshotToAmiIdMap(String region) {
    // Not applicable for Azure
    return null;
}

/**
 * Iterates the subscription ids configured on the given data source, not the discovered list, so a
 * data source with none configured yields no plans. The cast to CommittedUsePlanCloudClient sits
 * inside the per-subscription try, so a client that does not implement it logs one error per
 * subscription and the result stays empty.
 */
@Override
public List<CommittedUsePlan> getCommittedUsePlans(DataSource dataSource) throws Exception {
    AzureDataSource ds = (AzureDataSource) dataSource;
	List<CommittedUsePlan> curl = new ArrayList<CommittedUsePlan>();
    CloudClientAdapter.getCloudClient(dataSource);
	for(String subscriptionId:ds.getSubscriptionIds()) {
		try {
			List<CommittedUsePlan> curList = ((CommittedUsePlanCloudClient)costSavingCloudClient).fetchPlans(subscriptionId);
			if(curList!=null) {
				curl.addAll(curList);
			}
		} catch (Exception e) {
            log.error("Failed to fetch committed use reports for subscriptionId {}: {}", subscriptionId, e.getMessage());
        }
	}
	return curl;
}

@Override
public CommittedUsePlan updateCommittedUsePlan(DataSource dataSource, String planId,
        Map<String, Object> updateDetails) throws Exception {
    // Updating plans is not supported for Azure.
    return null;
}



/**
 * Same per-subscription pattern for reports over the given time window: a failing subscription is
 * logged and skipped, and null lists are ignored.
 */
@Override
public List<CommittedUseReport> getCommittedUseReports(DataSource dataSource, Instant startDate, Instant endDate) {
	String dataSourceName = dataSource.getName();
    AzureDataSource ds = (AzureDataSource) dataSource;
	List<CommittedUseReport> curl = new ArrayList<CommittedUseReport>();
	for(String subscriptionId:ds.getSubscriptionIds()) {
		try {
			List<CommittedUseReport> curList = ((CommittedUseReportCloudClient)costSavingCloudClient).fetchReports(startDate, endDate, subscriptionId,dataSourceName);
			if(curList!=null) {
				curl.addAll(curList);
			}
		} catch (Exception e) {
            log.error("Failed to fetch committed use reports for subscriptionId {}: {}", subscriptionId, e.getMessage());
        }
	}
	return curl;
}

@Override
public PricingService getPricingService() {
    return pricingService;
}

@Override
public List<String> getVolumeIds(String region) {
    // Not implemented for Azure.
    return null;
}

/**
 * One Jackson mapper, reused to parse every price response.
 */
private final ObjectMapper objectMapper = new ObjectMapper();
/**
 * Default endpoint; getSpotPricePerHour uses it only when the
 * AzurePricingClient.PRICES_URL_PROPERTY system property is unset.
 */
private static final String AZURE_PRICES_API_URL = "https://prices.azure.com/api/retail/prices";

    /**
     * Returns false only for a null or non-INSTANCE resource, or for one tagged spot-eligible with
     * the value false in any letter case; a missing tag counts as eligible. Every other path
     * returns true, including a missing VM and a failed lookup. When the live VM already runs at
     * Spot priority, the method also sets INSSPOTTED to true on the resource.
     */
    @Override
    public boolean isSpotEligible(CloudResource resource) {
      
        if (resource == null || resource.getResourceType() != ResourceType.INSTANCE) {
            return false;
        }

        String VmName = (String) resource.getProp(ResPropName.RESNAME.label);
        String resourceGroup = (String) resource.getProp(ResPropName.AZURE_RESOURCE_GROUP.label);
        String subscriptionId = (String) resource.getProp(ResPropName.AZURE_SUBSCRIPTIONID.label);
        log.info("Evaluating Azure Spot eligibility for VM: " + VmName);

        // 1. Check tags for explicit opt-out
        Map<String, Object> tags = (Map<String, Object>) resource.getProp(ResPropName.RESTAGS.label);
        // The tag value is cast to String, and the default true keeps untagged VMs eligible.
        if (tags != null && "false".equalsIgnoreCase((String) tags.getOrDefault("spot-eligible", "true"))) {
            return false;
        }

        // 2. Actively check if the instance is already a Spot instance
        try {
        	// Looks the VM up again by subscription, resource group and name, all taken from the
        	// props that createCloudResourceFromVm stored.
        	VirtualMachine vm = ((AzureCloudClient) costSavingCloudClient.getCloudClient())
                    .getAzureClient(subscriptionId).virtualMachines().getByResourceGroup(resourceGroup, VmName);
        	if(vm == null)
        		return true;
        	// Priority is compared by its string form in any letter case; a null priority counts
        	// as not Spot.
        	boolean isSpot = vm.priority() != null && "Spot".equalsIgnoreCase(vm.priority().toString());
        	if(!isSpot) {
        		return true;
        	}
        	
            resource.setProp(ResPropName.INSSPOTTED.label, true);
            log.info("Live check confirms resource is already a Spot instance.");
            return true;

        } catch (Exception e) {
            // If the resource is not found, it is likely a VMSS instance which can be Spot.
            // Return true to allow it to proceed to the pricing evaluation.
        	if (e.getMessage() != null && e.getMessage().contains("ResourceNotFound")) {
                log.warn("VM '{}' not found via standard client (likely VMSS). Assuming Eligible.", VmName);
                return true; 
            }
        	log.error("Failed to check Spot status for " + VmName + ": " + e.getMessage());
            // Fail safe: return true so we don't block valid candidates due to API glitches
            return true; 
        }
    }

    /**
     * A VM counts as stateful exactly when its live storage profile lists at least one data disk;
     * the OS disk alone does not count. A failed lookup or missing VM leaves the answer false, and
     * either way the result is written to the tags.isStateful prop before returning.
     */
    @Override
    public boolean isStateful(CloudResource resource) {
       
        if (resource == null || resource.getResourceType() != ResourceType.INSTANCE) {
            log.error("Resource is null or not an INSTANCE type. Cannot evaluate statefulness.");
            return false;
        }
        boolean isStateful = false;
        String vmName = (String) resource.getProp(ResPropName.RESNAME.label);
        log.info("Actively checking statefulness for resource: " + vmName);
        String resourceGroup = (String) resource.getProp(ResPropName.AZURE_RESOURCE_GROUP.label);
        String subscriptionId = (String) resource.getProp(ResPropName.AZURE_SUBSCRIPTIONID.label);
        try {
        	VirtualMachine vm = ((AzureCloudClient) costSavingCloudClient.getCloudClient())
                    .getAzureClient(subscriptionId).virtualMachines().getByResourceGroup(resourceGroup, vmName);
        	if(vm!= null) {
        		List<DataDisk> dataDisks = vm.storageProfile().dataDisks();
                if (dataDisks != null && !dataDisks.isEmpty()) {
                        isStateful = true;
                        log.info("Workload is stateful due to the presence of attached data disks.");
                } else {
                    log.info("Workload has no data disks attached, implying statelessness.");
                }
        	}
            
        } catch (Exception e) {
            log.error("Failed to describe volumes for instance " + vmName + ": " + e.getMessage());
        }
        
        
        // Update the resource object for persistence
        resource.setProp("tags.isStateful", isStateful);
        return isStateful;
    }

    /**
     * Scale set membership is checked before availability set membership, so a VM in both is
     * logged as scale-set redundant; the result is true either way. A failed lookup yields false,
     * and the result is written to the tags.hasRedundancy prop.
     */
    @Override
    public boolean hasRedundancy(CloudResource resource) {
        if (resource == null || resource.getResourceType() != ResourceType.INSTANCE) {
            log.error("Resource is null or not an INSTANCE type. Cannot evaluate redundancy.");
            return false;
        }
        boolean hasRedundancy = false;
        String vmName = (String) resource.getProp(ResPropName.RESNAME.label);
        log.info("Actively checking redundancy for resource: " + vmName);
        String resourceGroup = (String) resource.getProp(ResPropName.AZURE_RESOURCE_GROUP.label);
        String subscriptionId = (String) resource.getProp(ResPropName.AZURE_SUBSCRIPTIONID.label);
        try {
        	VirtualMachine vm = ((AzureCloudClient) costSavingCloudClient.getCloudClient())
                    .getAzureClient(subscriptionId).virtualMachines().getByResourceGroup(resourceGroup, vmName);
        	if(vm != null && vm.virtualMachineScaleSetId() != null) {
        		hasRedundancy=true;
        		log.info("Workload has redundancy via membership in Scale Set: " + vm.virtualMachineScaleSetId());
        	}else if(vm != null && vm.availabilitySetId() != null) {
        		hasRedundancy=true;
        		log.info("Workload has redundancy via membership in Availability Set: " + vm.availabilitySetId());
        	}else {
        		log.info("No Scale Set or Availability Set membership detected.");
        	}
        } catch (Exception e) {
            log.error("Failed to check redundancy for instance " + vmName + ": " + e.getMessage());
        }
        // Update the resource object for persistence
        resource.setProp("tags.hasRedundancy", hasRedundancy);
                
        return hasRedundancy;
    }

    @Override
    public double getHistoricalInterruptionRisk(CloudResource resource) {
        // Azure does not publicly provide granular historical Spot interruption data,
        // so a static, conservative value is used.
       
        return 0.10; // Default risk of 10%
    }

    /**
     * Queries the Azure Retail Prices API for Consumption Spot meters of this SKU and region. The
     * filter is split on whether productName contains Windows. A null instanceType or region
     * returns recommended_pricePerHour 0.0 without making a request. Only the first item of the
     * first response page is read. Any HTTP error or parsing failure leaves the price at the
     * default set below.
     */
    @Override
    public Map<String, Object> getSpotPricePerHour(String instanceType, String region, String operatingSystem,
            String serviceCode) {

        Map<String, Object> result = new HashMap<>();

        if (instanceType == null || region == null) {
            log.warn("Cannot get Spot price. Input parameters are null.");
            result.put("recommended_pricePerHour", 0.0);
            return result;
        }
        double price = 0.0;
        HttpURLConnection connection = null;
        try {
            // Windows and non-Windows Spot meters for the same SKU are told apart by the
            // productName clause, so exactly one of the two filters below is sent.
            boolean windowsRequested = isWindowsRequested(operatingSystem);

            String filter;
            if (windowsRequested) {
                // For region eastus and SKU Standard_D2s_v3, this yields armRegionName eq 'eastus'
                // and armSkuName eq 'Standard_D2s_v3', followed by the Consumption, Spot and
                // Windows clauses.
                filter = String.format(
                        "armRegionName eq '%s' and armSkuName eq '%s' and priceType eq 'Consumption' and contains(meterName, 'Spot') and contains(productName, 'Windows')",
                        region, instanceType);
            } else {
                filter = String.format(
                        "armRegionName eq '%s' and armSkuName eq '%s' and priceType eq 'Consumption' and contains(meterName, 'Spot')" +
                        " and contains(productName, 'Windows') eq false",
                        region, instanceType);
            }

            // The whole filter is form-encoded, so spaces become + and single quotes become %27,
            // before it is appended as the $filter query parameter.
            String encodedFilter = URLEncoder.encode(filter, StandardCharsets.UTF_8.toString());
            // The system property, when set, replaces the default endpoint; the query string is
            // appended either way.
            String urlString = System.getProperty(AzurePricingClient.PRICES_URL_PROPERTY, AZURE_PRICES_API_URL) + "?$filter=" + encodedFilter;
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read timeouts of 5 seconds each bound a stalled request. A timeout lands
            // in the catch, leaving the price at 0.0.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body is read line by line and joined without separators before being parsed
                // as a single JSON document.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }

                    JsonNode root = objectMapper.readTree(response.toString());
                    JsonNode items = root.get("Items");

                    // Only the first response page is read. When Items is missing or empty,
                    // neither key is set here and the default below applies.
                    if (items != null && items.isArray() && items.size() > 0) {
                        // The first item is taken as is, with no ordering by price. Its unitPrice
                        // becomes the hourly price, and its skuId, when present, becomes
                        // recommended_spot_sku, otherwise N/A.
                        JsonNode bestMatch = items.get(0);
                        price = bestMatch.get("unitPrice").asDouble();
                        result.put("recommended_pricePerHour", price);
                        result.put("recommended_spot_sku",bestMatch.has("skuId")?bestMatch.get("skuId").asText():"N/A");
                    }
                }
            } else {
                log.warn("Azure Retail Prices API returned error code: " + responseCode);
            }
        } catch (Exception e) {
            log.error("Failed to fetch Azure Spot price: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Makes sure the price key is present on every failure path; recommended_spot_sku appears
        // only when an item was found.
        result.putIfAbsent("recommended_pricePerHour", 0.0);
        return result;
    }

    /**
     * Case-insensitive substring test, so Windows Server matches and null counts as not Windows.
     */
    private boolean isWindowsRequested(String os) {
        return os != null && os.toLowerCase().contains("windows");
    }
}
