/*
 * Gives the cost-saving features an Azure view of one data source: per-subscription inventories of
 * virtual machines, disks, snapshots, public IPs, storage accounts and AKS clusters, plus VM size
 * catalogs and disk SKU capabilities. Pricing lookups go to an AzurePricingClient, and
 * committed-use plans and reports go to two helper clients, all built in the constructor from the
 * same CloudClient. Each describe method lists through a subscription-scoped client from
 * AzureCloudClient and returns a map keyed by resource kind. A listing failure is logged and
 * leaves that key out. Many interface operations with no Azure counterpart return null.
 */
package com.dorrerio.spi.azure.client.impl;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.Region;
import com.azure.core.management.exception.ManagementException;
import com.azure.core.util.Context;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.fluent.models.ResourceSkuInner;
import com.azure.resourcemanager.compute.models.Disk;
import com.azure.resourcemanager.compute.models.ResourceSkuCapabilities;
import com.azure.resourcemanager.compute.models.Snapshot;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.compute.models.VirtualMachineSize;
import com.azure.resourcemanager.compute.models.VirtualMachines;
import com.azure.resourcemanager.containerservice.models.KubernetesCluster;
import com.azure.resourcemanager.network.models.PublicIpAddress;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.DiskResources;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureCostSavingCloudClientImpl implements CostSavingCloudClient {

	private static final Logger log = LogManager.getLogger(AzureCostSavingCloudClientImpl.class);

	/**
	 * Cast from the constructor argument; the helper clients receive the uncast CloudClient
	 * instead.
	 */
	private final AzureCloudClient azureCloudClient;

	private AzurePricingClient azurePricingClient;
	private AzureCommittedUsePlanCloudClientImpl commitedUsePlanClient;
	private AzureCommittedUseReportCloudClientImpl commitedUseReportClient;

	/**
	 * The helpers are created before authentication. Then one NOOP authentication runs for the
	 * client's own data source, and its response is ignored.
	 */
	public AzureCostSavingCloudClientImpl(CloudClient cloudClient) {
		this.azureCloudClient = (AzureCloudClient) cloudClient;
		this.azurePricingClient = new AzurePricingClient();
		this.commitedUsePlanClient = new AzureCommittedUsePlanCloudClientImpl(cloudClient);
		this.commitedUseReportClient = new AzureCommittedUseReportCloudClientImpl(cloudClient);
		this.getAuthentication(azureCloudClient.getAzureDataSource(), OperationType.NOOP);
	}

	@Override
	public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
		return azureCloudClient.authentication(dataSource, operationType);
	}

	@Override
	public CloudClient getCloudClient() {
		return (CloudClient) azureCloudClient;
	}

	public DataSourceType getDataSourceType() {
		return DataSourceType.AZURE;
	}

	@Override
	public Map<String, Object> describeInstances(Map<String, Object> params) {
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		// params must hold a subscriptionId. A missing key throws NullPointerException here,
		// outside the try, so it reaches the caller, whereas listing errors are caught below and
		// only logged.
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<VirtualMachine> vms = new ArrayList<>();
			// list() is paged, and forEach drains every page into vms before the map is touched. A
			// failure part way through therefore leaves no "virtualmachines" entry rather than a
			// partial list, and the caller gets an empty map.
			azureCloudClient.getVirtualMachinesClient(subscriptionId).list().forEach(vms::add);
			resourceMap.put("virtualmachines", vms);
		} catch (ManagementException e) {
			// Azure API errors and any other exception are both only logged; the two branches
			// differ only in their message.
			log.error("Failed to list Azure Virtual Machines for subscription {}: {}", subscriptionId, e.getMessage(),
					e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing Azure Virtual Machines: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	/**
	 * Same pattern as describeInstances: the subscriptionId key is required, and all disk pages
	 * end up under "disks", or the key is absent after a logged failure.
	 */
	@Override
	public Map<String, Object> describeVolumes(Map<String, Object> params) {
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<Disk> disks = new ArrayList<>();
			azureCloudClient.getDisksClient(subscriptionId).list().forEach(disks::add);
			resourceMap.put("disks", disks);
		} catch (ManagementException e) {
			log.error("Failed to list Azure Disks for subscription {}: {}", subscriptionId, e.getMessage(), e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing Azure Disks: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	@Override
	public Map<String, Object> describeSnapshots(Map<String, Object> params) {
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<Snapshot> snapshots = new ArrayList<>();
			azureCloudClient.getSnapshotsClient(subscriptionId).list().forEach(snapshots::add);
			resourceMap.put("snapshots", snapshots);
		} catch (ManagementException e) {
			log.error("Failed to list Azure Snapshots for subscription {}: {}", subscriptionId, e.getMessage(), e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing Azure Snapshots: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	@Override
	public Map<String, Object> describeAddresses(Map<String, Object> params) {
		// Public IPs follow the same all-pages-or-nothing rule under the "publicips" key.
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<PublicIpAddress> publicIps = new ArrayList<>();
			azureCloudClient.getPublicIPAddressesClient(subscriptionId).list().forEach(publicIps::add);
			resourceMap.put("publicips", publicIps);
		} catch (ManagementException e) {
			log.error("Failed to list Azure Public IPs for subscription {}: {}", subscriptionId, e.getMessage(), e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing Azure Public IPs: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	public Map<String, Object> describeStorageAccounts(Map<String, Object> params) {
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<StorageAccount> storageAccounts = new ArrayList<>();
			azureCloudClient.getStorageAccountsClient(subscriptionId).list().forEach(storageAccounts::add);
			resourceMap.put("storageaccounts", storageAccounts);
		} catch (ManagementException e) {
			log.error("Failed to list Azure Storage Accounts for subscription {}: {}", subscriptionId, e.getMessage(),
					e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing Azure Storage Accounts: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	public Map<String, Object> describeAksClusters(Map<String, Object> params) {
		Map<String, Object> resourceMap = new ConcurrentHashMap<>();
		String subscriptionId = params.get("subscriptionId").toString();

		try {
			List<KubernetesCluster> clusters = new ArrayList<>();
			azureCloudClient.getKubernetesClustersClient(subscriptionId).list().forEach(clusters::add);
			// This key is camel case, unlike the lowercase keys of the other describe methods, so
			// lookups must match it exactly.
			resourceMap.put("aksClusters", clusters);
		} catch (ManagementException e) {
			log.error("Failed to list AKS Clusters for subscription {}: {}", subscriptionId, e.getMessage(), e);
		} catch (Exception e) {
			log.error("An unexpected error occurred while listing AKS Clusters: {}", e.getMessage(), e);
		}

		return resourceMap;
	}

	/**
	 * This method and the following interface methods down to describeInstancesByIds return null
	 * rather than an empty map or list, so callers must check for null before use.
	 */
	@Override
	public Map<String, Object> describeSqlInstances(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeSqlBackups(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeRedisInstances(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeBigQueryDatasets(Map<String, Object> params) {
		// GCP-specific, not applicable for Azure.
		return null;
	}

	@Override
	public Map<String, Object> describeCloudFunctions(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeCdnBackendServices(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeGkeClusters(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeGkeNodePools(Map<String, Object> params) {
		return null;
	}

	@Override
	public List<Object> listRegions() {
		return null;
	}

	@Override
	public List<Object> listZones(String regionName) {
		return null;
	}

	@Override
	public Map<String, Object> listBuckets() {
		return null;
	}

	@Override
	public Map<String, Object> describeRdsInstances(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeRdsSnapshots(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> listDisks(String zone) {
		return null;
	}

	@Override
	public Map<String, Object> getPublicAccessBlock(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> getBucketPolicyStatus(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> getBucketAcl(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> getBucketLocation(String params) {
		return null;
	}

	@Override
	public Map<String, Object> getBucketTagging(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> describeInstancesByIds(List<String> instanceIds, Map<String, Object> params) {
		return null;
	}

	/**
	 * Delegates to the plan client built from the same CloudClient; its exceptions pass through
	 * unchanged.
	 */
	public List<CommittedUsePlan> fetchPlans(String subscriptionId) throws Exception {
		return commitedUsePlanClient.fetchPlans(subscriptionId);
	}

	/**
	 * Plan lookup, creation and update return null for every input here, so callers must not
	 * dereference the result.
	 */
	public CommittedUsePlan getPlan(String planId) throws Exception {
		return null;
	}

	public CommittedUsePlan createPlan(Map<String, Object> planDetails) throws Exception {
		return null;
	}

	public CommittedUsePlan updatePlan(String planId, Map<String, Object> updateDetails) throws Exception {
		return null;
	}

	/**
	 * Passes all four arguments unchanged to the report client and lets its exceptions propagate.
	 */
	public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String region,
			String dataSource) throws Exception {
		return commitedUseReportClient.fetchReports(startDate, endDate, region, dataSource);
	}

	@Override
	public Map<String, Object> describeVpcs(Map<String, Object> params) {
		return null;
	}

	@Override
	public List<InstanceType> describeInstanceTypes(Map<String, Object> params) {
		List<InstanceType> result = new java.util.ArrayList<>();

		try {
			// ✅ Required parameters
			String subscriptionId = (String) params.get("subscriptionId");
			// Values are cast to String inside the try. A non-String value, like a missing
			// required key, therefore ends in the catch and yields an empty list.
			String regionName = (String) params.get("region");
			String vmSizeName = (String) params.get("vmSizeName"); // optional

			if (subscriptionId == null || regionName == null) {
				throw new IllegalArgumentException("subscriptionId and region are required");
			}

			Region region = Region.fromName(regionName);

			VirtualMachines virtualMachines = azureCloudClient.getVirtualMachinesClient(subscriptionId);

			// With a size name, the region's list is scanned up to the first case-insensitive
			// match; for example "standard_d2s_v3" matches "Standard_D2s_v3". No match gives an
			// empty list. Without a size name, every size in the region is converted.
			if (vmSizeName != null) {
				Iterator<VirtualMachineSize> iterator = virtualMachines.sizes().listByRegion(region).iterator();

				while (iterator.hasNext()) {
					VirtualMachineSize size = iterator.next();
					if (size.name().equalsIgnoreCase(vmSizeName)) {
						result.add(convertAzureVmSize(size, subscriptionId, regionName));
						break;
					}
				}
			} else {

				for (VirtualMachineSize size : virtualMachines.sizes().listByRegion(region)) {
					result.add(convertAzureVmSize(size, subscriptionId, regionName));
				}
			}

		} catch (Exception ex) {
			// Only the message is logged, not the stack trace. The caller gets whatever was added
			// before the failure, possibly an empty list.
			log.error("Error describing Azure VM sizes: {}", ex.getMessage());
		}

		return result;
	}

	// ✅ Helper method: VirtualMachineSize -> InstanceType
	private InstanceType convertAzureVmSize(VirtualMachineSize vm, String subscriptionId, String region) {
		// ✅ Map similar to AWS structure
		Map<String, Object> attributes = new HashMap<>();

		// ✅ vCPU info
		Map<String, Object> vcpuInfo = new HashMap<>();
		// The values are the SDK's numbers as reported. sizeInMiB therefore holds memoryInMB
		// without conversion.
		vcpuInfo.put("defaultVCpus", vm.numberOfCores());
		attributes.put("vcpuInfo", vcpuInfo);

		// ✅ Memory info
		Map<String, Object> memoryInfo = new HashMap<>();
		memoryInfo.put("sizeInMiB", vm.memoryInMB());
		attributes.put("memoryInfo", memoryInfo);

		// ✅ Disk info
		attributes.put("osDiskSizeInMB", vm.osDiskSizeInMB());
		attributes.put("resourceDiskSizeInMB", vm.resourceDiskSizeInMB());
		attributes.put("maxDataDiskCount", vm.maxDataDiskCount());

		// ✅ Build InstanceType object
		InstanceType instanceType = new InstanceType();
		instanceType.setService("AZURE");
		instanceType.setRegion(region);
		instanceType.setInstanceTypeName(vm.name());
		// The id joins subscription, region and size, e.g. "sub1:eastus:Standard_D2s_v3", so one
		// size in two regions or subscriptions gets distinct ids. The region part is the caller's
		// string, not the parsed Region name.
		instanceType.setId(subscriptionId + ":" + region + ":" + vm.name());
		instanceType.setAttributes(attributes);

		return instanceType;
	}

	@Override
	public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku)
			throws Exception {
		// Both pricing calls go straight to the AzurePricingClient, with exceptions propagating to
		// the caller.
		return azurePricingClient.fetchPricingBySku(cloudDataSource, serviceCode, sku);
	}

	@Override
	public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource,
			Map<String, String> attributeMap) throws Exception {

		return azurePricingClient.fetchPricingData(cloudDataSource, attributeMap);
	}

	/**
	 * Lists the subscription's resource SKUs for one region and keeps only disk SKUs. Each one
	 * maps its name, tier, size, locations and three numeric capabilities into DiskResources. A
	 * missing or empty region returns an empty list at once. API or other errors are logged and
	 * return the entries mapped before the failure.
	 */
	public List<DiskResources> getAllResourceSkus(Map<String, Object> params) {
		List<DiskResources> azureResourcesList = new ArrayList<>();

		String region = (String) params.get("region");
		String subscriptionId = (String) params.get("subscriptionId");
		String volumeType = (String) params.get("volumeType");

		if (region == null || region.isEmpty()) {
			log.error("Region parameter is missing or empty for fetching Azure SKUs.");
			return azureResourcesList;
		}

		// Lowercases and removes whitespace, so a display name such as "East US" becomes "eastus"
		// and the filter reads location eq 'eastus'.
		String normalizedRegion = region.toLowerCase().replaceAll("\\s+", "");
		try {

			// Unlike region, subscriptionId is not checked here and is passed on as given.
			AzureResourceManager azure = azureCloudClient.getAzureClient(subscriptionId);

			String filter = String.format("location eq '%s'", normalizedRegion);
			PagedIterable<ResourceSkuInner> skus = azure.virtualMachines().manager().serviceClient().getResourceSkus()
					.list(filter, null, Context.NONE);

			for (ResourceSkuInner sku : skus) {
				String resourceType = sku.resourceType();
				String skuName = sku.name();

				// Only location is filtered on the server; resource type is filtered here. The
				// comparison ignores case, so "Disks" also passes.
				if (!"disks".equalsIgnoreCase(resourceType)) {
					continue;
				}
				DiskResources azureResource = new DiskResources();
				azureResource.setName(sku.name());
				azureResource.setResourceType(sku.resourceType());
				azureResource.setTier(sku.tier());
				azureResource.setSize(sku.size());
				azureResource.setLocations(sku.locations());
				// Mapping Capabilities
				if (sku.capabilities() != null) {
					for (ResourceSkuCapabilities capability : sku.capabilities()) {
						String capName = capability.name();
						String capValue = capability.value();

						// A non-integer value is logged and leaves that field unset without
						// stopping the other capabilities or the SKU. For example, MaxIops "5000"
						// sets 5000, while "5000.5" is skipped.
						try {
							if ("MaxIops".equalsIgnoreCase(capName)) {
								azureResource.setMaxIops(Integer.parseInt(capValue));
							} else if ("MaxBandwidthMBps".equalsIgnoreCase(capName)) {
								azureResource.setMaxThroughput(Integer.parseInt(capValue));
							} else if ("MaxSizeGiB".equalsIgnoreCase(capName)) {
								azureResource.setMaxStorage(Integer.parseInt(capValue));
							}
						} catch (NumberFormatException e) {
							log.warn("Capability value for {} is not a valid integer: {}", capName, capValue);
						}
					}
				}
				azureResourcesList.add(azureResource);
			}

			log.info("Successfully mapped {} Azure Disk SKUs to AzureResources objects for region {}",
					azureResourcesList.size(), region);
		} catch (ManagementException e) {
			log.error("Azure Management API error fetching SKUs for region {}: {}", region, e.getMessage(), e);
		} catch (Exception e) {
			log.error("Unexpected error fetching and mapping Azure SKUs for region {}: {}", region, e.getMessage(), e);
		}
		return azureResourcesList;
	}
}
