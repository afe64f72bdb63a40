/*
 * Holds one discovered cloud resource: its type, its id, and an open-ended property map whose keys
 * are normally ResPropName labels. Callers write the map through setProp and read it through
 * getProp, where a dotted name such as "TagMap.env" addresses one entry of a nested map stored
 * under the first segment. Identity and bookkeeping fields (_id, cloud_resource_hash, meta,
 * lastSeen, DataSourceName) sit outside the map and are left out of toString. lastSeen is read
 * through MongoLongDeserializer, so it accepts both plain numbers and extended-JSON long wrappers.
 */
package com.dorrerio.ccm.model;

import com.dorrerio.DataSource;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

public class CloudResource {	
	/**
	 * Kinds of resource a CloudResource can hold. Every constant's label is spelled exactly like
	 * the constant, including mixed-case ones such as ElastiCache and Lambda, so toString gives
	 * the same text as name(). CloudSQLBackup and CLOUDSQLBACKUP are separate constants whose
	 * labels differ only in case.
	 */
	public static enum ResourceType {
		INSTANCE("INSTANCE"),
		VOLUME("VOLUME"),
		SNAPSHOT("SNAPSHOT"),
		IPADDRESS("IPADDRESS"),
		BUCKETS("BUCKETS"),
		CLUSTER("CLUSTER"),
		ElastiCache("ElastiCache"),
                REDSHIFT("REDSHIFT"),
                CloudSQLBackup("CloudSQLBackup"),
                AMI("AMI"),

		AKS_CLUSTER("AKS_CLUSTER"),
		API("API"),
		ATHENA_NAMED_QUERY("ATHENA_NAMED_QUERY"),
		BIGQUERYDATASET("BIGQUERYDATASET"),
		CLOUDCDN("CLOUDCDN"),
		CLOUDFORMATION("CLOUDFORMATION"),
		CLOUDFRONT_DISTRIBUTION("CLOUDFRONT_DISTRIBUTION"),
		CLOUDFUNCTION("CLOUDFUNCTION"),
		CLOUDSQLBACKUP("CLOUDSQLBACKUP"),
		CLOUDSQLINSTANCE("CLOUDSQLINSTANCE"),
		CLOUDWATCH("CLOUDWATCH"),
		CODEBUILD("CODEBUILD"),
		CODEPIPELINE("CODEPIPELINE"),
		DYNAMODB("DYNAMODB"),
		ECR("ECR"),
		EKS_CLUSTER("EKS_CLUSTER"),
		ELASTIC_BEANSTALK("ELASTIC_BEANSTALK"),
		ELASTIC_LOAD_BALANCER("ELASTIC_LOAD_BALANCER"),
		FARGATE_TASK("FARGATE_TASK"),
		GKECLUSTER("GKECLUSTER"),
		GKENODEPOOL("GKENODEPOOL"),
		GLUE("GLUE"),
		HOSTED_ZONE("HOSTED_ZONE"),
		IAM("IAM"),
		KINESIS("KINESIS"),
		Lambda("Lambda"),
		REDIS("REDIS"),
		SNS("SNS"),
		SQS("SQS"),
		STATE_MACHINE("STATE_MACHINE"),
		VPC("VPC"),
		WORKSPACE("WORKSPACE");

		
		public final String label;
		private ResourceType(String label) {
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}
	}
	
	// Just to help with wide range of property names across services on different cloud platforms
	public static enum ResPropName {
		CLOUDCONSOLELINK("CloudConsoleLink"),
		RESREGION("Region"),
		RESNAME("ResourceName"),
		CUSTOMERRID("CustomerId"),
		DATASOURCENAME("DataSourceName"),
		RESOURCEKEY("resource_key"),
		RESTAGS("TagMap"),

		// EC2
		INSFALVOR("Flavor"),
		INSSECURITYGROUPS("SecurityGroupsMap"),
		INSVPCID("VpcId"),
		INSVPCNAME("VpcName"),

		INSIMAGEID("ImageId"),
		INSCREATEDAT("CreatedAt"),
		DELETEDAT("DeletedAt"),
		INSSPOTTED("Spotted"),
		FIRSTSEEN("FirstSeen"),
		LASTSEEN("LastSeen"),
		ACTIVE("Active"),
		STARTTIME("StartTime"),

		// EBS
		VOLSIZE("VolumeSize"),
		VOLUMEID("VolumeId"),
		VOLTYPE("VolumeType"),
		VOLATTACHED("VolumeAttached"),
		VOLSNAPSHOTID("VolumeSnapShotId"),

		// SNAPSHOT
		SNAPSIZE("snapSzie"),
		SNAPSTATE("snapState"),
		SNAPVOLUME("snapVolumeId"),
		SNAPDESC("snapDescription"),
		
		// BUCKET 
		BKTISPUBLICPOLICY("PublicPolicy"),
		BKTISPUBLICACL("PublicACL"),
		
		// EIP
		IPADDRSTATE("IPAddrState"),
                MAXVAL("MaxValue"),

		// Other discovered properties, shared by the clouds
		ADDRESSCREATEDAT("AddressCreatedAt"),
		ADDRESSNETWORKTIER("AddressNetworkTier"),
		BIGQUERYDESCRIPTION("BigQueryDescription"),
		BILLING_MODEL("BillingModel"),
		BKTCREATEDAT("BucketCreatedAt"),
		BKTLASTUPDATE("BucketLastUpdate"),
		BKTOWNER("BucketOwner"),
		BKTPUBLICACCESS("BucketPublicAccess"),
		BKTSTORAGECLASS("BucketStorageClass"),
		BKTUNIFORMACCESS("BucketUniformAccess"),
		COLLATION("Collation"),
		/**
		 * Shares the label "CreatedAt" with INSCREATEDAT, so writing through either constant's
		 * label fills the same map entry.
		 */
		CREATEDAT("CreatedAt"),
		DATASOURCETYPE("DataSourceType"),
		DEFAULT_PARTITION_EXPIRATION("DefaultPartitionExpiration"),
		DEFAULT_TABLE_LIFETIME("DefaultTableLifetime"),
		DESC("Description"),
		DISCOVERYTYPE("DiscoveryType"),
		ENCRYPTION_KEY("EncryptionKey"),
		ETAG("Etag"),
		EXTERNAL_DATA_REF("ExternalDataRef"),
		INSCPUPLATFORM("CpuPlatform"),
		INSDISKS("Disks"),
		INSLASTSTART("LastStartTime"),
		INSLASTSTOP("LastStopTime"),
		INSLASTSUSPEND("LastSuspendTime"),
		INSNETWORKS("Networks"),
		INSPUBLICIP("PublicIp"),
		INSSTATUS("Status"),
		INSTYPE("InstanceType"),
		IPADDRESS("IpAddress"),
		IPADDRESSTYPE("IpAddressType"),
		IPADDRESSUSER("IpAddressUser"),
		LASTMODIFIED("LastModified"),
		NAMESPACE("Namespace"),
		OSDISKNAME("OsDiskName"),
		OSDISKSIZE("OsDiskSize"),
		OSTYPE("OsType"),
		PROVISIONEDIOPS("ProvisionedIops"),
		PROVISIONED_THROUGHPUT("ProvisionedThroughput"),
		SNAPARCH("snapArchitecture"),
		SNAPAUTOCREATED("snapAutoCreated"),
		SNAPCREATEDAT("snapCreatedAt"),
		SNAPDOWNLOADBYTES("snapDownloadBytes"),
		SNAPSCHEDULEPOLICY("snapSchedulePolicy"),
		SNAPSIZEPROVISIONED("snapSizeProvisioned"),
		SNAPSKUTYPE("snapSkuType"),
		SNAPSOURCEDISK("snapSourceDisk"),
		SNAPSTATUS("snapStatus"),
		STATE("State"),
		STATENAME("StateName"),
		THROUGHPUT("Throughput"),
		VCPU("vCPU"),
		VMEMORY("Memory"),
		VOLATTACHEMNTLENGTH("VolumeAttachmentLength"),
		VOLSTATUS("VolumeStatus"),
		ZONE("Zone"),

		// Azure
		AZURE_DATADISKS("AzureDataDisks"),
		AZURE_DISK_IS_ATTACHED("AzureDiskIsAttached"),
		AZURE_DISK_PROVISIONING_STATE("AzureDiskProvisioningState"),
		AZURE_LICENSE_TYPE("AzureLicenseType"),
		AZURE_PROVISIONING_STATE("AzureProvisioningState"),
		AZURE_RESOURCE_GROUP("AzureResourceGroup"),
		AZURE_SECURITY_TYPE("AzureSecurityType"),
		AZURE_SUBSCRIPTIONID("AzureSubscriptionId"),
		AZURE_VM_SIZE("AzureVmSize"),

		// GCP
		CDN_AFFINITY_COOKIE_TTL_SEC("CdnAffinityCookieTtlSec"),
		CDN_BACKENDS("CdnBackends"),
		CDN_CONNECTION_DRAINING_TIMEOUT("CdnConnectionDrainingTimeout"),
		CDN_CREATION_TIMESTAMP("CdnCreationTimestamp"),
		CDN_DESCRIPTION("CdnDescription"),
		CDN_ENABLE("CdnEnable"),
		CDN_FINGERPRINT("CdnFingerprint"),
		CDN_HEALTH_CHECKS("CdnHealthChecks"),
		CDN_IAP_ENABLED("CdnIapEnabled"),
		CDN_ID("CdnId"),
		CDN_LOAD_BALANCING_SCHEME("CdnLoadBalancingScheme"),
		CDN_NAME("CdnName"),
		CDN_POLICY_CACHE_MODE("CdnPolicyCacheMode"),
		CDN_POLICY_CLIENT_TTL("CdnPolicyClientTtl"),
		CDN_POLICY_DEFAULT_TTL("CdnPolicyDefaultTtl"),
		CDN_POLICY_MAX_TTL("CdnPolicyMaxTtl"),
		CDN_POLICY_NEGATIVE_CACHING("CdnPolicyNegativeCaching"),
		CDN_POLICY_REQUEST_COALESCING("CdnPolicyRequestCoalescing"),
		CDN_POLICY_SERVE_WHILE_STALE("CdnPolicyServeWhileStale"),
		CDN_POLICY_SIGNED_URL_CACHE_MAX_AGE("CdnPolicySignedUrlCacheMaxAge"),
		CDN_PORT("CdnPort"),
		CDN_PORT_NAME("CdnPortName"),
		CDN_PROTOCOL("CdnProtocol"),
		CDN_SESSION_AFFINITY("CdnSessionAffinity"),
		CLOUDSQL_BACKUP_DATABASE_VERSION("CloudSqlBackupDatabaseVersion"),
		CLOUDSQL_BACKUP_DESCRIPTION("CloudSqlBackupDescription"),
		CLOUDSQL_BACKUP_END_TIME("CloudSqlBackupEndTime"),
		CLOUDSQL_BACKUP_ENQUEUED_TIME("CloudSqlBackupEnqueuedTime"),
		CLOUDSQL_BACKUP_ID("CloudSqlBackupId"),
		CLOUDSQL_BACKUP_INSTANCE("CloudSqlBackupInstance"),
		CLOUDSQL_BACKUP_KIND("CloudSqlBackupKind"),
		CLOUDSQL_BACKUP_LOCATION("CloudSqlBackupLocation"),
		CLOUDSQL_BACKUP_START_TIME("CloudSqlBackupStartTime"),
		CLOUDSQL_BACKUP_STATUS("CloudSqlBackupStatus"),
		CLOUDSQL_BACKUP_TYPE("CloudSqlBackupType"),
		CLOUDSQL_BACKUP_WINDOW_START_TIME("CloudSqlBackupWindowStartTime"),
		FUNCTION_ENVIRONMENT("FunctionEnvironment"),
		FUNCTION_SERVICE_CONFIG_AVAILABLE_MEMORY("FunctionServiceConfigAvailableMemory"),
		FUNCTION_SERVICE_CONFIG_CPU("FunctionServiceConfigCpu"),
		FUNCTION_SERVICE_CONFIG_MAX_CONCURRENCY("FunctionServiceConfigMaxConcurrency"),
		FUNCTION_SERVICE_CONFIG_MAX_INSTANCE_COUNT("FunctionServiceConfigMaxInstanceCount"),
		FUNCTION_UPDATE_TIME("FunctionUpdateTime"),
		FUNCTION_URL("FunctionUrl"),
		GCPDISKCREATEDAT("GcpDiskCreatedAt"),
		GCP_DISK_IMAGE("GcpDiskImage"),
		GCP_DISK_IMAGEID("GcpDiskImageId"),
		GCP_DISK_LASTATTACHED("GcpDiskLastAttached"),
		GCP_DISK_LASTDETTACHED("GcpDiskLastDetached"),
		GCP_DISK_USER_COUNT("GcpDiskUserCount"),
		GCP_ID("GcpId"),
		GCP_PROJECT_ID("GcpProjectId"),
		GCP_SCHEDULING_AUTOMATICRESTART("GcpSchedulingAutomaticRestart"),
		GCP_SCHEDULING_ONHOSTMAINTENANCE("GcpSchedulingOnHostMaintenance"),
		GCP_SCHEDULING_PREEMTIBLE("GcpSchedulingPreemptible"),
		GCP_SCHEDULING_PROVISIONINGMODEL("GcpSchedulingProvisioningModel"),
		GCP_ZONE("GcpZone"),
		GKE_CLUSTER_CREATE_TIME("GkeClusterCreateTime"),
		GKE_CLUSTER_CURRENT_MASTER_VERSION("GkeClusterCurrentMasterVersion"),
		GKE_CLUSTER_CURRENT_NODE_COUNT("GkeClusterCurrentNodeCount"),
		GKE_CLUSTER_CURRENT_NODE_VERSION("GkeClusterCurrentNodeVersion"),
		GKE_CLUSTER_ENDPOINT("GkeClusterEndpoint"),
		GKE_CLUSTER_ETAG("GkeClusterEtag"),
		GKE_CLUSTER_INITIALNODECOUNT("GkeClusterInitialNodeCount"),
		GKE_CLUSTER_INITIAL_CLUSTER_VERSION("GkeClusterInitialClusterVersion"),
		GKE_CLUSTER_INSTANCE_GROUP_URLS("GkeClusterInstanceGroupUrls"),
		GKE_CLUSTER_IPV4_CIDR("GkeClusterIpv4Cidr"),
		GKE_CLUSTER_LOCATION("GkeClusterLocation"),
		GKE_CLUSTER_MANAGED_PROMETHEUS_ENABLED("GkeClusterManagedPrometheusEnabled"),
		GKE_CLUSTER_NETWORKNAME("GkeClusterNetworkName"),
		GKE_CLUSTER_SECURITY_POSTURE_MODE("GkeClusterSecurityPostureMode"),
		GKE_CLUSTER_SERVICES_IPV4_CIDR("GkeClusterServicesIpv4Cidr"),
		GKE_CLUSTER_STATUS("GkeClusterStatus"),
		GKE_CLUSTER_SUBNETWORK("GkeClusterSubnetwork"),
		GKE_CLUSTER_TIER("GkeClusterTier"),
		REDIS_ALTERNATE_LOCATION_ID("RedisAlternateLocationId"),
		REDIS_AUTHORIZED_NETWORK("RedisAuthorizedNetwork"),
		REDIS_CONNECT_MODE("RedisConnectMode"),
		REDIS_CREATE_TIME("RedisCreateTime"),
		REDIS_CURRENT_LOCATION("RedisCurrentLocation"),
		REDIS_HOST("RedisHost"),
		REDIS_MAINTENANCE_VERSION("RedisMaintenanceVersion"),
		REDIS_MEMORY_SIZE_GB("RedisMemorySizeGb"),
		REDIS_PERSISTENCE_IAM_IDENTITY("RedisPersistenceIamIdentity"),
		REDIS_PERSISTENCE_MODE("RedisPersistenceMode"),
		REDIS_PORT("RedisPort"),
		REDIS_READ_REPLICA_MODE("RedisReadReplicaMode"),
		REDIS_REPLICA_COUNT("RedisReplicaCount"),
		REDIS_RESERVED_IP_RANGE("RedisReservedIpRange"),
		REDIS_TIER("RedisTier"),
		REDIS_TRANSIT_ENCRYPTION_MODE("RedisTransitEncryptionMode"),
		REDIS_VERSION("RedisVersion"),
		SQL_AVAILABILITY_TYPE("SqlAvailabilityType"),
		SQL_BACKENDTYPE("SqlBackendType"),
		SQL_BACKUP_ENABLED("SqlBackupEnabled"),
		SQL_BACKUP_LOCATION("SqlBackupLocation"),
		SQL_BACKUP_PITR_ENABLED("SqlBackupPitrEnabled"),
		SQL_BACKUP_START_TIME("SqlBackupStartTime"),
		SQL_CONNECTION_NAME("SqlConnectionName"),
		SQL_CREATED_AT("SqlCreatedAt"),
		SQL_DATABASE_VERSION("SqlDatabaseVersion"),
		SQL_ETAG("SqlEtag"),
		SQL_IPV4_ENABLED("SqlIpv4Enabled"),
		SQL_MAINTENANCE_DAY("SqlMaintenanceDay"),
		SQL_MAINTENANCE_HOUR("SqlMaintenanceHour"),
		SQL_MAINTENANCE_TRACK("SqlMaintenanceTrack"),
		SQL_MAX_CONNECTIONS("SqlMaxConnections"),
		SQL_PRIVATE_NETWORK("SqlPrivateNetwork"),
		SQL_REPLICA_CONFIGURATION("SqlReplicaConfiguration"),
		SQL_REQUIRE_SSL("SqlRequireSsl"),
		SQL_STORAGE_SIZE_GB("SqlStorageSizeGb"),
		SQL_STORAGE_TYPE("SqlStorageType"),
		SQL_TIER("SqlTier"),
		SQL_USER_LABELS("SqlUserLabels");
		
		

		/**
		 * The label is the map key for this property. This enum keeps the default toString, so
		 * printing or concatenating a constant gives its name and not its key. For example,
		 * RESREGION prints as "RESREGION" while its key is "Region".
		 */
		public final String label;
		private ResPropName(String label) {
			this.label = label;
		}
	}
	
	/**
	 * Backing store for setProp and getProp. Values are plain objects, or a HashMap for dotted
	 * names: setProp("TagMap.env", "prod") on an empty store leaves {"TagMap": {"env": "prod"}}.
	 * It is created eagerly, so setProp works on a fresh instance without setResPropMap.
	 */
	private Map<String, Object> resPropMap = new HashMap<String, Object>();
	
        private DataSource cds;
	
	private String cloud_resource_hash;
       
	private String _id;

	private Map<String, Object> meta;
        
        /**
         * Jackson routes this field through MongoLongDeserializer, so both 1700 and
         * {"$numberLong": "1700"} read as 1700. A quoted "1700" or any other non-null shape reads
         * as 0. When the key is missing from the input, the initializer value stays.
         */
        @JsonDeserialize(using = MongoLongDeserializer.class)
        private long lastSeen = 1745217425L;
        
        /**
         * Kept as its own field. It is not synced with any "DataSourceName" entry that setProp may
         * put into resPropMap.
         */
        private String DataSourceName;
        

    public String getDataSourceName() {
        return DataSourceName;
    }

    public void setDataSourceName(String DataSourceName) {
        this.DataSourceName = DataSourceName;
    }
    
    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCloud_resource_hash() {
        return cloud_resource_hash;
    }

    public void setCloud_resource_hash(String cloud_resource_hash) {
        this.cloud_resource_hash = cloud_resource_hash;
    }

    /**
     * An undotted name goes straight into resPropMap, replacing any earlier value. A dotted name
     * is split on '.': the first segment picks or creates a nested HashMap, and the second is the
     * key inside it. Later segments are ignored, so "a.b.c" writes key "b" under "a". A null name
     * fails at indexOf with NullPointerException.
     */
    public void setProp(String propName, Object value) {
		if (propName.indexOf('.') > -1) {
			// A name ending in a dot, such as "TagMap.", splits into one segment, so reading
			// parts[1] throws ArrayIndexOutOfBoundsException.
			String[] parts = propName.split("\\.");
			Object map = resPropMap.get(parts[0]);
			if (map == null) {
				HashMap<String, Object> hmap = new HashMap<String, Object>();
				hmap.put(parts[1], value);
				resPropMap.put(parts[0],  hmap);
			} else {
				// Dotted writes mutate the nested map in place, so the value under the prefix must
				// be a HashMap. A plain value stored earlier under the same undotted name, or
				// another Map type supplied through setResPropMap, makes this cast throw
				// ClassCastException.
				HashMap<String, Object> hmap = (HashMap<String, Object>)map;
				hmap.put(parts[1],  value);
			}
		} else {
			resPropMap.put(propName, value);
		}
	}
	
	/**
	 * Mirror of setProp. An undotted name returns the top-level value; for "TagMap" that is the
	 * whole nested map. A dotted name returns the second segment's entry inside the map stored
	 * under the first. It returns null when the key is missing, and also when the first segment
	 * holds something other than a Map.
	 */
	public Object getProp(String propName) {
		Object ret = null;
		
		if (propName.indexOf('.') > -1) {
			String[] parts = propName.split("\\.");
			Object map = resPropMap.get(parts[0]);
			if (map != null && map instanceof Map<?,?>) {
				Map<String, Object> m = (Map<String, Object>)map;
				ret = m.get(parts[1]);
			}
		} else {
			ret = resPropMap.get(propName);
		}

		return ret;
	}


	
	private ResourceType resourceType;

	private String resourceId;
	
	public ResourceType getResourceType() {
		return resourceType;
	}
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	
	/**
	 * Returns the live map rather than a copy, so caller edits are seen by getProp and setProp.
	 */
	public Map<String, Object> getResPropMap() {
		return resPropMap;
	}
	/**
	 * Replaces the store wholesale. Passing null makes later setProp and getProp calls throw
	 * NullPointerException, and nested maps given here must be HashMap instances for dotted
	 * setProp.
	 */
	public void setResPropMap(Map<String, Object> resPropMap) {
		this.resPropMap = resPropMap;
	}

	public DataSource getCds() {
		return cds;
	}
	public void setCds(DataSource cds) {
		this.cds = cds;
	}

	/**
	 * Shows type, id, the whole property map and the data source only.
	 */
	@Override
	public String toString() {
		return "CloudResource [rt=" + resourceType + ", resourceId=" + resourceId + ", resPropMap=" + resPropMap
				+ ", cds=" + cds + "]";
	}
	
	
}
