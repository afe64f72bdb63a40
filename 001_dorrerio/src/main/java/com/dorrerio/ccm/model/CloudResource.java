package com.dorrerio.ccm.model;

import com.dorrerio.DataSource;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

public class CloudResource {	
	/**
	 * Each label equals its constant name, so toString gives the same text as name().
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
                AMI("AMI");

		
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
                MAXVAL("MaxValue");
		
		

		public final String label;
		private ResPropName(String label) {
			this.label = label;
		}
	}
	
	/**
	 * Starts empty so setProp works on a new instance. setResPropMap replaces the whole map, and a
	 * null map makes setProp and getProp throw.
	 */
	private Map<String, Object> resPropMap = new HashMap<String, Object>();
	
        private DataSource cds;
	
	private String cloud_resource_hash;
       
	private String _id;

	private Map<String, Object> meta;
        
        /**
         * Accepts both a plain JSON number and Mongo's {"$numberLong": ...} form.
         */
        @JsonDeserialize(using = MongoLongDeserializer.class)
        private long lastSeen = 1745217425L;
        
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
     * A dotted name like "a.b" stores the value under key b of a nested map held at key a. Only
     * the first two segments are used, so "a.b.c" writes key b. The nested map is created on first
     * use, and any value already at key a must be a HashMap for the cast to succeed. Names without
     * a dot go straight into resPropMap.
     */
    public void setProp(String propName, Object value) {
		if (propName.indexOf('.') > -1) {
			String[] parts = propName.split("\\.");
			Object map = resPropMap.get(parts[0]);
			if (map == null) {
				HashMap<String, Object> hmap = new HashMap<String, Object>();
				hmap.put(parts[1], value);
				resPropMap.put(parts[0],  hmap);
			} else {
				HashMap<String, Object> hmap = (HashMap<String, Object>)map;
				hmap.put(parts[1],  value);
			}
		} else {
			resPropMap.put(propName, value);
		}
	}
	
	/**
	 * Follows the same dotted rule as setProp. Returns null when the outer key is missing or holds
	 * something other than a Map.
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
	
	public Map<String, Object> getResPropMap() {
		return resPropMap;
	}
	public void setResPropMap(Map<String, Object> resPropMap) {
		this.resPropMap = resPropMap;
	}

	public DataSource getCds() {
		return cds;
	}
	public void setCds(DataSource cds) {
		this.cds = cds;
	}

	@Override
	public String toString() {
		return "CloudResource [rt=" + resourceType + ", resourceId=" + resourceId + ", resPropMap=" + resPropMap
				+ ", cds=" + cds + "]";
	}
	
	
}
