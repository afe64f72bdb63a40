/*
 * Discovers Google Cloud resources for one configured project, turns each into a CloudResource
 * with a flat property map, answers Spot-placement questions about VM instances, and prices Spot
 * VMs from billing SKUs. The constructor binds the cost-saving client and then fills the static
 * region and zone lists, which the zonal and regional discover_ methods walk to build one
 * DiscoveryCall per zone or region. Most discover_ methods list through the client with retry and
 * map each item through a matching createCloudResourceFrom method, and a failing call is logged
 * and contributes an empty list. The Spot checks re-read live instance and instance-group state
 * and record their answers on the resource. Spot pricing needs getSpotPricePerHour to set the
 * static service id before getCachedOrFetchSkus reads it, and takes SKUs from an in-memory cache,
 * then a stored copy up to seven days old, then the billing API.
 */
package com.dorrerio.spi.gcp.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.CacheType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CacheManagerService;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.service.DiscoveryCall;
import com.dorrerio.spi.aws.service.DiscoveryCallExecutor;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.PricingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudbilling.model.Money;
import com.google.api.services.cloudbilling.model.PricingExpression;
import com.google.api.services.cloudbilling.model.Sku;
import com.google.api.services.sqladmin.model.BackupConfiguration;
import com.google.api.services.sqladmin.model.BackupRun;
import com.google.api.services.sqladmin.model.DatabaseFlags;
import com.google.api.services.sqladmin.model.DatabaseInstance;
import com.google.api.services.sqladmin.model.IpConfiguration;
import com.google.api.services.sqladmin.model.MaintenanceWindow;
import com.google.api.services.sqladmin.model.Settings;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.compute.v1.AccessConfig;
import com.google.cloud.compute.v1.Address;
import com.google.cloud.compute.v1.AttachedDisk;
import com.google.cloud.compute.v1.BackendService;
import com.google.cloud.compute.v1.BackendServiceCdnPolicy;
import com.google.cloud.compute.v1.Disk;
import com.google.cloud.compute.v1.Instance;
import com.google.cloud.compute.v1.InstanceGroupManager;
import com.google.cloud.compute.v1.InstanceGroupManagersClient;
import com.google.cloud.compute.v1.InstancesClient;
import com.google.cloud.compute.v1.ManagedInstance;
import com.google.cloud.compute.v1.NetworkInterface;
import com.google.cloud.compute.v1.Region;
import com.google.cloud.compute.v1.Snapshot;
import com.google.cloud.compute.v1.Zone;
import com.google.cloud.functions.v2.Function;
import com.google.cloud.storage.Acl;
import com.google.cloud.storage.Bucket;
import com.google.container.v1.Cluster;
import com.google.container.v1.NodePool;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serves both CostSavingService and VMEvaluationService from one object, so the Spot checks
 * further down use the same bound client and project that discovery uses.
 */
public class GcpCostSavingService implements CostSavingService, VMEvaluationService {
    private static final Logger logger = Logger.getLogger(GcpCostSavingService.class.getName());
    /**
     * Set only by authentication: always in NOOP mode, otherwise only when the authentication
     * reply carries HTTP 201. Every remote call in this class goes through it or through the
     * GcpCloudClient it wraps, so it must be bound before any discover, evaluation or pricing
     * call.
     */
    private CostSavingCloudClient costSavingCloudClient;
	private Map<String, Object> configCostSaving;
	/**
	 * Cast from the CloudDataSource in the constructor; supplies the project id, the configured
	 * regions and the name stamped as DATASOURCENAME on mapped resources.
	 */
	private GcpDataSource gcpDataSource;
    /**
     * Static, so it is shared by every instance of this class: each constructor replaces it, and
     * the most recent initialisation decides which regions every instance's discovery walks.
     */
    private static List<String> gcpRegions = new ArrayList<>();
    /**
     * Region name to zone names, also static and shared. Initialisation only adds or overwrites
     * keys, so regions left by an earlier instance stay until a failed initialisation replaces the
     * whole map with an empty one.
     */
    private static Map<String, List<String>> gcpRegionZones = new ConcurrentHashMap<>();
    /**
     * Built once in the constructor on the client that authentication has just bound, and handed
     * out unchanged by getPricingService.
     */
    private final GcpPricingServiceImpl pricingService;

    private static final String APPLICATION_NAME = "GcpCostSavingService";
    /**
     * Mutable static read by getCachedOrFetchSkus both as part of the cache key and as the billing
     * service filter. getSpotPricePerHour sets it at the start of each call, and because it is
     * static the value last set applies to every instance.
     */
    private static String COMPUTE_SERVICE_ID;
    
    // SKU persistence
	private static final long CACHE_TTL_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /**
     * The stored SKU copy lives in this collection of SKU_DATABASE_NAME as documents holding
     * serviceId, fetchedAt and the serialised skus array.
     */
    private static final String SKU_COLLECTION_NAME = "pricing"; // table
    private static final String SKU_DATABASE_NAME = "config_db";
    
    /**
     * Requires a data source that is a GcpDataSource, since it is cast without a check. Region and
     * zone discovery runs during construction, so building the object makes remote calls: a region
     * listing when no regions are configured, and one zone listing per region in every case.
     */
    public GcpCostSavingService(CloudDataSource<DataSource> configCostSaving) {
		super();
		this.gcpDataSource = (GcpDataSource) configCostSaving.getDataSource();
		// Authentication with NOOP is what assigns costSavingCloudClient, without any remote
		// check. It must therefore run before the pricing service is built on that client and
		// before initializeGcpRegionsAndZones, which lists regions and zones through it.
		authentication(configCostSaving, OperationType.NOOP);
		this.pricingService = new GcpPricingServiceImpl(costSavingCloudClient);
		initializeGcpRegionsAndZones();
	}

	public void setConfigCostSaving(Map<String, Object> configCostSaving) {
		this.configCostSaving = configCostSaving;
	}
	
	@Override
	public PricingService getPricingService() {
		return this.pricingService;
	}

	/**
	 * Resolves the platform client for the data source through CloudClientAdapter and takes its
	 * cost-saving client. With NOOP it binds that client without any remote call and returns null.
	 * With any other operation type it authenticates, passing the data source's own operation type
	 * rather than the argument, and returns the reply whatever its status.
	 */
	@Override
	public DataSourceOpResponse authentication(CloudDataSource<DataSource> configCostSaving, OperationType operationType) {
		CloudClient cloudClient = CloudClientAdapter.getCloudClient(configCostSaving.getDataSource());
		CostSavingCloudClient costSavingCloudClient = cloudClient.getCostSavingCloudClient();
		DataSourceOpResponse dataSourceOpResponse = null;
		if (operationType != OperationType.NOOP) {
			 dataSourceOpResponse = costSavingCloudClient.getAuthentication(configCostSaving.getDataSource(), configCostSaving.getOperationType());
			 // Only 201 binds the client; a 200 or any other code, or a reply with no connection
			 // status, leaves the previously bound client, if any, in place.
			 if(dataSourceOpResponse.getConnectionStatus()!=null && dataSourceOpResponse.getConnectionStatus().getHttpCode()==201) {
				 System.out.println("dataSourceOpResponse: ====" + dataSourceOpResponse);
				 this.costSavingCloudClient = costSavingCloudClient;
			 }
		} else {
			this.costSavingCloudClient = costSavingCloudClient;
		}
		return dataSourceOpResponse;
	}
	
	@Override
	public DataSourceType getDataSourceType() {
		return DataSourceType.GCP;
	}
	
    // Initializes the list of GCP regions and their zones.
    private void initializeGcpRegionsAndZones() {
        // Configured regions take precedence: when the data source lists any, no region listing is
        // made and those names are copied into a new list. Only when none are configured does the
        // client list every region.
        try {
            if (gcpDataSource.getRegions() != null && !gcpDataSource.getRegions().isEmpty()) {
                gcpRegions = gcpDataSource.getRegions().stream().collect(Collectors.toList());
            } else {
                List<Region> regions = costSavingCloudClient.listRegions();
                gcpRegions = regions.stream().map(Region::getName).collect(Collectors.toList());
            }

            // One zone listing per region, so N regions cost N remote calls. A region whose
            // listing throws ends the loop, and the catch below also discards the regions already
            // filled in.
            for (String regionName : gcpRegions) {
                List<Zone> zones = costSavingCloudClient.listZones(regionName);
                gcpRegionZones.put(regionName, zones.stream().map(Zone::getName).collect(Collectors.toList()));
                System.out.println("Gcp region zone" + gcpRegionZones.toString());
            }
            logger.info("Successfully initialized GCP regions and zones.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize GCP regions and zones: " + e.getMessage(), e);
            // On any failure both static collections are emptied, so later discovery that walks
            // regions or zones finds nothing rather than a partial set; project-wide discovery
            // such as snapshots and buckets does not read them and is unaffected.
            gcpRegions = Collections.emptyList();
            gcpRegionZones = new ConcurrentHashMap<>();
        }
    }

    /**
     * Runs the operation until it returns, making at most maxRetries + 1 attempts with delayMillis
     * between them, and rethrows the exception from the last attempt unchanged. For example
     * maxRetries 3 with delay 1000 allows four calls and up to three seconds of sleep, while
     * maxRetries 1 allows two calls. An interrupt during the sleep escapes as InterruptedException
     * in place of the operation's error.
     */
    private <T> T retry(Retryable<T> operation, int maxRetries, long delayMillis) throws Exception {
        int attempts = 0;
        while (true) {
            try {
                return operation.run();
            } catch (Exception e) {
                // attempts counts failures already retried, so the check fires on failure number
                // maxRetries + 1; with maxRetries 0 the first failure is rethrown at once.
                if (attempts >= maxRetries) {
                    throw e;
                }
                logger.warning("Operation failed, retrying... Attempt " + (attempts + 1) + "/" + maxRetries + ". Error: " + e.getMessage());
                Thread.sleep(delayMillis);
                attempts++;
            }
        }
    }

    //---------------------------- Overridden methods  ------------------------------//
    /**
     * Discovers disks in every zone of the configured GCP regions.
     * Errors are logged; zones that fail contribute no resources.
     *
     * @return A list of CloudResource objects representing the discovered volumes.
     */
    @Override
    public List<CloudResource> discover_volumes() {
        // Nothing is fetched while the calls are built: each DiscoveryCall only captures its zone
        // and projectId, and the listing happens when DiscoveryCallExecutor runs them.
        List<CloudResource> discoveredVolumes = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();

        for (String region : gcpRegions) {
            String projectId = gcpDataSource.getProjectId();
            // A region with no entry in the zone map, such as after a failed zone listing, adds no
            // calls instead of throwing.
            List<String> zonesInRegion = gcpRegionZones.getOrDefault(region, Collections.emptyList());
            
            for (String zone : zonesInRegion) {
                Map<String, Object> params = new HashMap<>();
                params.put("projectId", projectId);
                params.put("zone", zone);

                // The lambda reads its zone back from the call's params rather than from the loop
                // variable. listDisks receives only that zone; projectId is used solely to stamp
                // the mapped resources.
                discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                    String currentZone = (String) dCall.getParam("zone");
                    try {
                        // Up to four attempts one second apart. A failure while listing or while
                        // mapping any single disk, such as a timestamp that does not parse, is
                        // caught below and drops every disk in that zone.
                        List<Disk> disks = retry(() -> costSavingCloudClient.listDisks(currentZone), 3, 1000);
                        List<CloudResource> resources = new ArrayList<>();
                        for (Disk disk : disks) {
                            resources.add(createCloudResourceFromGcpDisk(disk, projectId, currentZone));
                        }
                        return resources;
                    } catch (Exception e1) {
                        logger.log(Level.SEVERE, "Error discovering disks in zone " + currentZone + ": " + e1.getMessage(), e1);
                        return Collections.<CloudResource>emptyList(); 
                    }
                }));
            }
        }

        // If the executor itself throws, addAll never runs and the method returns an empty list
        // even when some calls succeeded.
        try {
            discoveredVolumes.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing disk discovery calls: " + e.getMessage(), e);
        }
        return discoveredVolumes;
    }

    /**
     * Discovers instances in every zone of the configured GCP regions.
     * Errors are logged; zones that fail contribute no resources.
     *
     * @return A list of CloudResource objects representing the discovered instances.
     */
    @Override
    public List<CloudResource> discover_instances() {
        // Same per-zone fan-out as discover_volumes, but the client receives the whole params map
        // with projectId and zone, and each call is retried only once, so at most two attempts.
        List<CloudResource> discoveredInstances = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();

        for (String region : gcpRegions) {
            String projectId = gcpDataSource.getProjectId();
            List<String> zonesInRegion = gcpRegionZones.getOrDefault(region, Collections.emptyList());
            for (String zone : zonesInRegion) {
                Map<String, Object> params = new HashMap<>();
                params.put("projectId", projectId);
                params.put("zone", zone);

                discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                    String currentZone = (String) dCall.getParam("zone");
                    try {
                        Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeInstances(params), 1, 1000);
                        List<CloudResource> resources = new ArrayList<>();
                        // An empty result map means no instances in the zone; a non-empty one must
                        // carry the list under the key Instances.
                        if (!resultMap.isEmpty()) {
                            List<Instance> instances = (List<Instance>) resultMap.get("Instances");
                            for (Instance instance : instances) {
                                // Each mapped instance makes its own machine-type lookup through
                                // the client, without retry, so a zone with K instances costs K
                                // extra remote calls.
                                resources.add(createCloudResourceFromGcpInstance(instance, projectId, currentZone));
                            }
                        }
                        return resources;
                    } catch (Exception e1) {
                        logger.log(Level.SEVERE, "Error discovering instances in zone " + currentZone + ": " + e1.getMessage(), e1);
                        return Collections.<CloudResource>emptyList();
                    }
                }));
            }
        }

        try {
        	discoveredInstances.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing instance discovery calls: " + e.getMessage(), e);
        }
        return discoveredInstances;
    }

    /**
     * Snapshots are project-wide, so a single DiscoveryCall is built however many regions are
     * configured. The client is called with null instead of the params map built here, so that map
     * never reaches it.
     */
    @Override
    public List<CloudResource> discover_snapshots() {
        List<CloudResource> discoveredSnapshots = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId(); // Snapshots are global
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId); 
        
        discoveryCalls.add(new DiscoveryCall(params, dCall -> {
            try {
                // Three retries, four attempts in all; the snapshot list is read from the key
                // Snapshots.
                Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeSnapshots(null), 3, 1000);
                List<Snapshot> snapshots = (List<Snapshot>) resultMap.get("Snapshots");
                
                List<CloudResource> resources = new ArrayList<>();
                for (Snapshot snapshot : snapshots) {
                    resources.add(createCloudResourceFromGcpSnapshot(snapshot, projectId));
                }
                return resources;
            } catch (Exception e1) {
				logger.log(Level.SEVERE, "Error discovering snapshots: " + e1.getMessage(), e1);
                return Collections.<CloudResource>emptyList();
            }
        }));

        try {
            discoveredSnapshots.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing snapshot discovery calls: " + e.getMessage(), e);
        }
        return discoveredSnapshots;
    }

    /**
     * One DiscoveryCall per configured region with no zone fan-out; the client receives projectId
     * and region, and every address is stamped with the region it was listed under rather than one
     * read from the address.
     */
    @Override
    public List<CloudResource> discover_ip_addresses() {
        List<CloudResource> discoveredAddresses = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        for (String region : gcpRegions) {
            String projectId = gcpDataSource.getProjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectId);
            params.put("region", region);

            discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                String currentRegion = (String) dCall.getParam("region");
                try {
                    // Up to four attempts per region; a region whose listing still fails
                    // contributes no addresses while the others are kept.
                    Map<String, Object> results = retry(() -> costSavingCloudClient.describeAddresses(params), 3, 1000);
                    List<Address> addresses = (List<Address>) results.get("Addresses");
                    List<CloudResource> resources = new ArrayList<>();
                    for (Address address : addresses) {
                        resources.add(createCloudResourceFromGcpAddress(address, projectId, currentRegion));
                    }
                    return resources;
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "Error discovering IP addresses in region " + currentRegion + ": " + e1.getMessage(), e1);
                    return Collections.<CloudResource>emptyList();
                }
            }));
        }
        
        try {
        	discoveredAddresses.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing IP address discovery calls: " + e.getMessage(), e);
        }
        return discoveredAddresses;
    }

    /**
     * Buckets are listed once, with no region or project argument to the client. Each bucket then
     * costs three more retried calls in createCloudResourceFromGcpBucket, so a project with B
     * buckets makes at least 1 + 3B requests.
     */
    @Override
    public List<CloudResource> discover_buckets() {
        List<CloudResource> discoveredBuckets = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        // Buckets are listed once for the whole project
        String projectId = gcpDataSource.getProjectId();
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId);
        discoveryCalls.add(new DiscoveryCall(params, dCall -> {
            try {
                Map<String, Object> results = retry(() -> costSavingCloudClient.listBuckets(), 3, 1000);
                List<Bucket> buckets = (List<Bucket>) results.get("Buckets");
                List<CloudResource> resources = new ArrayList<>();
                for (Bucket bucket : buckets) {
                    resources.add(createCloudResourceFromGcpBucket(bucket, projectId));
                }
                return resources;
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Error discovering buckets: " + e1.getMessage(), e1);
                return Collections.<CloudResource>emptyList();
            }
        }));
        try {
            discoveredBuckets.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing bucket discovery calls: " + e.getMessage(), e);
        }
        return discoveredBuckets;
    }


    /**
     * Lists synchronously without a DiscoveryCall, and the params map given to the client is
     * empty. Each instance's region comes from the instance itself rather than from the configured
     * region list.
     */
    @Override
    public List<CloudResource> discover_cloudsql_instances() {
        List<CloudResource> discoveredInstances  = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        try { 
            Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeSqlInstances(params), 3, 1000);
            // An empty map is read as no instances; a non-empty one must carry the list under
            // SqlInstances.
            if (!resultMap.isEmpty()) {
                List<DatabaseInstance> instances = (List<DatabaseInstance>) resultMap.get("SqlInstances");
                for (DatabaseInstance instance : instances) {
                    String region = instance.getRegion();
                    discoveredInstances.add(createCloudResourceFromSqlInstance(instance, region));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error discovering Cloud SQL instances: " + e.getMessage(), e);
        }
        return discoveredInstances ;
    }
	

    /**
     * One DiscoveryCall per configured region with projectId and region in params, retried once
     * for two attempts in all. The mapped backups carry the backup's own location but no
     * RESREGION.
     */
    @Override
    public List<CloudResource> discover_cloudsql_backups() {
        List<CloudResource> discoveredBackups = new ArrayList<>();
    	List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();

        for (String region : gcpRegions) {
            Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectId);
            params.put("region", region);

            discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                String currentRegion = (String) dCall.getParam("region");
                try {
                    Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeSqlBackups(params), 1, 1000);
                    List<CloudResource> resources = new ArrayList<>();
                    if (!resultMap.isEmpty()) {
                        List<BackupRun> backups = (List<BackupRun>) resultMap.get("SqlBackups");
                        for (BackupRun backup : backups) {
                            resources.add(createCloudResourceFromSqlBackup(backup, projectId));
                        }
                    }
                    return resources;
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "Error discovering Cloud SQL backups in region " + currentRegion + ": " + e1.getMessage(), e1);
                    return Collections.<CloudResource>emptyList();
                }
            }));
        }

        try {
            discoveredBackups.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing Cloud SQL backup discovery calls: " + e.getMessage(), e);
        }
        return discoveredBackups;
    }
	
    /**
     * Lists datasets once for the project, synchronously and without a DiscoveryCall. Both checks
     * must pass before reading, so a map without the BigQueryDatasets key yields an empty list
     * without error.
     */
    public List<CloudResource> discover_bigquery_datasets() {
        List<CloudResource> resources = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId);
		try {
			Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeBigQueryDatasets(params), 3, 1000);
			
	        if (!resultMap.isEmpty() && resultMap.containsKey("BigQueryDatasets")) {
	            List<Dataset> datasets = (List<Dataset>) resultMap.get("BigQueryDatasets");
				for (Dataset dataset : datasets) {
					resources.add(createCloudResourceFromBigQueryDataset(dataset, projectId));
				}
			}
		} catch (Exception e) {
	        logger.log(Level.SEVERE, "Failed to discover BigQuery Datasets: " + e.getMessage(), e);
		}
        return resources;
    }
	
    /**
     * One call per configured region, each allowed four attempts; the region recorded on each
     * function is the one it was listed under, not a value read from the function.
     */
    @Override
    public List<CloudResource> discover_cloud_functions() {
        List<CloudResource> discoveredFunctions = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();

        for (String region : gcpRegions) {
            Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectId);
            params.put("region", region);

            discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                String currentRegion = (String) dCall.getParam("region");
                try {
                    Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeCloudFunctions(params), 3, 1000);
                    List<CloudResource> resources = new ArrayList<>();
                    if (!resultMap.isEmpty() && resultMap.containsKey("CloudFunctions")) {
                        List<com.google.cloud.functions.v2.Function> functions = (List<Function>) resultMap.get("CloudFunctions");
                        for (Function func : functions) {
                            resources.add(createCloudResourceFromCloudFunction(func,currentRegion));
                        }
                    }
                    return resources;
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "Error discovering Cloud Functions in region " + currentRegion + ": " + e1.getMessage(), e1);
                    return Collections.<CloudResource>emptyList();
                }
            }));
        }
        try {
            discoveredFunctions.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing Cloud Function discovery calls: " + e.getMessage(), e);
        }
        return discoveredFunctions;
    }
    
	/**
	 * Per configured region, like discover_cloud_functions, with the Redis list read from the key
	 * RedisInstances and each call allowed four attempts.
	 */
	public List<CloudResource> discover_redis_instances() {
        List<CloudResource> discoveredInstances = new ArrayList<>();
        List<CloudResource> crList = new ArrayList<>(); 
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();

        for (String region : gcpRegions) {
        	Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectId);
            params.put("region", region);

            discoveryCalls.add(new DiscoveryCall(params, dCall -> {
                String currentRegion = (String) dCall.getParam("region");
                try {
                    Map<String, Object> resultMap  = retry(() -> costSavingCloudClient.describeRedisInstances(params), 3, 1000);
    				List<CloudResource> resources = new ArrayList<>();
    				if (!resultMap.isEmpty() && resultMap.containsKey("RedisInstances")) {
                        List<com.google.cloud.redis.v1.Instance> instances = (List<com.google.cloud.redis.v1.Instance>) resultMap.get("RedisInstances");
                        for (com.google.cloud.redis.v1.Instance instance : instances) {
                            // extractResourceNameFromUrl returns a plain region name such as
                            // us-central1 unchanged, because it contains no slash.
                            String instanceRegion = extractResourceNameFromUrl(currentRegion);
                            resources.add(createCloudResourceFromRedisInstance(instance, instanceRegion, projectId));
                        }
                    }
    				return resources;
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "Error discovering Redis instances in location " + currentRegion + ": " + e1.getMessage(), e1);
                    return Collections.<CloudResource>emptyList();
                } 
            }));
        }
        try {
        	discoveredInstances.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing Redis instance discovery calls: " + e.getMessage(), e);
        }
        return discoveredInstances;
    }
	
    /**
     * One aggregated call for the whole project with only projectId in params; the mapper stamps
     * every service with region global.
     */
    @Override
    public List<CloudResource> discover_cdn_endpoints() {
        List<CloudResource> discoveredEndpoints = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();
        Map<String, Object> params = new HashMap<>();

        params.put("projectId", projectId);
        discoveryCalls.add(new DiscoveryCall(params, dCall -> {
            try {
                Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeCdnBackendServices(params), 3, 1000);
                List<CloudResource> resources = new ArrayList<>();
                if (!resultMap.isEmpty() && resultMap.containsKey("CdnBackendServices")) {
                    List<BackendService> services = (List<BackendService>) resultMap.get("CdnBackendServices");
                    for (BackendService service : services) {
                        resources.add(createCloudResourceFromBackendService(service, projectId));
                    }
                }
                return resources;
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Error discovering CDN Backend Services (Aggregated): " + e1.getMessage(), e1);
                return Collections.<CloudResource>emptyList();
            }
        }));

        try {
            discoveredEndpoints.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing CDN Backend Services discovery call: " + e.getMessage(), e);
        }
        return discoveredEndpoints;
    }

    /**
     * A single call with region set to "-", the wildcard location in GKE list requests, so one
     * request covers clusters in every location. That same "-" is what each cluster receives as
     * RESREGION; its actual location is kept in GKE_CLUSTER_LOCATION.
     */
    @Override
    public List<CloudResource> discover_gke_clusters() {
        List<CloudResource> discoveredClusters = new ArrayList<>();
        List<DiscoveryCall> discoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();
        
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId);
        params.put("region", "-");
        
        discoveryCalls.add(new DiscoveryCall(params, dCall -> {
            String currentRegion = (String) dCall.getParam("region");
            try {
                Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeGkeClusters(params), 3, 1000);
                List<CloudResource> resources = new ArrayList<>();
                if (!resultMap.isEmpty() && resultMap.containsKey("GkeClusters")) {
                    List<Cluster> clusters = (List<Cluster>) resultMap.get("GkeClusters");
                    for (Cluster cluster : clusters) {
                        resources.add(createCloudResourceFromGkeCluster(cluster, projectId, currentRegion));
                    }
                }
                return resources;
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Error discovering GKE Clusters in region " + currentRegion + ": " + e1.getMessage(), e1);
                return Collections.<CloudResource>emptyList();
            }
        }));

        try {
            discoveredClusters.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(discoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing GKE Cluster discovery calls: " + e.getMessage(), e);
        }
        return discoveredClusters;
    }

    /**
     * Runs a full cluster discovery first, so calling both discover_gke_clusters and this method
     * lists clusters twice. Each discovered cluster yields one DiscoveryCall carrying its location
     * and name.
     */
    @Override
    public List<CloudResource> discover_gke_node_pools() {
        List<CloudResource> discoveredClusters = discover_gke_clusters();
        List<CloudResource> discoveredNodePools = new ArrayList<>();
        List<DiscoveryCall> nodePoolDiscoveryCalls = new ArrayList<>();
        String projectId = gcpDataSource.getProjectId();
        
        for (CloudResource clusterResource : discoveredClusters) {
            // toString is called directly on both props, so every cluster resource must carry
            // GKE_CLUSTER_LOCATION and RESNAME, as createCloudResourceFromGkeCluster sets them.
            String location = clusterResource.getProp(CloudResource.ResPropName.GKE_CLUSTER_LOCATION.label).toString();
            String clusterName = clusterResource.getProp(CloudResource.ResPropName.RESNAME.label).toString();
            
            Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectId);
            params.put("location", location);
            params.put("clusterName", clusterName);

            nodePoolDiscoveryCalls.add(new DiscoveryCall(params, dCall -> {
                String currentRegion = (String) dCall.getParam("location");
                String currentClusterName = (String) dCall.getParam("clusterName");
                try {
                    // Four attempts per cluster; a cluster whose pools cannot be listed
                    // contributes nothing while the pools of other clusters are still returned.
                    Map<String, Object> resultMap = retry(() -> costSavingCloudClient.describeGkeNodePools(params), 3, 1000);
                    List<CloudResource> resources = new ArrayList<>();
                    if (!resultMap.isEmpty() && resultMap.containsKey("GkeNodePools")) {
                        List<NodePool> nodePools = (List<NodePool>) resultMap.get("GkeNodePools");
                        for (NodePool nodePool : nodePools) {
                            resources.add(createCloudResourceFromGkeNodePool(nodePool, projectId, currentRegion, currentClusterName));
                        }
                    }
                    return resources;
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "Error discovering GKE Node Pools for cluster " + currentClusterName + ": " + e1.getMessage(), e1);
                    return Collections.<CloudResource>emptyList();
                }
            }));
        }
        try {
            discoveredNodePools.addAll(DiscoveryCallExecutor.executeDiscoveryCalls(nodePoolDiscoveryCalls));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing GKE Node Pool discovery calls: " + e.getMessage(), e);
        }
        return discoveredNodePools;
    }

    //--------------------------------- DISK MAPPING  ------------------------------//
    // volume data method 
    private CloudResource createCloudResourceFromGcpDisk(Disk disk, String projectId, String zone) {
        // setCds takes the data source from the bound client cast to GcpCloudClient, as every
        // mapper here does, while DATASOURCENAME comes from this object's gcpDataSource. Resource
        // id and console link are both the disk's self link.
        CloudResource cr = new CloudResource();
        System.out.println("Disk value--------" + disk.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(disk.getSelfLink());
        cr.setResourceType(CloudResource.ResourceType.VOLUME);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, disk.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, disk.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        // Region is derived from the zone name: us-central1-a gives us-central1.
        cr.setProp(CloudResource.ResPropName.RESREGION.label, extractRegionFromZone(zone)); 
        cr.setProp(CloudResource.ResPropName.GCP_ZONE.label, zone);
        cr.setProp(CloudResource.ResPropName.VOLTYPE.label, extractResourceNameFromUrl(disk.getType())); 
        cr.setProp(CloudResource.ResPropName.VOLSIZE.label, disk.getSizeGb());
        cr.setProp(CloudResource.ResPropName.VOLSTATUS.label, disk.getStatus());
        // OffsetDateTime parses the RFC 3339 creation timestamp, which is stored as epoch seconds.
        cr.setProp(CloudResource.ResPropName.GCPDISKCREATEDAT.label, OffsetDateTime.parse(disk.getCreationTimestamp()).toInstant().getEpochSecond());
        cr.setProp(CloudResource.ResPropName.RESTAGS.label, disk.getLabels());
        cr.setProp(CloudResource.ResPropName.GCP_DISK_USER_COUNT.label, disk.getUsersCount());
        cr.setProp(CloudResource.ResPropName.GCP_DISK_IMAGE.label,disk.getSourceImage());
        cr.setProp(CloudResource.ResPropName.GCP_DISK_IMAGEID.label, disk.getSourceImageId());
        cr.setProp(CloudResource.ResPropName.PROVISIONEDIOPS.label, disk.getProvisionedIops());
        cr.setProp(CloudResource.ResPropName.PROVISIONED_THROUGHPUT.label,disk.getProvisionedThroughput());
        // An empty attach or detach timestamp becomes the string None, otherwise epoch seconds as
        // a Long, so readers of these two props must accept either type.
        cr.setProp(CloudResource.ResPropName.GCP_DISK_LASTATTACHED.label, disk.getLastAttachTimestamp().isEmpty() ? "None" : Long.valueOf(OffsetDateTime.parse(disk.getLastAttachTimestamp()).toInstant().getEpochSecond()));
        cr.setProp(CloudResource.ResPropName.GCP_DISK_LASTDETTACHED.label, disk.getLastDetachTimestamp().isEmpty() ? "None" : Long.valueOf(OffsetDateTime.parse(disk.getLastDetachTimestamp()).toInstant().getEpochSecond()));
        return cr;
    }


    //------------------------------------ INSTANCE 
    private CloudResource createCloudResourceFromGcpInstance(Instance instance, String projectId, String zone) {
    	// Looks up the machine type's CPU and memory through the client before building the
    	// resource. The machine type is cut from its URL to the last segment, so
    	// zones/us-central1-a/machineTypes/n2-standard-4 gives n2-standard-4, and that short name
    	// is used for the lookup and for both INSFALVOR and INSTYPE.
    	System.out.println("Instance value--------"+instance.getSourceMachineImage());
    	
    	String machineType = extractResourceNameFromUrl(instance.getMachineType());
    	Map<String, Object> instanceTypeParam = new HashMap<>();
        instanceTypeParam.put("zone", zone);
        instanceTypeParam.put("projectId",projectId);
        instanceTypeParam.put("machineType", machineType);
    	List<InstanceType> instanceType = costSavingCloudClient.describeInstanceTypes(instanceTypeParam);
    	
        CloudResource cr = new CloudResource();
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(instance.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_ID.label, instance.getId());
        cr.setProp(CloudResource.ResPropName.INSDISKS.label,convertInstanceDiskList(instance.getDisksList()));
        cr.setProp(CloudResource.ResPropName.INSNETWORKS.label, convertInstanceNetworkList(instance.getNetworkInterfacesList()));
        cr.setResourceType(CloudResource.ResourceType.INSTANCE);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, instance.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, instance.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        cr.setProp(CloudResource.ResPropName.RESREGION.label, extractRegionFromZone(zone)); 
        cr.setProp(CloudResource.ResPropName.GCP_ZONE.label, zone);
        cr.setProp(CloudResource.ResPropName.INSFALVOR.label, machineType);
        cr.setProp(CloudResource.ResPropName.INSTYPE.label, machineType);
        // Only the creation time is converted to epoch seconds; the last start, stop and suspend
        // timestamps below are stored as the raw strings.
        cr.setProp(CloudResource.ResPropName.INSCREATEDAT.label, OffsetDateTime.parse(instance.getCreationTimestamp()).toInstant().getEpochSecond());
        cr.setProp(CloudResource.ResPropName.INSSTATUS.label, instance.getStatus());
        cr.setProp(CloudResource.ResPropName.DATASOURCETYPE.label, DataSourceType.GCP.toString());
        // The value is the name of the first network interface, not a network URL, or N/A when the
        // instance has none.
        cr.setProp(CloudResource.ResPropName.INSVPCNAME.label, extractNetworkName(instance.getNetworkInterfacesList())); // Extract network name
        cr.setProp(CloudResource.ResPropName.RESTAGS.label, instance.getLabelsMap());
		cr.setProp(CloudResource.ResPropName.INSLASTSTART.label, instance.getLastStartTimestamp());
		cr.setProp(CloudResource.ResPropName.INSLASTSTOP.label, instance.getLastStopTimestamp());
		cr.setProp(CloudResource.ResPropName.INSLASTSUSPEND.label, instance.getLastSuspendedTimestamp());
		cr.setProp(CloudResource.ResPropName.INSCPUPLATFORM.label, instance.getCpuPlatform());
		// Provisioning model and the preemptible flag record whether the VM already runs as Spot
		// or preemptible, the same fields isSpotEligible re-reads live.
		cr.setProp(CloudResource.ResPropName.GCP_SCHEDULING_PROVISIONINGMODEL.label, instance.getScheduling().getProvisioningModel());
		cr.setProp(CloudResource.ResPropName.GCP_SCHEDULING_ONHOSTMAINTENANCE.label, instance.getScheduling().getOnHostMaintenance());
		cr.setProp(CloudResource.ResPropName.GCP_SCHEDULING_PREEMTIBLE.label, instance.getScheduling().getPreemptible());
		cr.setProp(CloudResource.ResPropName.GCP_SCHEDULING_AUTOMATICRESTART.label, instance.getScheduling().getAutomaticRestart());
		
		// Uses the first entry of the lookup; the lookup must return at least one, since an empty
		// list throws here and the discovery call for that zone then returns nothing.
		InstanceType insType = instanceType.get(0);
		cr.setProp(CloudResource.ResPropName.VCPU.label, insType.getCpu());
		// Memory is stored as text, the lookup's value with " GiB" appended, while VCPU keeps the
		// lookup's own type.
		cr.setProp(CloudResource.ResPropName.VMEMORY.label,insType.getMemory()+" GiB");
      return cr;
    }
    
    
    /**
     * Flattens each attached disk into a map with snake_case keys, keeping the input order; type
     * and source are copied as the API returns them, not shortened to a name.
     */
    public List<Map<String, Object>> convertInstanceDiskList(List<AttachedDisk> diskList){
    	List<Map<String, Object>> convertedList = new ArrayList<>();
    	 for (AttachedDisk disk : diskList) {
             Map<String, Object> fieldMap = new HashMap<>();
             fieldMap.put("boot", disk.getBoot());
             fieldMap.put("mode", disk.getMode());
             fieldMap.put("type", disk.getType());
             fieldMap.put("device_name", disk.getDeviceName());
             fieldMap.put("source", disk.getSource());
             fieldMap.put("disk_size_gb", disk.getDiskSizeGb());
             fieldMap.put("auto_delete", disk.getAutoDelete());
             fieldMap.put("interface", disk.getInterface());
             fieldMap.put("index", disk.getIndex());
             convertedList.add(fieldMap);
         }
    	 return convertedList;
    }
    
    /**
     * Flattens each network interface into a map whose accessConfigs entry is a nested list of one
     * map per access config, with the external NAT address under nat_i_p. An interface with no
     * access configs gets an empty list rather than no key.
     */
    public List<Map<Object, Object>> convertInstanceNetworkList(List<NetworkInterface> networkList){
    	List<Map<Object, Object>> convertedList = new ArrayList<>();
   	 for (NetworkInterface network : networkList) {
            Map<Object, Object> fieldMap = new HashMap<>();
            fieldMap.put("name", network.getName());
            fieldMap.put("network_ip", network.getNetworkIP());
            fieldMap.put("networkid", network.getNetwork());
            fieldMap.put("subnet", network.getSubnetwork());
            List<Map<String, Object>> accessConfigList = new ArrayList<>();
            for(AccessConfig accessConf : network.getAccessConfigsList()) {
            	Map<String, Object> accessConfigFieldMap = new HashMap<>();
            	accessConfigFieldMap.put("name", accessConf.getName());
            	accessConfigFieldMap.put("type", accessConf.getType());
            	accessConfigFieldMap.put("network_tier", accessConf.getNetworkTier());
            	accessConfigFieldMap.put("nat_i_p",accessConf.getNatIP());
            	accessConfigList.add(accessConfigFieldMap);
            }     
            fieldMap.put("accessConfigs", accessConfigList);
            convertedList.add(fieldMap);
        }
   	 return convertedList;
    }
    
    /**
     * Returns the name of the first network interface only; null or empty input gives N/A.
     */
    private String extractNetworkName(List<NetworkInterface> networkInterfaces) {
        if (networkInterfaces != null && !networkInterfaces.isEmpty()) {
            String networkname = networkInterfaces.get(0).getName();
            return networkname;
        }
        return "N/A";
    }

    /**
     * Takes the text after the last slash, then drops everything from the last hyphen on:
     * zones/europe-west1-b gives europe-west1. Null or empty input, a name with no hyphen, or one
     * whose only hyphen is at index 0 gives N/A.
     */
    private String extractRegionFromZone(String zoneUrlOrName) {
        if (zoneUrlOrName != null && !zoneUrlOrName.isEmpty()) {
            String name = zoneUrlOrName.substring(zoneUrlOrName.lastIndexOf('/') + 1);
            int lastHyphen = name.lastIndexOf('-');
            if (lastHyphen > 0) {
                return name.substring(0, lastHyphen);
            }
        }
        return "N/A";
    }
    
    //---------------------------------- SNAPSHOT
    private CloudResource createCloudResourceFromGcpSnapshot(Snapshot snapshot, String projectId) {
        // Snapshots are stored as global, so RESREGION is the literal global and no zone is
        // recorded.
        CloudResource cr = new CloudResource();
        System.out.println("SnapShot value--------" + snapshot.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(snapshot.getSelfLink());
        cr.setResourceType(CloudResource.ResourceType.SNAPSHOT);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, snapshot.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, snapshot.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        // Provisioned size converts the source disk's size in GB to bytes by 1024³: a 10 GB disk
        // gives 10,737,418,240. SNAPSIZE below holds the bytes actually stored, so the two are in
        // the same unit.
        cr.setProp(CloudResource.ResPropName.SNAPSIZEPROVISIONED.label, snapshot.getDiskSizeGb() * 1024L * 1024L * 1024L);
        cr.setProp(CloudResource.ResPropName.SNAPARCH.label, snapshot.getArchitecture());
        cr.setProp(CloudResource.ResPropName.SNAPSIZE.label, snapshot.getStorageBytes());
        cr.setProp(CloudResource.ResPropName.SNAPCREATEDAT.label, OffsetDateTime.parse(snapshot.getCreationTimestamp()).toInstant().getEpochSecond());
        cr.setProp(CloudResource.ResPropName.SNAPAUTOCREATED.label, snapshot.getAutoCreated());
        cr.setProp(CloudResource.ResPropName.RESTAGS.label, snapshot.getLabels());
        cr.setProp(CloudResource.ResPropName.SNAPSTATUS.label, snapshot.getStatus());
        cr.setProp(CloudResource.ResPropName.SNAPSOURCEDISK.label, extractResourceNameFromUrl(snapshot.getSourceDisk()));
        cr.setProp(CloudResource.ResPropName.SNAPDOWNLOADBYTES.label, snapshot.getDownloadBytes());
        cr.setProp(CloudResource.ResPropName.RESREGION.label, "global");
        // An empty schedule-policy string is stored as NONE, otherwise the policy is kept as
        // returned.
        cr.setProp(CloudResource.ResPropName.SNAPSCHEDULEPOLICY.label, snapshot.getSourceSnapshotSchedulePolicy().isEmpty() ? "NONE" : snapshot.getSourceSnapshotSchedulePolicy());
        return cr;
    }

    //----------------------- IP ADDRESS 
    private CloudResource createCloudResourceFromGcpAddress(Address address, String projectId, String region) {
        // Region is the one the address was listed under, passed in by discover_ip_addresses.
        CloudResource cr = new CloudResource();
        System.out.println("Addresses------" + address.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(address.getSelfLink());
        cr.setResourceType(CloudResource.ResourceType.IPADDRESS);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, address.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, address.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region); 
        cr.setProp(CloudResource.ResPropName.IPADDRESS.label, address.getAddress());
        cr.setProp(CloudResource.ResPropName.IPADDRSTATE.label, address.getStatus());
        cr.setProp(CloudResource.ResPropName.ADDRESSCREATEDAT.label, OffsetDateTime.parse(address.getCreationTimestamp()).toInstant().getEpochSecond());
        // Only the first user is kept, or None when usersCount is 0; an address with several users
        // records just the first.
        cr.setProp(CloudResource.ResPropName.IPADDRESSUSER.label, address.getUsersCount() > 0 ? address.getUsers(0) : "None");
        cr.setProp(CloudResource.ResPropName.IPADDRESSTYPE.label, address.getAddressType());
        cr.setProp(CloudResource.ResPropName.ADDRESSNETWORKTIER.label, address.getNetworkTier());
        cr.setProp(CloudResource.ResPropName.RESTAGS.label, address.getLabels());
        return cr;
    }

    //------------------------- Bucket
    private CloudResource createCloudResourceFromGcpBucket(Bucket bucket, String projectId) throws IOException {
        // Builds the base properties, then makes three separately retried calls keyed by bucket
        // name: public-access settings, policy status and ACL. A call that still fails is printed
        // and left as an empty map, so its flags fall back to their defaults.
        CloudResource cr = new CloudResource();
        System.out.println("Bucket value--------" + bucket.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(bucket.getSelfLink());
        cr.setResourceType(CloudResource.ResourceType.BUCKETS);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, bucket.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, bucket.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        // Bucket location is lowercased, so US-CENTRAL1 becomes us-central1.
        cr.setProp(CloudResource.ResPropName.RESREGION.label, bucket.getLocation().toLowerCase()); 
        cr.setProp(CloudResource.ResPropName.BKTCREATEDAT.label, bucket.getCreateTime());
        cr.setProp(CloudResource.ResPropName.BKTSTORAGECLASS.label, bucket.getStorageClass().toString());
        cr.setProp(CloudResource.ResPropName.RESTAGS.label, bucket.getLabels());
        cr.setProp(CloudResource.ResPropName.BKTLASTUPDATE.label, bucket.getUpdateTime());
        if (bucket.getOwner() != null) {
            cr.setProp(CloudResource.ResPropName.BKTOWNER.label, bucket.getOwner().toString());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("bucket", bucket.getName());
        
        Map<String, Object> publicAccessBlock = new HashMap<>();
        try {
        	publicAccessBlock = retry(() -> costSavingCloudClient.getPublicAccessBlock(params), 3, 1000);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // getOrDefault with false means a missing key reads the same as a failed call: not
        // prevented and not uniform.
        cr.setProp(CloudResource.ResPropName.BKTPUBLICACCESS.label, publicAccessBlock.getOrDefault("PublicAccessPreventionEnabled", false));
        cr.setProp(CloudResource.ResPropName.BKTUNIFORMACCESS.label, publicAccessBlock.getOrDefault("UniformBucketLevelAccess", false));

        Map<String, Object> bucketPolicyStatus = new HashMap<>();
        try {
        	bucketPolicyStatus = retry(() -> costSavingCloudClient.getBucketPolicyStatus(params), 3, 1000);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        cr.setProp(CloudResource.ResPropName.BKTISPUBLICPOLICY.label, bucketPolicyStatus.getOrDefault("PublicPolicy", false));
        
        Map<String, Object> bucketAcl = new HashMap<>();
        try {
        	bucketAcl = retry(() -> costSavingCloudClient.getBucketAcl(params), 3, 1000);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Three outcomes: no Acls entry gives null, meaning unknown, while a present list gives
        // true or false from isAclPublic.
        if(bucketAcl.get("Acls") != null)
        	cr.setProp(CloudResource.ResPropName.BKTISPUBLICACL.label, isAclPublic(bucketAcl));
        else 
        	cr.setProp(CloudResource.ResPropName.BKTISPUBLICACL.label, null);
        return cr;
    }
    
    //------------------------------ Cloud SQL
    private CloudResource createCloudResourceFromSqlInstance(DatabaseInstance instance, String region) {
        // The resource id is the instance name, not a self link as in most mappers here. Settings
        // and each nested block are optional, so each group of properties is set only when its
        // block exists; missing blocks leave those props unset rather than null.
        try {
            System.out.println("DataBaseInstance--------------" + instance.toPrettyString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        CloudResource cr = new CloudResource();
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(instance.getName());
        cr.setResourceType(CloudResource.ResourceType.CLOUDSQLINSTANCE);

        cr.setProp(CloudResource.ResPropName.RESNAME.label, instance.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, instance.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, instance.getProject());
        cr.setProp(CloudResource.ResPropName.RESREGION.label, instance.getRegion());
        cr.setProp(CloudResource.ResPropName.SQL_CONNECTION_NAME.label, instance.getConnectionName());
        cr.setProp(CloudResource.ResPropName.SQL_DATABASE_VERSION.label, instance.getDatabaseVersion());
        cr.setProp(CloudResource.ResPropName.SQL_BACKENDTYPE.label, instance.getBackendType());
        cr.setProp(CloudResource.ResPropName.SQL_ETAG.label, instance.getEtag());

        if (instance.getSettings() != null) {
            Settings settings = instance.getSettings();
            cr.setProp(CloudResource.ResPropName.SQL_TIER.label, settings.getTier());
            cr.setProp(CloudResource.ResPropName.SQL_STORAGE_SIZE_GB.label, settings.getDataDiskSizeGb());
            cr.setProp(CloudResource.ResPropName.SQL_STORAGE_TYPE.label, settings.getDataDiskType());
            cr.setProp(CloudResource.ResPropName.SQL_AVAILABILITY_TYPE.label, settings.getAvailabilityType());
            cr.setProp(CloudResource.ResPropName.SQL_USER_LABELS.label, settings.getUserLabels());

            if (settings.getBackupConfiguration() != null) {
                BackupConfiguration backup = settings.getBackupConfiguration();
                cr.setProp(CloudResource.ResPropName.SQL_BACKUP_ENABLED.label, backup.getEnabled());
                cr.setProp(CloudResource.ResPropName.SQL_BACKUP_START_TIME.label, backup.getStartTime());
                cr.setProp(CloudResource.ResPropName.SQL_BACKUP_LOCATION.label, backup.getLocation());
                cr.setProp(CloudResource.ResPropName.SQL_BACKUP_PITR_ENABLED.label,  backup.getPointInTimeRecoveryEnabled());
            }

            if (settings.getMaintenanceWindow() != null) {
                MaintenanceWindow mw = settings.getMaintenanceWindow();
                cr.setProp(CloudResource.ResPropName.SQL_MAINTENANCE_DAY.label, mw.getDay());
                cr.setProp(CloudResource.ResPropName.SQL_MAINTENANCE_HOUR.label, mw.getHour());
                cr.setProp(CloudResource.ResPropName.SQL_MAINTENANCE_TRACK.label, mw.getUpdateTrack());
            }

            if (settings.getIpConfiguration() != null) {
                IpConfiguration ipConfig = settings.getIpConfiguration();
                cr.setProp(CloudResource.ResPropName.SQL_IPV4_ENABLED.label, ipConfig.getIpv4Enabled());
                cr.setProp(CloudResource.ResPropName.SQL_PRIVATE_NETWORK.label, ipConfig.getPrivateNetwork());
                cr.setProp(CloudResource.ResPropName.SQL_REQUIRE_SSL.label, ipConfig.getRequireSsl());
            }
            
            // Only max_connections is kept: the loop stops at the first flag with exactly that
            // name and stores its value as the API's string, and all other flags are ignored.
            if (settings.getDatabaseFlags() != null && !settings.getDatabaseFlags().isEmpty()) {
                DatabaseFlags maxConnFlag = null;
                for (DatabaseFlags f : settings.getDatabaseFlags()) {
                    if ("max_connections".equals(f.getName())) {
                        maxConnFlag = f;
                        break;
                    }
                }
                if (maxConnFlag != null) {
                	cr.setProp(CloudResource.ResPropName.SQL_MAX_CONNECTIONS.label, maxConnFlag.getValue());
                }
            }
        }

        cr.setProp(CloudResource.ResPropName.STATE.label, instance.getState());
        cr.setProp(CloudResource.ResPropName.SQL_CREATED_AT.label, instance.getCreateTime());

        if (instance.getReplicaConfiguration() != null) {
        	cr.setProp(CloudResource.ResPropName.SQL_REPLICA_CONFIGURATION.label, instance.getReplicaConfiguration());
        }

        return cr;
    }

    //------------------------------ Backup
    private CloudResource createCloudResourceFromSqlBackup(BackupRun backup, String projectId) {
        // The self link serves as resource id, RESNAME and console link alike. Start, end,
        // enqueued and window times are stored as the API's strings, not epoch seconds.
        CloudResource cr = new CloudResource();
        try {
			System.out.println("sql backup----" + backup.toPrettyString());
		} catch (IOException e) {
			e.printStackTrace();
		}
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceType(CloudResource.ResourceType.CLOUDSQLBACKUP);
        cr.setResourceId(backup.getSelfLink());
        cr.setProp(CloudResource.ResPropName.RESNAME.label, backup.getSelfLink());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, backup.getSelfLink());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_ID.label, backup.getId());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_KIND.label, backup.getBackupKind());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_TYPE.label, backup.getType());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_DESCRIPTION.label, backup.getDescription());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_DATABASE_VERSION.label, backup.getDatabaseVersion());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_INSTANCE.label, backup.getInstance());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_LOCATION.label, backup.getLocation());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_STATUS.label, backup.getStatus());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_START_TIME.label, backup.getStartTime());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_END_TIME.label, backup.getEndTime());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_ENQUEUED_TIME.label, backup.getEnqueuedTime());
        cr.setProp(CloudResource.ResPropName.CLOUDSQL_BACKUP_WINDOW_START_TIME.label, backup.getWindowStartTime());
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        return cr;
    }
    
    //-------------------------  Redis instance
    private CloudResource createCloudResourceFromRedisInstance(com.google.cloud.redis.v1.Instance instance, String region, String projectId) {
    	// Resource id and RESNAME are both the full instance name as the API returns it.
    	// Persistence mode and state are stored as enum names, and create time as the whole
    	// seconds of the protobuf timestamp, with nanos dropped.
    	System.out.println("Redis Intances---------"+instance.toString());
        CloudResource cr = new CloudResource();
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(instance.getName()); 
        cr.setResourceType(CloudResource.ResourceType.REDIS);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, instance.getName());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.RESREGION.label, instance.getLocationId().substring(0, instance.getLocationId().lastIndexOf("-")+1));
        cr.setProp(CloudResource.ResPropName.REDIS_VERSION.label, instance.getRedisVersion());
        cr.setProp(CloudResource.ResPropName.REDIS_TIER.label, instance.getTier());
        cr.setProp(CloudResource.ResPropName.REDIS_MEMORY_SIZE_GB.label, instance.getMemorySizeGb());
        cr.setProp(CloudResource.ResPropName.REDIS_HOST.label, instance.getHost());
        cr.setProp(CloudResource.ResPropName.REDIS_PORT.label, instance.getPort());
        cr.setProp(CloudResource.ResPropName.REDIS_AUTHORIZED_NETWORK.label, instance.getAuthorizedNetwork());
        cr.setProp(CloudResource.ResPropName.REDIS_PERSISTENCE_MODE.label, instance.getPersistenceConfig().getPersistenceMode().name());
        cr.setProp(CloudResource.ResPropName.REDIS_MAINTENANCE_VERSION.label, instance.getMaintenanceVersion());
        cr.setProp(CloudResource.ResPropName.STATE.label, instance.getState().name());
        cr.setProp(CloudResource.ResPropName.REDIS_CREATE_TIME.label, instance.getCreateTime().getSeconds());
        cr.setProp(CloudResource.ResPropName.REDIS_ALTERNATE_LOCATION_ID.label, instance.getAlternativeLocationId());
        cr.setProp(CloudResource.ResPropName.REDIS_RESERVED_IP_RANGE.label, instance.getReservedIpRange());
        cr.setProp(CloudResource.ResPropName.REDIS_CURRENT_LOCATION.label, instance.getCurrentLocationId());
        cr.setProp(CloudResource.ResPropName.REDIS_PERSISTENCE_IAM_IDENTITY.label, instance.getPersistenceIamIdentity());
        cr.setProp(CloudResource.ResPropName.REDIS_CONNECT_MODE.label, instance.getConnectMode());
        cr.setProp(CloudResource.ResPropName.REDIS_TRANSIT_ENCRYPTION_MODE.label, instance.getTransitEncryptionMode());
        cr.setProp(CloudResource.ResPropName.REDIS_REPLICA_COUNT.label, instance.getReplicaCount());
        cr.setProp(CloudResource.ResPropName.REDIS_READ_REPLICA_MODE.label, instance.getReadReplicasMode());
        return cr;
    }

    //------------------------------ BigQueryDataset
    private CloudResource createCloudResourceFromBigQueryDataset(Dataset dataset, String projectId) {
        // BigQuery reports creation and last-modified times in milliseconds, so both are divided
        // by 1000 into epoch seconds; integer division drops the remainder, so 5,999 ms becomes 5.
        CloudResource cr = new CloudResource();
        System.out.println("Bigquery Dataset--------" + dataset.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(dataset.getSelfLink());
        cr.setResourceType(CloudResource.ResourceType.BIGQUERYDATASET);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, dataset.getDatasetId().toString());
        cr.setProp(CloudResource.ResPropName.CREATEDAT.label, dataset.getCreationTime()/1000);
        cr.setProp(CloudResource.ResPropName.RESREGION.label, dataset.getLocation());
        cr.setProp(CloudResource.ResPropName.LASTMODIFIED.label, dataset.getLastModified()/1000);
        cr.setProp(CloudResource.ResPropName.ETAG.label, dataset.getEtag());
        cr.setProp(CloudResource.ResPropName.DEFAULT_TABLE_LIFETIME.label, dataset.getDefaultTableLifetime());
        cr.setProp(CloudResource.ResPropName.DEFAULT_PARTITION_EXPIRATION.label, dataset.getDefaultPartitionExpirationMs());
        cr.setProp(CloudResource.ResPropName.ENCRYPTION_KEY.label, dataset.getDefaultEncryptionConfiguration().getKmsKeyName());
        cr.setProp(CloudResource.ResPropName.COLLATION.label, dataset.getDefaultCollation());
        cr.setProp(CloudResource.ResPropName.BILLING_MODEL.label, dataset.getStorageBillingModel());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, dataset.getSelfLink());
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, gcpDataSource.getName());
		cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.BIGQUERYDESCRIPTION.label, dataset.getDescription());
        cr.setProp(CloudResource.ResPropName.EXTERNAL_DATA_REF.label, dataset.getExternalDatasetReference());
        return cr;
    }

    //------------------------------ Cloud Function
    private CloudResource createCloudResourceFromCloudFunction(Function function, String region) {
        // Function names are full paths, so RESNAME keeps the part after the last slash,
        // projects/p/locations/r/functions/f giving f, while the resource id keeps the full path.
        // Update time is stored as epoch seconds.
        CloudResource cr = new CloudResource();
        System.out.println("Cloud Function----------------"+function.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceType(CloudResource.ResourceType.CLOUDFUNCTION);
        cr.setResourceId(function.getName());
        cr.setProp(CloudResource.ResPropName.RESNAME.label, function.getName().substring(function.getName().lastIndexOf("/")+1));
        cr.setProp(CloudResource.ResPropName.STATE.label, function.getState().toString());
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.FUNCTION_ENVIRONMENT.label, function.getEnvironment().toString());
        cr.setProp(CloudResource.ResPropName.FUNCTION_UPDATE_TIME.label, function.getUpdateTime().getSeconds());
        cr.setProp(CloudResource.ResPropName.FUNCTION_URL.label, function.getUrl());

        cr.setProp(CloudResource.ResPropName.FUNCTION_SERVICE_CONFIG_AVAILABLE_MEMORY.label, function.getServiceConfig().getAvailableMemory());
        cr.setProp(CloudResource.ResPropName.FUNCTION_SERVICE_CONFIG_CPU.label, function.getServiceConfig().getAvailableCpu());
        cr.setProp(CloudResource.ResPropName.FUNCTION_SERVICE_CONFIG_MAX_CONCURRENCY.label, function.getServiceConfig().getMaxInstanceRequestConcurrency());
        cr.setProp(CloudResource.ResPropName.FUNCTION_SERVICE_CONFIG_MAX_INSTANCE_COUNT.label, function.getServiceConfig().getMaxInstanceCount());
        return cr;
    }

    //------------------------------- CDN
    private CloudResource createCloudResourceFromBackendService(BackendService service, String projectId) {
        // Optional parts are copied only when present: connection draining, CDN policy and IAP
        // through their has checks, and backends and health checks only when non-empty, those two
        // lists being stored as their toString text rather than as lists.
        CloudResource cr = new CloudResource();
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(service.getSelfLink());

        cr.setResourceType(CloudResource.ResourceType.CLOUDCDN);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, service.getName());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, service.getSelfLink());
        cr.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        cr.setProp(CloudResource.ResPropName.RESREGION.label, "global");
        cr.setProp(CloudResource.ResPropName.CDN_ID.label, service.getId());
        cr.setProp(CloudResource.ResPropName.CDN_NAME.label, service.getName());
        cr.setProp(CloudResource.ResPropName.CDN_PROTOCOL.label, service.getProtocol());
        cr.setProp(CloudResource.ResPropName.CDN_PORT.label, service.getPort());
        cr.setProp(CloudResource.ResPropName.CDN_PORT_NAME.label, service.getPortName());
        cr.setProp(CloudResource.ResPropName.CDN_DESCRIPTION.label, service.getDescription());
        cr.setProp(CloudResource.ResPropName.CDN_CREATION_TIMESTAMP.label, service.getCreationTimestamp());
        cr.setProp(CloudResource.ResPropName.CDN_ENABLE.label, service.getEnableCDN());
        cr.setProp(CloudResource.ResPropName.CDN_LOAD_BALANCING_SCHEME.label, service.getLoadBalancingScheme());
        cr.setProp(CloudResource.ResPropName.CDN_SESSION_AFFINITY.label, service.getSessionAffinity());
        cr.setProp(CloudResource.ResPropName.CDN_AFFINITY_COOKIE_TTL_SEC.label, service.getAffinityCookieTtlSec());
        
        if (service.hasConnectionDraining()) {
        	cr.setProp(CloudResource.ResPropName.CDN_CONNECTION_DRAINING_TIMEOUT.label, service.getConnectionDraining().getDrainingTimeoutSec());
        }

        if (service.getBackendsList() != null && !service.getBackendsList().isEmpty()) {
        	cr.setProp(CloudResource.ResPropName.CDN_BACKENDS.label, service.getBackendsList().toString());
        }
        if (service.getHealthChecksList() != null && !service.getHealthChecksList().isEmpty()) {
        	cr.setProp(CloudResource.ResPropName.CDN_HEALTH_CHECKS.label, service.getHealthChecksList().toString());
        }
        if (service.hasCdnPolicy()) {
            BackendServiceCdnPolicy cdnPolicy = service.getCdnPolicy();
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_CACHE_MODE.label, cdnPolicy.getCacheMode());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_CLIENT_TTL.label, cdnPolicy.getClientTtl());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_DEFAULT_TTL.label, cdnPolicy.getDefaultTtl());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_MAX_TTL.label, cdnPolicy.getMaxTtl());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_NEGATIVE_CACHING.label, cdnPolicy.getNegativeCaching());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_REQUEST_COALESCING.label, cdnPolicy.getRequestCoalescing());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_SERVE_WHILE_STALE.label, cdnPolicy.getServeWhileStale());
            cr.setProp(CloudResource.ResPropName.CDN_POLICY_SIGNED_URL_CACHE_MAX_AGE.label, cdnPolicy.getSignedUrlCacheMaxAgeSec());
        }
        
        if (service.hasIap()) {
        	cr.setProp(CloudResource.ResPropName.CDN_IAP_ENABLED.label, service.getIap().getEnabled());
        }
        cr.setProp(CloudResource.ResPropName.CDN_FINGERPRINT.label, service.getFingerprint());
        
        return cr;
    }

    //-------------------------------- GKE clustor
    private CloudResource createCloudResourceFromGkeCluster(Cluster cluster, String projectId, String region) {
        // Records region as passed in, which discover_gke_clusters supplies as "-". Only the first
        // instance group URL is kept.
        CloudResource cr = new CloudResource();
        System.out.println("GKE cluster--------"+cluster.toString());
        cr.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        cr.setResourceId(cluster.getSelfLink());
        cr.setProp(CloudResource.ResPropName.RESNAME.label, cluster.getName());
        cr.setResourceType(CloudResource.ResourceType.GKECLUSTER);
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region); 
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_INITIALNODECOUNT.label, cluster.getInitialNodeCount());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_NETWORKNAME.label, cluster.getNetwork());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_IPV4_CIDR.label, cluster.getClusterIpv4Cidr());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_SUBNETWORK.label, cluster.getSubnetwork());
        // discover_gke_node_pools reads this property to address each cluster's node pools, so it
        // must stay set here.
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_LOCATION.label, cluster.getLocation());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_TIER.label, cluster.getEnterpriseConfig().getClusterTier());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_ETAG.label, cluster.getEtag());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_MANAGED_PROMETHEUS_ENABLED.label, cluster.getMonitoringConfig().getManagedPrometheusConfig().getEnabled());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_SECURITY_POSTURE_MODE.label, cluster.getSecurityPostureConfig().getMode());
        cr.setProp(CloudResource.ResPropName.CLOUDCONSOLELINK.label, cluster.getSelfLink());
        cr.setProp(CloudResource.ResPropName.ZONE.label, cluster.getZone());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_ENDPOINT.label, cluster.getEndpoint());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_INITIAL_CLUSTER_VERSION.label, cluster.getInitialClusterVersion());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_CURRENT_MASTER_VERSION.label, cluster.getCurrentMasterVersion());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_CURRENT_NODE_VERSION.label, cluster.getCurrentNodeVersion());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_CREATE_TIME.label, cluster.getCreateTime());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_INSTANCE_GROUP_URLS.label, cluster.getInstanceGroupUrls(0));
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_STATUS.label, cluster.getStatus());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_SERVICES_IPV4_CIDR.label, cluster.getServicesIpv4Cidr());
        cr.setProp(CloudResource.ResPropName.GKE_CLUSTER_CURRENT_NODE_COUNT.label, cluster.getCurrentNodeCount());
        return cr;
    }

    //---------------------------------- GKE NODE POOL
    
    private CloudResource createCloudResourceFromGkeNodePool(NodePool nodePool, String projectId, String region, String clusterName) {
        // Keeps only identity and placement: name, self link, the location the pools were listed
        // under and the project. The cluster name goes under the literal key ClusterName rather
        // than a ResPropName label.
        CloudResource resource = new CloudResource();
        resource.setCds(((GcpCloudClient) costSavingCloudClient.getCloudClient()).getGcpDataSource());
        resource.setResourceId(nodePool.getSelfLink());
        resource.setProp(CloudResource.ResPropName.RESNAME.label, nodePool.getName());
        resource.setResourceType(CloudResource.ResourceType.GKENODEPOOL);
        resource.setProp(CloudResource.ResPropName.RESREGION.label, region);
        resource.setProp(CloudResource.ResPropName.GCP_PROJECT_ID.label, projectId);
        resource.setProp("ClusterName", clusterName);
        return resource;
    }

    //------------------------------------- helper method
    private String extractResourceNameFromUrl(String url) {
        // Returns the text after the last slash, so regions/us-east1 gives us-east1. With no
        // slash, or a slash only at index 0, the input comes back unchanged, so /disk stays /disk;
        // null or empty gives N/A.
        if (url != null && !url.isEmpty()) {
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash > 0) {
                return url.substring(lastSlash + 1);
            }
            return url;
        }
        return "N/A";
    }

    /**
     * True when any ACL entry grants READER or OWNER to all users or to all authenticated users; a
     * WRITER grant to those entities, or any grant to named users or groups, does not count. An
     * empty or absent list gives false.
     */
    private boolean isAclPublic(Map<String, Object> bucketAcl) {
        List<Acl> acls = (List<Acl>) bucketAcl.getOrDefault("Acls", new ArrayList<>());
        for (Acl acl : acls) {
            Acl.Entity entity = acl.getEntity();
            Acl.Role role = acl.getRole();
            if ((Acl.User.ofAllUsers().equals(entity) || Acl.User.ofAllAuthenticatedUsers().equals(entity))
                && (Acl.Role.READER.equals(role) || Acl.Role.OWNER.equals(role))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Functional interface for operations passed to retry that may throw any Exception.
     */
    @FunctionalInterface
    public interface Retryable<T> {
        /**
         * Unlike Supplier, run may throw checked exceptions, which lets client calls that declare
         * IOException be passed to retry directly.
         */
        T run() throws Exception;
    }


	/**
	 * Walks every zone of every configured region one at a time, without DiscoveryCall, and zones
	 * that still fail after four attempts are printed and skipped.
	 */
	public List<String> getDiskList() {
		List<String> diskList = new ArrayList<>();
		for (String region : gcpRegions) {

            List<String> zonesInRegion = gcpRegionZones.getOrDefault(region, Collections.emptyList());
            for (String zone : zonesInRegion) {
                try {
                    List<Disk> disks = retry(() -> costSavingCloudClient.listDisks(zone), 3, 1000);
                    for (Disk disk : disks) {
                    	// Collects each disk's source-disk field, not the disk's own name or link,
                    	// so a disk with that field unset adds an empty string.
                    	diskList.add(disk.getSourceDisk());
                    }
                } catch (Exception e) {
                    // Log the error but continue
                	e.printStackTrace();
                }
            }
        }
		return diskList;
	}

	/**
	 * Each entry is the exact name of a discover_ method in this class, so renaming one of those
	 * methods leaves a stale string here. The list comes from Arrays.asList and is fixed-size, so
	 * callers cannot add to it.
	 */
	public List<String> getMethodList() {
        return Arrays.asList("discover_volumes", "discover_instances", "discover_snapshots", "discover_ip_addresses", "discover_buckets", "discover_cloudsql_instances", "discover_cloudsql_backups", "discover_redis_instances", "discover_bigquery_datasets", "discover_cloud_functions", "discover_cdn_endpoints", "discover_gke_clusters" , "discover_gke_node_pools" );
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null before iterating.
	 */
	@Override
	public List<CloudResource> discover_rds_instances() {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null.
	 */
	@Override
	public List<CloudResource> discover_rds_snapshots() {
		return null;
	}
	
	/**
	 * Returns null rather than an empty map, whatever the region.
	 */
	@Override
	public Map<String, String> getSnapshotToAmiIdMap(String region) {
		return null;
	}

	/**
	 * Iterates the regions on the passed data source, not the static region list, and fetches
	 * plans per region through the bound client, which must also implement
	 * CommittedUsePlanCloudClient. The cast sits inside the per-region try, so a client without
	 * that interface fails every region and the result is empty. Null results are skipped and
	 * failing regions are logged.
	 */
	@Override
	public List<CommittedUsePlan> getCommittedUsePlans(DataSource dataSource) throws Exception {
		GcpDataSource ds = (GcpDataSource) dataSource;
		List<CommittedUsePlan> curl = new ArrayList<>();
		CloudClientAdapter.getCloudClient(dataSource);
		CostSavingCloudClient costSavingCloudClient = this.costSavingCloudClient;
		
		for(String region : ds.getRegions()) {
			try {
				List<CommittedUsePlan> curList = ((CommittedUsePlanCloudClient) costSavingCloudClient).fetchPlans(region);
				if(curList != null)
					curl.addAll(curList);
			} catch (Exception e) {
				logger.warning("Failed to fetch committed use reports for region {}: {}" + region + e.getMessage());
			}
		}
		return curl;
	}
	
	/**
	 * Returns null for any plan id and leaves the plan untouched.
	 */
	@Override
	public CommittedUsePlan updateCommittedUsePlan(DataSource dataSource, String planId, Map<String, Object> updateDetails) throws Exception {
		return null;
	}

	/**
	 * Same per-region pattern as getCommittedUsePlans, through CommittedUseReportCloudClient,
	 * passing the date range and the data source's name to each fetch. Reports are concatenated in
	 * region order with no de-duplication.
	 */
	@Override
	public List<CommittedUseReport> getCommittedUseReports(DataSource dataSource, Instant startDate, Instant endDate) {
		String dataSourceName = dataSource.getName();
		GcpDataSource ds = (GcpDataSource) dataSource;
		List<CommittedUseReport> curl = new ArrayList<>();
		CostSavingCloudClient costSavingCloudClient = this.costSavingCloudClient;
		
		for(String region : ds.getRegions()) {
			try {
				List<CommittedUseReport> curList = ((CommittedUseReportCloudClient) costSavingCloudClient).fetchReports(startDate, endDate, region, dataSourceName);
				if(curList != null)
					curl.addAll(curList);
			} catch (Exception e) {
				logger.warning("Failed to fetch committed use reports for region {}: {}" + region + e.getMessage());
			}
		}
		return curl;
	}
	
	/**
	 * Returns null rather than an empty list for every region.
	 */
	@Override
	public List<String> getVolumeIds(String region) {
		return null;
	}

	/**
	 * Returns false only for a null or non-instance resource, or when its labels hold
	 * spot-eligible set to false; every other path, including a failed live lookup, returns true.
	 * The live lookup never turns the answer false: it only sets INSSPOTTED to true when the VM
	 * already runs preemptible or with the SPOT provisioning model.
	 */
	@Override
	public boolean isSpotEligible(CloudResource resource) {
	    if (resource == null || resource.getResourceType() != CloudResource.ResourceType.INSTANCE) {
	        logger.warning("Resource is null or not an INSTANCE type. Cannot evaluate eligibility.");
	        return false;
	    }

	    String instanceName = (String) resource.getProp(CloudResource.ResPropName.RESNAME.label);
	    logger.info("Evaluating Spot eligibility for resource: " + instanceName);

	    // Check the policy tags map passed in the request
	    Map<String, Object> labels = (Map<String, Object>) resource.getProp(CloudResource.ResPropName.RESTAGS.label);
	    // getOrDefault with "true" makes an absent label count as eligible; only the text false,
	    // in any letter case, opts out, so values such as no or 0 do not.
	    if (labels != null && "false".equalsIgnoreCase((String) labels.getOrDefault("spot-eligible", "true"))) {
	        logger.info("Resource is explicitly marked as not spot-eligible by a label.");
	        return false;
	    }

	    String zone = (String) resource.getProp(CloudResource.ResPropName.GCP_ZONE.label);
	    String projectId = (String) resource.getProp(CloudResource.ResPropName.GCP_PROJECT_ID.label);
	    
	    // Use the costSavingCloudClient to get a live, accurate state
	    try (InstancesClient instancesClient = ((GcpCloudClient) costSavingCloudClient.getCloudClient()).getComputeInstancesClient(projectId)) {
	        // Reads the current instance by the project, zone and name that discovery put on the
	        // resource; the client is closed when the try block ends.
	        Instance instance = instancesClient.get(projectId, zone, instanceName);

	        // Preemptible is checked before the provisioning model, and either one alone marks the
	        // resource as already spotted.
	        if (instance.hasScheduling()) {
	            if (instance.getScheduling().getPreemptible()) {
	                logger.info("Live check confirms resource is already a Preemptible VM.");
	                resource.setProp(CloudResource.ResPropName.INSSPOTTED.label, true);
	                return true;
	            }
	            if ("SPOT".equals(instance.getScheduling().getProvisioningModel())) {
	                logger.info("Live check confirms resource is already a Spot VM.");
	                resource.setProp(CloudResource.ResPropName.INSSPOTTED.label, true);
	                return true;
	            }
	        }
	    } catch (Exception e) {
	        logger.severe("Failed to describe instance " + instanceName + " from GCP SDK: " + e.getMessage());
	    }
	    
	    logger.info("Resource passed all explicit spot-eligibility policy checks.");
	    return true; // GCP instances are Spot eligible by default unless proven otherwise.
	}

	/**
	 * Decides statefulness from the live disk list and writes the answer under the literal key
	 * tags.isStateful on every path. A failed lookup is logged and counts as not stateful.
	 */
	@Override
	public boolean isStateful(CloudResource resource) {
	    String instanceName = (String) resource.getProp(CloudResource.ResPropName.RESNAME.label);
	    String zone = (String) resource.getProp(CloudResource.ResPropName.GCP_ZONE.label);
	    String projectId = (String) resource.getProp(CloudResource.ResPropName.GCP_PROJECT_ID.label);
	    logger.info("Actively checking statefulness for resource: " + instanceName);

	    boolean isStateful = false;
	    try (InstancesClient instancesClient = ((GcpCloudClient) costSavingCloudClient.getCloudClient()).getComputeInstancesClient(projectId)) {
	        Instance instance = instancesClient.get(projectId, zone, instanceName);
	        
	        // Actively get the live list of attached disks from the SDK
	        for (AttachedDisk disk : instance.getDisksList()) {
	            // A "stateful" disk is a persistent data disk: neither boot disk nor auto-deleted
	            if (!disk.getBoot() && !disk.getAutoDelete()) { 
	                // Example: a boot disk plus one auto-deleted scratch disk gives false, and
	                // adding a data disk with autoDelete off gives true; the loop stops at the
	                // first such disk.
	                isStateful = true;
	                logger.info("Workload is stateful: Found persistent data disk: " + disk.getDeviceName());
	                break;
	            }
	        }
	    } catch (Exception e) {
	        logger.severe("Failed to describe instance disks for " + instanceName + ": " + e.getMessage());
	    }

	    // Store the result in the resource's properties
	    resource.setProp("tags.isStateful", isStateful);
	    return isStateful;
	}

	/**
	 * Looks for the instance in every managed instance group of its zone, listing each group's
	 * members in turn, so a zone with G groups costs at least G + 1 list requests when the
	 * instance is in none. The result goes under the literal key tags.hasRedundancy, and a failed
	 * lookup leaves it false.
	 */
	@Override
	public boolean hasRedundancy(CloudResource resource) {
	    String instanceName = (String) resource.getProp(CloudResource.ResPropName.RESNAME.label);
	    String zone = (String) resource.getProp(CloudResource.ResPropName.GCP_ZONE.label);
	    String projectId = (String) resource.getProp(CloudResource.ResPropName.GCP_PROJECT_ID.label);
	    logger.info("Actively checking redundancy for resource: " + instanceName);
	    
	    // Use the costSavingCloudClient to get a live, accurate state from the SDK
	    try (InstanceGroupManagersClient migClient = ((GcpCloudClient) costSavingCloudClient.getCloudClient()).getComputeInstanceGroupManagersClient(projectId)) {
	        
	        // Live check: List all Managed Instance Groups in the zone
	        for (InstanceGroupManager mig : migClient.list(projectId, zone).iterateAll()) {
	            // The scan stops at the first match, so groups after the one holding the instance
	            // are never listed.
	            for (ManagedInstance managedInstance : migClient.listManagedInstances(projectId, zone, mig.getName()).iterateAll()) {
	                String instanceUrl = managedInstance.getInstance();
	                // Matching on "/" plus the name means an instance web-1 matches a member URL
	                // ending in /web-1 but not one ending in /myweb-1.
	                if (instanceUrl != null && instanceUrl.endsWith("/" + instanceName)) {
	                    logger.info("Workload has redundancy via membership in Managed Instance Group: " + mig.getName());
	                    resource.setProp("tags.hasRedundancy", true);
	                    return true;
	                }
	            }
	        }
	    } catch (Exception e) {
	        logger.severe("Failed to check Managed Instance Groups for " + instanceName + ": " + e.getMessage());
	    }

	    resource.setProp("tags.hasRedundancy", false);
	    return false;
	}

	/**
	 * The same value is returned for every resource; the argument is not read.
	 */
	@Override
	public double getHistoricalInterruptionRisk(CloudResource resource) {
		// Fixed conservative estimate.
		return 0.05;
	}
	
	//-------------------SPOT PRICING-------------------//
	
	
    public Map<String, Object> getSpotPricePerHour(String machineType, String region, String osType, String serviceCode) throws IOException {
		// Prices one Spot VM per hour as vCPUs times the Spot per-core rate plus estimated GB of
		// memory times the Spot per-GB rate, plus a per-vCPU license rate for any OS other than
		// linux. Example: n2-standard-4 gives 4 vCPUs and 15 GB, so rates 0.01 and 0.002 give 0.04
		// + 0.03 = 0.07. The service code must be stored first, as here, because the SKU lookup
		// reads it from the static field.
		COMPUTE_SERVICE_ID = serviceCode;
        List<com.google.api.services.cloudbilling.model.Sku> allSkus = getCachedOrFetchSkus(region);

        // Both lookups throw RuntimeException when no matching SKU exists, which escapes this
        // method alongside the declared IOException.
        Map<String, Object> cpu  = findSpotComponentRate(allSkus, machineType, region, "core");
        Map<String, Object> mem  = findSpotComponentRate(allSkus, machineType, region, "ram");

        double cpuRate    = (double) cpu.get("spotRate"); 
        double memRate    = (double) mem.get("spotRate");
        // vCPU count and memory are derived from the machine-type name alone, not from the
        // instance-type lookup used during discovery.
        int    vcpus      = getVcpuCount(machineType);
        double memoryGb   = getMemoryInGb(machineType);
        
        double totalCost  = (cpuRate * vcpus) + (memRate * memoryGb);

        // Add OS licensing if not Linux
        if (!osType.equalsIgnoreCase("linux")) {
            // osType must be non-null; any value other than linux, ignoring case, triggers a
            // license lookup, and when none matches the rate is 0.0 and the total is unchanged.
            double osRate = findOsLicenseRate(allSkus, osType, region);
            totalCost += (osRate * vcpus);
        }
        
        Map<String, Object> result = new HashMap<>();
        // The total is rounded to four decimals by formatting and parsing back, so 0.070049
        // becomes 0.07.
        result.put("recommended_pricePerHour" , Double.parseDouble(String.format("%.4f", totalCost)));
        result.put("recommended_SpotCpuSkuId" , cpu.get("skuId"));
        result.put("recommended_SpotMemorySkuId" , mem.get("skuId"));
        return result;
    }
    
    /**
     * Returns the first SKU, in list order, that is Spot or preemptible, offered in the region,
     * and whose description mentions both the component and the machine family, with its rate and
     * id. The rate comes from the first pricing info's first tiered rate as units plus nanos over
     * 1e9, so 0 units and 3,500,000 nanos give 0.0035.
     */
    private Map<String, Object> findSpotComponentRate(List<com.google.api.services.cloudbilling.model.Sku> allSkus, String machineType, String region, String component) {
    	for (com.google.api.services.cloudbilling.model.Sku sku : allSkus) {
            // SKUs without a category are skipped; the description must be present, since it is
            // lowercased without a check.
            if (sku.getCategory() == null) continue;
            String desc = sku.getDescription().toLowerCase();
            String usageType = Optional.ofNullable(sku.getCategory().getUsageType()).orElse("").toLowerCase();

            boolean isSpot = desc.contains("spot") || desc.contains("preemptible")
                          || usageType.contains("spot") || usageType.contains("preemptible");

            if (!isSpot) continue;
            if (!sku.getServiceRegions().contains(region)) continue;
            if (!desc.contains(component)) continue;
            // Family matching is a substring test on the description, using n2 for n2-standard-4.
            if (!desc.contains(getMachineFamily(machineType).toLowerCase())) continue;
            
            PricingExpression expr = sku.getPricingInfo().get(0).getPricingExpression();
            Money price = expr.getTieredRates().get(0).getUnitPrice();
            double spotRate = price.getUnits().doubleValue() + price.getNanos() / 1e9;
            Map<String, Object> map = new HashMap<>();
            map.put("spotRate", spotRate);
            map.put("skuId", sku.getSkuId());
            return map;
        }

        // No match is an error rather than a zero rate, so a missing SKU does not price a
        // component at 0.
        throw new RuntimeException("No Spot " + component + " SKU found for " + machineType + " in " + region);
    }
    
    
    /**
     * Everything before the first hyphen: n2-standard-4 gives n2, and a name with no hyphen comes
     * back whole.
     */
    private String getMachineFamily(String machineType) {
        return machineType.split("-")[0]; // e.g. "n2", "e2", "c2"
    }

    /**
     * Estimates memory from the name only, at 3.75 GB per vCPU for standard, 6.5 for highmem, 0.9
     * for highcpu and 4.0 otherwise, the first matching word winning. Example: e2-highcpu-8 gives
     * 8 × 0.9 = 7.2 GB, and e2-medium, with no count in its name, gives 1 × 4.0 = 4.0.
     */
    private double getMemoryInGb(String machineType) {
        if (machineType.contains("standard"))   return getVcpuCount(machineType) * 3.75;
        if (machineType.contains("highmem"))    return getVcpuCount(machineType) * 6.5;
        if (machineType.contains("highcpu"))    return getVcpuCount(machineType) * 0.9;
        return getVcpuCount(machineType) * 4.0; // fallback
    }

    /**
     * Returns the first hyphen-separated part that parses as an integer, so n2-standard-4 gives 4
     * and custom-4-16384 gives 4; a name with no numeric part gives 1.
     */
    private int getVcpuCount(String machineType) {
        for (String part : machineType.split("-")) {
            try { return Integer.parseInt(part); }
            catch (NumberFormatException ignored) {}
        }
        return 1;
    }

    /**
     * Returns the rate of the first license SKU, in list order, whose lowercased description
     * contains osType and which is offered in the region. osType is compared as given, so only a
     * lowercase value can match; unlike the Spot lookup, no match yields 0.0 rather than an error.
     */
    private double findOsLicenseRate(List<com.google.api.services.cloudbilling.model.Sku> allSkus, String osType, String region) {
        for (com.google.api.services.cloudbilling.model.Sku sku : allSkus) {
            if (sku.getCategory() == null) continue;
            String desc = sku.getDescription().toLowerCase();
            if (!desc.contains("license") && !desc.contains("licensing fee")) continue;
            if (!desc.contains(osType)) continue;
            if (!sku.getServiceRegions().contains(region)) continue;

            PricingExpression expr = sku.getPricingInfo().get(0).getPricingExpression();
            Money price = expr.getTieredRates().get(0).getUnitPrice();
            return price.getUnits().doubleValue() + price.getNanos() / 1e9;
        }
        return 0.0; // No licensing found
    }
    
    /**
     * One shared Jackson-based factory, used both to serialise fetched SKUs to JSON strings for
     * storage and to parse stored strings back into Sku objects.
     */
    private static final JacksonFactory JACKSON = JacksonFactory.getDefaultInstance();

    /**
     * Resolves the SKU list through three tiers, in-memory cache, stored copy, billing API, and
     * writes back into the faster tiers on the way out. The cache key and the stored document are
     * per service id only; region reaches just the API fetch, so once a list is cached it is
     * served for every region until it expires.
     */
    private List<Sku> getCachedOrFetchSkus(String region) throws IOException {
        String key = "gcp-skus:" + COMPUTE_SERVICE_ID;
        String filter = String.format("{\"serviceId\": \"%s\"}", COMPUTE_SERVICE_ID);

        // 1) Try in-memory cache
        List<Sku> cached = CacheManagerService.get(
            CacheType.GCPSKU,
            key,
            () -> null,
            Duration.ofHours(24)
        );
        // A null or empty cache entry falls through, so an empty list is never served from memory.
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        // 2) Fallback to the stored copy, if younger than CACHE_TTL_MILLIS
        JSONArray docs = CommonUtil.findByFilter(SKU_COLLECTION_NAME, filter, SKU_DATABASE_NAME);
        // Only the first stored document matching the service id is consulted.
        if (docs != null && !docs.isEmpty()) {
            JSONObject doc = (JSONObject) docs.get(0);
            String ts = (String) doc.get("fetchedAt");
            // The copy is fresh while fetchedAt is later than now minus seven days, 604,800,000
            // ms: fetched three days ago it is used, eight days ago it is skipped and refetched. A
            // document without fetchedAt counts as stale.
            if (ts != null && Instant.now().minusMillis(CACHE_TTL_MILLIS).isBefore(Instant.parse(ts))) {
                JSONArray skusArr = (JSONArray) doc.get("skus");
                List<Sku> dbSkus = new ArrayList<>();
                // Each stored SKU is a JSON string, as written in step 4, and is parsed back
                // through Jackson.
                for (Object o : skusArr) {
                    Sku sku = JACKSON.fromString(o.toString(), Sku.class);
                    dbSkus.add(sku);
                }
                // populate in-memory cache for next time
                CacheManagerService.put(CacheType.GCPSKU, key, dbSkus);
                return dbSkus;
            }
        }

        // 3) Fetch fresh from billing API
        List<Sku> fresh;
        // Any fetch failure is rethrown as IOException with the cause kept, and nothing is cached
        // or stored in that case.
        try {
            fresh = ((GcpCloudClient) costSavingCloudClient.getCloudClient())
                      .fetchAllComputeEngineSkus(COMPUTE_SERVICE_ID, region);
        } catch (Exception e) {
            throw new IOException("Failed to fetch GCP SKUs", e);
        }

        // 4) Persist (update, or insert when the update does not succeed)
        JSONArray arr = new JSONArray();
        // Each SKU is stored as its JSON string form, which step 2 parses back.
        for (Sku s : fresh) {
            arr.add(JACKSON.toString(s));
        }
        JSONObject setDoc = new JSONObject();
        setDoc.put("serviceId", COMPUTE_SERVICE_ID);
        setDoc.put("fetchedAt", Instant.now().toString());
        setDoc.put("skus", arr);

        JSONObject filterObj = new JSONObject();
        filterObj.put("serviceId", COMPUTE_SERVICE_ID);

        // The update sets serviceId, fetchedAt and skus on the document matching serviceId, so a
        // refetch replaces an existing copy in place.
        JSONObject updateObj = new JSONObject();
        updateObj.put("$set", setDoc);
        try {
            JSONObject res = CommonUtil.update(SKU_COLLECTION_NAME, SKU_DATABASE_NAME, filterObj, updateObj);
            // A null reply or a status other than Boolean TRUE is read as nothing updated, and a
            // new document is inserted instead.
            if (res == null || !Boolean.TRUE.equals(res.get("status"))) {
                CommonUtil.insert(SKU_COLLECTION_NAME, CommonUtil.convertTOJSON(setDoc));
            }
        } catch (Exception e) {
            // An update that throws is handled like an unconfirmed one: the document is inserted
            // instead.
            CommonUtil.insert(SKU_COLLECTION_NAME, CommonUtil.convertTOJSON(setDoc));
        }

        // 5) Populate in-memory cache & return
        CacheManagerService.put(CacheType.GCPSKU, key, fresh);
        // The fresh list has just been cached, so the next call for this service id is served from
        // memory.
        return fresh;
    }

}
