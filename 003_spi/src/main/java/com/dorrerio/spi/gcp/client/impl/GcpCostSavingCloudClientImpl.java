/*
 * Gathers an inventory of Google Cloud resources for cost-saving analysis: Cloud SQL instances and
 * backups, Redis, BigQuery datasets, Cloud Functions, CDN backend services, GKE clusters and node
 * pools, Compute Engine instances, disks, snapshots, addresses, regions, zones and machine types,
 * and Cloud Storage buckets. Most methods read the project id from the wrapped GcpCloudClient's
 * data source, get a per-service client from it, page through every result and store the list
 * under a fixed key in a fresh map. The GKE and machine-type methods take the project id from
 * params instead. Pricing and committed-use calls are forwarded to helper clients that the main
 * constructor builds from the same cloud client. Most failures are logged and leave the key out of
 * the returned map, but the Redis and GKE methods rethrow.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.DiskResources;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.google.api.gax.paging.Page;
import com.google.api.services.sqladmin.SQLAdmin;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.compute.v1.AddressesClient;
import com.google.cloud.compute.v1.BackendServicesClient;
import com.google.cloud.compute.v1.BackendServicesScopedList;
import com.google.cloud.compute.v1.Disk;
import com.google.cloud.compute.v1.DisksClient;
import com.google.cloud.compute.v1.InstancesClient;
import com.google.cloud.compute.v1.ListZonesRequest;
import com.google.cloud.compute.v1.MachineType;
import com.google.cloud.compute.v1.MachineTypesClient;
import com.google.cloud.compute.v1.Region;
import com.google.cloud.compute.v1.RegionsClient;
import com.google.cloud.compute.v1.SnapshotsClient;
import com.google.cloud.compute.v1.Zone;
import com.google.cloud.compute.v1.ZonesClient;
import com.google.cloud.container.v1.ClusterManagerClient;
import com.google.cloud.functions.v2.FunctionServiceClient;
import com.google.cloud.functions.v2.ListFunctionsRequest;
import com.google.cloud.redis.v1.CloudRedisClient;
import com.google.cloud.redis.v1.Instance;
import com.google.cloud.redis.v1.ListInstancesRequest;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcpCostSavingCloudClientImpl implements CostSavingCloudClient 
{
	/**
	 * Shared logger; most lookup failures are reported here instead of being thrown to the caller.
	 */
	private static final Logger log = LogManager.getLogger(GcpCostSavingCloudClientImpl.class.getName());
	/**
	 * Source of the project id and of every per-service Google client used below; the main
	 * constructor sets it, the pricing-only constructor does not.
	 */
	private GcpCloudClient gcpCloudClient;
	private GcpPricingClient gcpPricingClient;
	/**
	 * Committed-use plan and report helpers, built from the same cloud client as this object;
	 * fetchPlans and fetchReports forward to them.
	 */
	private GcpCommittedUsePlanCloudClientImpl commitedUsePlanClient;
	private GcpCommittedUseReportCloudClientImpl commitedUseReportClient;
	
	public GcpCostSavingCloudClientImpl(CloudClient gcpCloudClient) 
	{
		// The cast requires a GcpCloudClient; any other CloudClient implementation fails here with
		// a ClassCastException.
		this.gcpCloudClient = (GcpCloudClient) gcpCloudClient;
		this.gcpPricingClient = new GcpPricingClient();
		this.commitedUsePlanClient = new GcpCommittedUsePlanCloudClientImpl(gcpCloudClient);
		this.commitedUseReportClient = new GcpCommittedUseReportCloudClientImpl(gcpCloudClient);
		// Authenticates once at construction with the NOOP operation type, using the data source
		// held by the cloud client; the returned response is not kept.
		this.getAuthentication(this.gcpCloudClient.getGcpDataSource(), OperationType.NOOP);
		
	}

	public GcpCostSavingCloudClientImpl(GcpPricingClient gcpPricingClient) 
	{
		// Only the pricing client is set here, so fetchPricingData, fetchPricingBySku and
		// getDataSourceType are the methods whose needs this constructor meets.
		this.gcpPricingClient = gcpPricingClient;
	}

	public DataSourceType getDataSourceType()
	{
		return DataSourceType.GCP;
	}

	@Override
	public CloudClient getCloudClient()
	{
		return (CloudClient) this.gcpCloudClient;
	}

	@Override
	public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType)
	{
		// Passes straight through to the cloud client, so the data source given here can differ
		// from the one the client was built with.
		return this.gcpCloudClient.authentication(dataSource, operationType);
	}

	// ================= Network =================
	@Override
	public Map<String, Object> describeVpcs(Map<String, Object> params) 
	{
		Map<String, Object> resultMap = null;
		return resultMap;
	}

	// ================= Databases =================
	@Override
	public Map<String, Object> describeSqlInstances(Map<String, Object> params) 
	{
		// Lists every Cloud SQL instance in the project by hand-paging the SQL Admin request; on
		// any failure the map comes back without the "SqlInstances" key, which callers can tell
		// apart from an empty list.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		List<com.google.api.services.sqladmin.model.DatabaseInstance> instances = new ArrayList<>();

		try {
			SQLAdmin client = this.gcpCloudClient.getSqlAdminClient(projectId);
			SQLAdmin.Instances.List listRequest = client.instances().list(projectId);
			com.google.api.services.sqladmin.model.InstancesListResponse response =
					listRequest.execute();

			// A page with no instances has null items rather than an empty list, so each page is
			// null-checked before it is copied.
			if (response.getItems() != null) {
				for (com.google.api.services.sqladmin.model.DatabaseInstance instance : response.getItems()) {
					instances.add(instance);
				}
			}

			String nextPageToken = response.getNextPageToken();
			// The same request object is reused with the next page token, and the loop ends when
			// the response stops returning a token.
			while (nextPageToken != null) {
				listRequest.setPageToken(nextPageToken);
				response = listRequest.execute();

				if (response.getItems() != null) {
					for (com.google.api.services.sqladmin.model.DatabaseInstance instance : response.getItems()) {
						instances.add(instance);
					}
				}
				nextPageToken = response.getNextPageToken();
			}
			resultMap.put("SqlInstances", instances);
		} catch (Exception e) {
			log.error("Failed to list Cloud SQL instances for project " + projectId, e);
		}
		return resultMap;
	}

	/**
	 * Lists backup runs for the project and keeps only those whose location equals the filter
	 * exactly; with no filter every run is kept.
	 */
	@Override
	public Map<String, Object> describeSqlBackups(Map<String, Object> params) 
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		String locationFilter = null;
		// When both keys are present, region takes precedence over zone. For example, with region
		// "r1" and zone "z1", only runs whose location is "r1" are kept.
		if (params.get("region") != null)
		{
			locationFilter = (String) params.get("region");
		}
		else if (params.get("zone") != null)
		{
			locationFilter = (String) params.get("zone");
		}
		List<com.google.api.services.sqladmin.model.BackupRun> backups = new ArrayList<>();

		try {
			SQLAdmin client = this.gcpCloudClient.getSqlAdminClient(projectId);
			// "-" is passed in place of an instance name, so a single paged listing covers the
			// project's instances rather than one instance.
			SQLAdmin.BackupRuns.List listRequest = client.backupRuns().list(projectId, "-");
			com.google.api.services.sqladmin.model.BackupRunsListResponse response =
					listRequest.execute();

			if (response.getItems() != null) {
				for (com.google.api.services.sqladmin.model.BackupRun backupRun : response.getItems()) {
					// The same filter runs on the first page and on each later page, so paging
					// does not change which runs are kept.
					if (locationFilter == null || locationFilter.equals(backupRun.getLocation())) {
						backups.add(backupRun);
					}
				}
			}
			String nextPageToken = response.getNextPageToken();
			while (nextPageToken != null) {
				listRequest.setPageToken(nextPageToken);
				response = listRequest.execute();
				if (response.getItems() != null) {
					for (com.google.api.services.sqladmin.model.BackupRun backupRun : response.getItems()) {
						if (locationFilter == null || locationFilter.equals(backupRun.getLocation())) {
							backups.add(backupRun);
						}
					}
				}
				nextPageToken = response.getNextPageToken();
			}
			resultMap.put("SqlBackups", backups);
		} catch (Exception e) {
			log.error("Failed to list Cloud SQL backup runs for project " + projectId + " with filter " + locationFilter, e);
		}
		return resultMap;
	}

	/**
	 * Lists Redis instances in one region through the client's automatic paging; the client is
	 * closed by try-with-resources.
	 */
	@Override
	public Map<String, Object> describeRedisInstances(Map<String, Object> params)
	{
		List<com.google.cloud.redis.v1.Instance> instances = new ArrayList<>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		String region = (String) params.get("region");
		// Example: project "p" and region "r1" give the parent "projects/p/locations/r1"; if
		// "region" is absent, the literal "null" ends up in the path.
		String parent = String.format("projects/%s/locations/%s", projectId, region);

		try (CloudRedisClient client = this.gcpCloudClient.getRedisClient(projectId)) {
			ListInstancesRequest request = ListInstancesRequest.newBuilder().setParent(parent).build();
			for (Instance instance : client.listInstances(request).iterateAll()) {
				instances.add(instance);
			}
			resultMap.put("RedisInstances", instances);
		} catch (Exception e) {
			log.error("Failed to list Redis instances for project " + projectId + " in region " + region, e);
			// Unlike the SQL and BigQuery methods, a failure here is logged and then rethrown, so
			// callers get the exception instead of a map without the key.
			throw e;
		}
		return resultMap;
	}

	/**
	 * Collects every BigQuery dataset in the project, following all pages with iterateAll; no
	 * listing options are passed.
	 */
	@Override
	public Map<String, Object> describeBigQueryDatasets(Map<String, Object> params)
	{
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		List<Dataset> datasets = new ArrayList<>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			BigQuery client = this.gcpCloudClient.getBigQueryClient(projectId);
			for (Dataset dataset : client.listDatasets(projectId, new BigQuery.DatasetListOption[0]).iterateAll()) {
				datasets.add(dataset);
			}
			resultMap.put("BigQueryDatasets", datasets);
		} catch (Exception e) {
			log.error("Failed to list BigQuery datasets for project " + projectId, e);
		}
		return resultMap;
	}

	// ================= Serverless =================
	@Override
	public Map<String, Object> describeCloudFunctions(Map<String, Object> params) 
	{
		// Lists Cloud Functions in one region under the same
		// "projects/{project}/locations/{region}" parent form as the Redis lookup; failures are
		// logged and the key is left out.
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		String region = (String) params.get("region");
		List<com.google.cloud.functions.v2.Function> functions = new ArrayList<>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String parent = String.format("projects/%s/locations/%s", projectId, region);
		try (FunctionServiceClient client = this.gcpCloudClient.getFunctionServiceClient(projectId)) {
			ListFunctionsRequest request = ListFunctionsRequest.newBuilder().setParent(parent).build();

			for (com.google.cloud.functions.v2.Function func : client.listFunctions(request).iterateAll()) {
				functions.add(func);
			}
			resultMap.put("CloudFunctions", functions);
		} catch (Exception e) {
			log.error("Failed to list Cloud Functions for project " + projectId + " in region " + region, e);
		}
		return resultMap;
	}

	// ================= CDN =================
	@Override
	public Map<String, Object> describeCdnBackendServices(Map<String, Object> params)
	{
		// Walks the project-wide aggregated list of backend services, which yields one entry per
		// scope, and keeps only services that have a CDN policy.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = this.gcpCloudClient.getGcpDataSource().getProjectId();
		List<com.google.cloud.compute.v1.BackendService> backendServices = new ArrayList<>();

		try (BackendServicesClient client = this.gcpCloudClient.getBackendServicesClient(projectId)) 
		{
			 // Iterate over all backend services across all scopes in the project
            for (Map.Entry<String, BackendServicesScopedList> entry : client.aggregatedList(projectId).iterateAll()) 
            {
                // Each entry's value holds the services for one scope; a scope can contribute zero
                // services.
                BackendServicesScopedList scopedList = entry.getValue();
                if (scopedList.getBackendServicesList() != null) 
                {
                    for (com.google.cloud.compute.v1.BackendService service : scopedList.getBackendServicesList()) 
                    {
                        // Only backend services with a CDN policy are collected.
                        if (service.hasCdnPolicy()) 
                        {
                            backendServices.add(service);
                        }
                    }
                }
            }
            resultMap.put("CdnBackendServices", backendServices);
		} 
		catch (Exception e) 
		{
			log.error("Failed to list CDN Backend Services for project " + projectId, e);
		}
		return resultMap;
	}

	// ================= Containers =================

	@Override
	public Map<String, Object> describeGkeClusters(Map<String, Object> params)
	{
		// Takes projectId from params, not from the data source, so the caller must supply it
		// alongside region.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = (String) params.get("projectId");
		String region = (String) params.get("region");
		String parent = String.format("projects/%s/locations/%s", projectId, region);

		try (ClusterManagerClient client = this.gcpCloudClient.getClusterManagerClient(projectId)) 
		{
			com.google.container.v1.ListClustersRequest request = com.google.container.v1.ListClustersRequest.newBuilder().setParent(parent).build();
			// listClusters returns one response rather than a paged listing, so its cluster list
			// is stored as is; errors are logged and rethrown.
			List<com.google.container.v1.Cluster> clusters = client.listClusters(request).getClustersList();
			resultMap.put("GkeClusters", clusters);
		} catch (Exception e) {
			log.error("Failed to list GKE Clusters in region " + region + " for project " + projectId, e);
			throw e;
		}
		return resultMap;
	}
	
	/**
	 * Lists the node pools of one cluster; projectId, location and clusterName all come from
	 * params. Example: "p", "z1" and "c1" build "projects/p/locations/z1/clusters/c1".
	 */
	@Override
	public Map<String, Object> describeGkeNodePools(Map<String, Object> params) 
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = (String) params.get("projectId");
		String location = (String) params.get("location"); // Can be region or zone
		String clusterName = (String) params.get("clusterName");
		String parent = String.format("projects/%s/locations/%s/clusters/%s", projectId, location, clusterName);

		try (ClusterManagerClient client = this.gcpCloudClient.getClusterManagerClient(projectId)) 
		{
			com.google.container.v1.ListNodePoolsRequest request = com.google.container.v1.ListNodePoolsRequest.newBuilder().setParent(parent).build();
			List<com.google.container.v1.NodePool> nodePools = client.listNodePools(request).getNodePoolsList();
			resultMap.put("GkeNodePools", nodePools);
		} catch (Exception e) {
			log.error("Failed to list GKE Node Pools for cluster " + clusterName + " in region " + location, e);
			// As with clusters, the error is logged and rethrown rather than swallowed.
			throw e;
		}
		return resultMap;
	}

	

	/**
	 * Collects all Compute Engine instances in one zone into a list by streaming the paged
	 * results; any exception is logged at info level and the key is left out.
	 */
	@Override
	public Map<String, Object> describeInstances(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		String zone = (String) params.get("zone");

		try {
			InstancesClient instancesClient = gcpCloudClient.getComputeInstancesClient(projectId);
			com.google.cloud.compute.v1.ListInstancesRequest request =
					com.google.cloud.compute.v1.ListInstancesRequest.newBuilder()
					.setProject(projectId)
					.setZone(zone)
					.build();
			List<com.google.cloud.compute.v1.Instance> instances =
					StreamSupport.stream(instancesClient.list(request).iterateAll().spliterator(), false).collect(Collectors.toList());
			resultMap.put("Instances", instances);
		} catch (Exception e) {
			log.info("Failed to describe GCP Instances in zone " + zone + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Lists persistent disks in one zone. Only IOException is caught here, so runtime API errors
	 * reach the caller.
	 */
	@Override
	public Map<String, Object> describeVolumes(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		String zone = (String) params.get("zone");

		try {
			DisksClient disksClient = gcpCloudClient.getComputeDisksClient(projectId);
			com.google.cloud.compute.v1.ListDisksRequest request =
					com.google.cloud.compute.v1.ListDisksRequest.newBuilder()
					.setProject(projectId)
					.setZone(zone)
					.build();
			List<com.google.cloud.compute.v1.Disk> disks =
					StreamSupport.stream(disksClient.list(request).iterateAll().spliterator(), false).collect(Collectors.toList());
			resultMap.put("Disks", disks);
		} catch (IOException e) {
			log.info("Failed to describe GCP Volumes (Disks) in zone " + zone + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Lists the project's snapshots; snapshots are global, so no zone or region is set on the
	 * request.
	 */
	@Override
	public Map<String, Object> describeSnapshots(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();

		try {
			SnapshotsClient snapshotsClient = gcpCloudClient.getComputeSnapshotsClient(projectId);
			com.google.cloud.compute.v1.ListSnapshotsRequest request =
					com.google.cloud.compute.v1.ListSnapshotsRequest.newBuilder()
					.setProject(projectId)
					.build();
			List<com.google.cloud.compute.v1.Snapshot> snapshots =
					StreamSupport.stream(snapshotsClient.list(request).iterateAll().spliterator(), false).collect(Collectors.toList());
			resultMap.put("Snapshots", snapshots);
		} catch (IOException e) {
			log.info("Failed to describe GCP Snapshots: " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Lists reserved addresses in the given region. Only IOException is caught, as with disks and
	 * snapshots.
	 */
	@Override
	public Map<String, Object> describeAddresses(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		String region = (String) params.get("region");

		try {
			AddressesClient addressesClient = gcpCloudClient.getComputeAddressesClient(projectId);
			com.google.cloud.compute.v1.ListAddressesRequest request =
					com.google.cloud.compute.v1.ListAddressesRequest.newBuilder()
					.setProject(projectId)
					.setRegion(region)
					.build();
			List<com.google.cloud.compute.v1.Address> addresses =
					StreamSupport.stream(addressesClient.list(request).iterateAll().spliterator(), false).collect(Collectors.toList());
			resultMap.put("Addresses", addresses);
		} catch (IOException e) {
			log.info("Failed to describe GCP Addresses in region " + region + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Lists every instance in the zone and then keeps those whose name appears in instanceIds, so
	 * the list must hold instance names. For example, ids ["vm-a"] against instances vm-a and vm-b
	 * keep only vm-a; an empty id list yields an empty result.
	 */
	@Override
	public Map<String, Object> describeInstancesByIds(List<String> instanceIds, Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		String zone = (String) params.get("zone");

		try (InstancesClient instancesClient = gcpCloudClient.getComputeInstancesClient(projectId)) {
			com.google.cloud.compute.v1.ListInstancesRequest request =
					com.google.cloud.compute.v1.ListInstancesRequest.newBuilder()
					.setProject(projectId)
					.setZone(zone)
					.build();
			List<com.google.cloud.compute.v1.Instance> instances =
					StreamSupport.stream(instancesClient.list(request).iterateAll().spliterator(), false).collect(Collectors.toList());

			List<com.google.cloud.compute.v1.Instance> filteredInstances =instances.stream()   .filter(instance -> instanceIds.contains(instance.getName())).collect(Collectors.toList());
			resultMap.put("Instances", filteredInstances);
		} catch (IOException e) {
			log.info("Failed to describe GCP Instances by IDs: " + e.getMessage());
		}
		return resultMap;
	}

	// ================= Storage =================

	@Override
	public Map<String, Object> listBuckets()
	{
		// Lists every bucket visible to the project's Storage client across all pages, and closes
		// the client afterwards.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();

		try (Storage storage = gcpCloudClient.getStorageClient(projectId)) {
			Page<com.google.cloud.storage.Bucket> bucketsPage = storage.list();
			List<com.google.cloud.storage.Bucket> bucketList = StreamSupport
					.stream(bucketsPage.iterateAll().spliterator(), false)
					.collect(Collectors.toList());
			resultMap.put("Buckets", bucketList);
		} catch (Exception e) {
			log.info("Failed to list GCP Buckets: " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Same disk listing as describeVolumes, but it returns the list directly, so a failure yields
	 * an empty list rather than a map without the key.
	 */
	@Override
	public List<Disk> listDisks(String zone)
	{
		List<Disk> disks = new ArrayList<>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		try (DisksClient disksClient = gcpCloudClient.getComputeDisksClient(projectId)) {
			for (Disk disk : disksClient.list(projectId, zone).iterateAll()) {
				disks.add(disk);
			}
		} catch (IOException e) {
			log.info("Failed to list GCP disks for project " + projectId + " in zone " + zone + ": " + e.getMessage());
		}
		return disks;
	}

	/**
	 * Reports whether public access prevention is enforced on the named bucket; only the IAM
	 * configuration field is requested.
	 */
	@Override
	public Map<String, Object> getPublicAccessBlock(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		try (Storage storage = gcpCloudClient.getStorageClient(projectId)) {
			com.google.cloud.storage.Bucket bucket = storage.get(
					params.get("bucket").toString(),
					Storage.BucketGetOption.fields(Storage.BucketField.IAMCONFIGURATION)
					);
			// If the bucket is not found, the map stays empty. If it has no IAM configuration, the
			// flag is false.
			if (bucket != null) {
				boolean isPublicAccessPreventionEnabled = false;

				if (bucket.getIamConfiguration() != null && bucket.getIamConfiguration().getPublicAccessPrevention() == BucketInfo.PublicAccessPrevention.ENFORCED) {
					isPublicAccessPreventionEnabled = true;
				}
				resultMap.put("PublicAccessPreventionEnabled", isPublicAccessPreventionEnabled);
			}
		} catch (Exception e) {
			log.info("Failed to get GCP Public Access Block for bucket " + params.get("bucket").toString() + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Derives "PublicPolicy" as the inverse of enforced public access prevention, so any other
	 * setting, including an unspecified one, counts as true.
	 */
	@Override
	public Map<String, Object> getBucketPolicyStatus(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		try (Storage storage = gcpCloudClient.getStorageClient(projectId)) {
			com.google.cloud.storage.Bucket bucket = storage.get(
					params.get("bucket").toString(),
					Storage.BucketGetOption.fields(Storage.BucketField.IAMCONFIGURATION)
					);
			// The key is set only when the bucket exists and has an IAM configuration; otherwise
			// the map is empty.
			if (bucket != null && bucket.getIamConfiguration() != null){
				boolean hasPublicPolicy = bucket.getIamConfiguration().getPublicAccessPrevention() != BucketInfo.PublicAccessPrevention.ENFORCED;
				resultMap.put("PublicPolicy", hasPublicPolicy);
			}
		} catch (Exception e) {
			log.info("Failed to get GCP Bucket Policy Status for bucket " + params.get("bucket").toString() + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Returns the bucket's ACL list under "Acls", fetching only the ACL field; a missing bucket
	 * yields an empty map.
	 */
	@Override
	public Map<String, Object> getBucketAcl(Map<String, Object> params)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		try (Storage storage = gcpCloudClient.getStorageClient(projectId)) {
			com.google.cloud.storage.Bucket bucket = storage.get(params.get("bucket").toString(),
					Storage.BucketGetOption.fields(Storage.BucketField.ACL)
					);
			if (bucket != null) {
				resultMap.put("Acls", bucket.getAcl());
			}
		} catch (Exception e) {
			log.info("Failed to get GCP Bucket ACL for bucket " + params.get("bucket").toString() + ": " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Looks up the bucket with only its location field selected and, if it exists, records its
	 * location and location type.
	 */
	@Override
	public Map<String, Object> getBucketLocation(String bucketName)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();

		try (Storage storage = gcpCloudClient.getStorageClient(projectId)) {
			com.google.cloud.storage.Bucket bucket = storage.get(bucketName,
					Storage.BucketGetOption.fields(Storage.BucketField.LOCATION));
			if (bucket != null) {
				resultMap.put("Location", bucket.getLocation());
				resultMap.put("LocationType", bucket.getLocationType());
			}
		} catch (Exception e) {
			log.info("Failed to get GCP Bucket Location for bucket " + bucketName + ": " + e.getMessage());
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> getBucketTagging(Map<String, Object> params)
	{
		return null;
	}

	// ================= Regions & Zones =================
	@Override
	public List<Region> listRegions()
	{
		// Collects every Compute Engine region available to the project; only IOException is
		// caught.
		List<Region> regions = new ArrayList<>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		try {
			RegionsClient regionsClient = gcpCloudClient.getComputeRegionsClient(projectId);
			for (Region region : regionsClient.list(projectId).iterateAll()) {
				regions.add(region);
			}
		} catch (IOException e) {
			log.info("Failed to list GCP regions for project " + projectId + ": " + e.getMessage());
		}
		return regions;
	}

	/**
	 * Zones can't be filtered by region in this request, so all of the project's zones are listed
	 * and matched on the region name taken from each zone's region URL.
	 */
	@Override
	public List<Zone> listZones(String regionName)
	{
		List<Zone> zones = new ArrayList<>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();

		try {
			ZonesClient zonesClient = gcpCloudClient.getComputeZonesClient(projectId);
			ListZonesRequest request = ListZonesRequest.newBuilder().setProject(projectId).build();

			for (Zone zone : zonesClient.list(request).iterateAll()) {
				// Check if zone belongs to the requested region
				String zoneRegion = extractRegionFromZoneUrl(zone.getRegion());
				// Zones whose region URL is missing map to "N/A" and are dropped unless regionName
				// is itself "N/A".
				if (zoneRegion.equals(regionName)) {
					zones.add(zone);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info("Failed to list GCP zones for project " + projectId + " in region " + regionName + ": " + e.getMessage());

		}
		return zones;
	}

	/**
	 * Returns the text after the last slash. Example: "projects/p/regions/r1" gives "r1". A null
	 * or empty string, a string with no slash, or one whose only slash is at index 0 gives "N/A";
	 * a trailing slash gives an empty string.
	 */
	private String extractRegionFromZoneUrl(String regionUrl)
	{
		if (regionUrl == null || regionUrl.isEmpty()) {
			return "N/A";
		}
		int lastSlash = regionUrl.lastIndexOf('/');
		if (lastSlash > 0) {
			return regionUrl.substring(lastSlash + 1);
		}
		return "N/A";
	}

	@Override
	public Map<String, Object> describeRdsInstances(Map<String, Object> params) 
	{
		return null;
	}

	@Override
	public Map<String, Object> describeRdsSnapshots(Map<String, Object> params)
	{
		return null;
	}

	/**
	 * Forwards to the pricing client unchanged; its exceptions pass through to the caller.
	 */
	@Override
	public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource, Map<String, String> attributeMap) throws Exception
	{
		return this.gcpPricingClient.fetchPricingData(cloudDataSource, attributeMap);
	}

	/**
	 * Converts Compute Engine machine types in one zone to InstanceType records. With
	 * "machineType" set it fetches just that one type and returns a one-element list; otherwise it
	 * pages through all types in the zone.
	 */
	@Override
	public List<InstanceType> describeInstanceTypes(Map<String, Object> params)
	{
		List<InstanceType> result = new ArrayList<>();
		try {
			String projectId = (String) params.get("projectId");
			String zone = (String) params.get("zone");
			String machineTypeName = (String) params.get("machineType"); // optional

			// The thrown exception is caught just below, so a missing projectId or zone ends up as
			// a logged error and an empty list.
			if (projectId == null || zone == null)
				throw new IllegalArgumentException("projectId and zone are required");

			MachineTypesClient machineTypesClient = gcpCloudClient.getComputeMachineTypesClient(projectId);
			if (machineTypeName != null) {
				MachineType mt = machineTypesClient.get(projectId, zone, machineTypeName);
				result.add(convertToCcInstanceType(mt, projectId, zone));
				return result;
			}

			for (MachineType mt : machineTypesClient.list(projectId, zone).iterateAll()) {
				result.add(convertToCcInstanceType(mt, projectId, zone));
			}

		} catch (Exception e) {
			// Only the exception message is logged, through Log4j's parameter placeholder, with no
			// stack trace.
			log.error("Error describing GCP machine types: {}", e.getMessage());
		}
		return result;
	}

	// Helper method
	private InstanceType convertToCcInstanceType(MachineType mt, String projectId, String zone) 
	{
		// Builds the generic attribute map for one machine type. vCPU count and memory go both
		// into nested "vcpuInfo"/"memoryInfo" maps and into flat keys, so readers of either shape
		// find them.
		Map<String, Object> attributes = new HashMap<>();

		Map<String, Object> vcpuInfo = new HashMap<>();
		vcpuInfo.put("defaultVCpus", mt.getGuestCpus());
		attributes.put("vcpuInfo", vcpuInfo);

		Map<String, Object> memoryInfo = new HashMap<>();
		// The machine type's memory in MB is stored unchanged under the "sizeInMiB" key.
		memoryInfo.put("sizeInMiB", mt.getMemoryMb());
		attributes.put("memoryInfo", memoryInfo);

		// GPU info if available
		if (mt.getAcceleratorsList() != null && !mt.getAcceleratorsList().isEmpty()) {
			attributes.put("gpuInfo", mt.getAcceleratorsList()); 
		}

		// Other GCP-specific info
		attributes.put("description", mt.getDescription());
		attributes.put("guestCpus", mt.getGuestCpus());
		attributes.put("memoryMb", mt.getMemoryMb());
		attributes.put("maxDisks", mt.getMaximumPersistentDisks());
		attributes.put("maxDiskSizeGb", mt.getMaximumPersistentDisksSizeGb());

		InstanceType instanceType = new InstanceType();
		instanceType.setService("GCE");
		// The zone goes into the region field because machine types are looked up per zone.
		instanceType.setRegion(zone); // GCP machine types are zone-specific
		instanceType.setInstanceTypeName(mt.getName());
		// The id joins project, zone and type name with colons, e.g. "p:z1:typeA", which keeps ids
		// distinct across zones and projects.
		instanceType.setId(projectId + ":" + zone + ":" + mt.getName());
		instanceType.setAttributes(attributes);

		return instanceType;
	}

	/**
	 * Forwards a single-SKU price lookup to the pricing client; exceptions propagate.
	 */
	@Override
	public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku) throws Exception
	{
		return this.gcpPricingClient.fetchPricingBySku(cloudDataSource, serviceCode, sku);
	}


	/**
	 * Delegates to the committed-use plan client built from the same cloud client in the main
	 * constructor.
	 */
	public List<CommittedUsePlan> fetchPlans(String region) throws Exception
	{
		return this.commitedUsePlanClient.fetchPlans(region);
	}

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
	 * Delegates report retrieval for the date range, region and data source to the committed-use
	 * report client.
	 */
	public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String region, String dataSource) throws Exception
	{
		return this.commitedUseReportClient.fetchReports(startDate, endDate, region, dataSource);
	}

	public List<DiskResources> getAllResourceSkus(Map<String, Object> params) 
	{
		return null;
	}
}
