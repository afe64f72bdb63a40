package com.dorrerio.spi.aws.service;
import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.model.CacheCluster;
import com.amazonaws.services.elasticache.model.SecurityGroupMembership;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.amazonaws.services.lambda.model.ListTagsRequest;
import com.amazonaws.services.lambda.model.ListTagsResult;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.ListTagsForResourceRequest;
import com.amazonaws.services.rds.model.ListTagsForResourceResult;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns AWS resources into CloudResource records, one region per call, for RDS snapshots, Elastic
 * IPs, ElastiCache clusters and Lambda functions. Each discoverer sets the same core properties:
 * discovery type, region, name, resource key, data source name and customer id.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService  {
	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
	
	/**
	 * Must hold a client whose getCloudClient() returns an AwsCloudClient, because every
	 * discoverer casts to it. The ElastiCache and Lambda discoverers also cast this field itself
	 * to AwsCostSavingCloudClientImpl.
	 */
	private CostSavingCloudClient costSavingCloudClient; 
	
	  /**
	   * Discovers RDS snapshots in a specific region with pagination support.
	   * 
	   * <p><b>Discovered Properties:</b></p>
	   * <ul>
	   *   <li>DBSnapshotIdentifier - Unique snapshot identifier (stored as resourceId)</li>
	   *   <li>DBInstanceIdentifier - Source database instance</li>
	   *   <li>SnapshotType/Status - State and type (automated, manual)</li>
	   *   <li>AllocatedStorage - Size in GB</li>
	   *   <li>Engine - Database engine</li>
	   *   <li>LicenseModel / Port / AvailabilityZone / VpcId / DBSnapshotArn - Additional AWS metadata</li>
	   *   <li>Tags - User-defined metadata fetched from the snapshot resource</li>
	   * </ul>
	   * 
	   * @param region AWS region to discover resources in
	   * @return List of CloudResource objects with snapshot metadata and tags
	   * @throws Exception if discovery fails critically (not on individual snapshot errors)
	   */
	  public List<CloudResource> discoverRegionRdsSnapshots(String region) throws Exception {
		    List<CloudResource> results = new ArrayList<>();
		    String nextToken = null;

		    logger.info("Starting paginated RDS snapshot discovery for region: {}", region);

		    Map<String, Object> params = new HashMap<>();
		    params.put("MaxResults", 100);
		    params.put("region", region);

		    // Pagination loop
		    do {
		      // The same params map is reused on every page, and the retry lambda reads it by
		      // reference. Putting the token here is what moves the next call to the following
		      // page. The first call goes out with no NextToken.
		      if (nextToken != null) {
		        params.put("NextToken", nextToken);
		      }

		      // Fetch RDS snapshot data with retry
		      Map<String, Object> describedData = _retry(
		        () -> costSavingCloudClient.describeRdsSnapshots(params)
		      );

		      // A null page ends the whole region with null, not with a partial list. Snapshots
		      // gathered from earlier pages are dropped, so callers must treat null apart from an
		      // empty list.
		      if (describedData == null) {
		        return null;
		      }

		      @SuppressWarnings("unchecked")
		      List<DBSnapshot> dbSnapshots = (List<DBSnapshot>) describedData.get("DBSnapshots");

		      // The token is read before the page is processed. The loop stops once the response
		      // has no NextToken.
		      nextToken = (String) describedData.get("NextToken");

		      // Process each snapshot in current page
		      for (DBSnapshot snapshot : dbSnapshots) {
		           // Entries with no identifier are skipped because the identifier is both the
		           // resource id and the name.
		           if (snapshot == null || snapshot.getDBSnapshotIdentifier() == null) continue;

		           CloudResource cr = new CloudResource();
		           cr.setCds(((AwsCloudClient) costSavingCloudClient.getCloudClient()).getAwsDataSource());
		           cr.setResourceType(CloudResource.ResourceType.SNAPSHOT);
		           cr.setResourceId(snapshot.getDBSnapshotIdentifier());

		           cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "RDS");
		           cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
		           cr.setProp(CloudResource.ResPropName.RESNAME.label, snapshot.getDBSnapshotIdentifier());
		           cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "DBSnapshotIdentifier");
		           cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
		           cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

		           cr.setProp("DBInstanceIdentifier", snapshot.getDBInstanceIdentifier());
		           cr.setProp("SnapshotType", snapshot.getSnapshotType());
		           cr.setProp("Status", snapshot.getStatus());
		           cr.setProp("AllocatedStorage", snapshot.getAllocatedStorage());
		           cr.setProp("Engine", snapshot.getEngine());

		           cr.setProp("Port", snapshot.getPort());
		           cr.setProp("LicenseModel", snapshot.getLicenseModel());
		           cr.setProp("AvailabilityZone", snapshot.getAvailabilityZone());
		           cr.setProp("VpcId", snapshot.getVpcId());
		           cr.setProp("DBSnapshotArn", snapshot.getDBSnapshotArn());

		        // Fetch tags for the RDS snapshot
		        AmazonRDS rdsClientForTags = ((AwsCloudClient) costSavingCloudClient.getCloudClient()).getRDS(region);
		        // A failed tag lookup does not fail the snapshot. RESTAGS is always set, and it is
		        // an empty map when the lookup throws.
		        try {
		               ListTagsForResourceRequest tagRequest = new ListTagsForResourceRequest().withResourceName(snapshot.getDBSnapshotArn());
		               ListTagsForResourceResult tagResult = rdsClientForTags.listTagsForResource(tagRequest); 
		               Map<String, String> tagMap = new HashMap<>();
		               for (com.amazonaws.services.rds.model.Tag tag : tagResult.getTagList()) {
		                 tagMap.put(tag.getKey(), tag.getValue());
		               } 
		               cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
		        } catch (Exception e) {
		               logger.warn("Failed to fetch tags for RDS Snapshot {}: {}", snapshot.getDBSnapshotIdentifier(), e.getMessage());
		               cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
		        }

		        if (snapshot.getSnapshotCreateTime() != null) {
		            // Epoch milliseconds become whole epoch seconds by truncation, so
		            // 1700000000999 ms gives 1700000000. FirstSeen starts equal to CreatedAt.
		            cr.setProp("CreatedAt", snapshot.getSnapshotCreateTime().getTime() / 1000);
		            cr.setProp("FirstSeen", snapshot.getSnapshotCreateTime().getTime() / 1000);
		        } else {
		            // With no create time, both stamps fall back to the time of discovery. A later
		            // run may then record a different value.
		            long now = System.currentTimeMillis() / 1000;
		            cr.setProp("CreatedAt", now);
		            cr.setProp("FirstSeen", now);
		        } 

		           setCloudLink(cr, region);

		           logger.info("Discovered RDS Snapshot: {}", snapshot.getDBSnapshotIdentifier());
		           results.add(cr);
		      }

		    } while (nextToken != null); // continue if more snapshots

		    logger.info("Completed RDS snapshot discovery for region: {}. Total: {}", region, results.size());
		    return results;
		  }

	  /**
	   * Discovers Elastic IP addresses (EC2 Address) in a specific region.
	   *
	   * @param region AWS region to discover resources in
	   * @return List of CloudResource objects with EC2 Address metadata
	   * @throws Exception if discovery fails
	   */
	  @SuppressWarnings("unchecked")
	  public List<CloudResource> discoverRegionIpAddresses(String region) throws Exception {
		    // Map to store the instance id and its state
		    Map<String, String> instanceMap = new HashMap<>();

		    // Fetch EC2 Addresses (Elastic IPs)
		    Map<String, Object> params = new HashMap<>();
		    params.put("region", region);
		    // This call is not wrapped in _retry, so one failure aborts the region's IP discovery.
		    Map<String, Object> describedIpAddresses = costSavingCloudClient.describeAddresses(params);

		    // Get the list of addresses
		    List<Address> addresses = (List<Address>) describedIpAddresses.get("Addresses");

		    // Prepare instance IDs for describe instances call
		    List<String> instanceIds = new ArrayList<>();
		    // Only addresses tied to an instance contribute ids, so unassociated Elastic IPs cause
		    // no instance lookup.
		    for (Address address : addresses) {
		    	String instanceId = address.getInstanceId();
		      if (instanceId != null) {
		        instanceIds.add(instanceId);
		      }
		    }

		    // Fetch EC2 Instance states
		    if (!instanceIds.isEmpty()) {
		      // All associated instances are fetched in one call with the same region params,
		      // instead of one call per address.
		      Map<String, Object> describedInstances = costSavingCloudClient.describeInstancesByIds(instanceIds, params);
		      List<Reservation> reservations = (List<Reservation>) describedInstances.get("Reservations");
		      if (reservations != null) {
		        for (Reservation reservation : reservations) {
		          List<Instance> instances = reservation.getInstances();
		          if (instances != null) {
		            for (Instance instance : instances) {
		              // Maps instance id to state name for the lookup below. A duplicate id keeps
		              // the last state seen.
		              instanceMap.put(instance.getInstanceId(), instance.getState().getName());
		            }
		          }
		        }
		      }
		    }

		    // Now process the EC2 Addresses
		    List<CloudResource> results = new ArrayList<>();

		    if (addresses != null) {
		      for (Address address : addresses) {
		        // Addresses without a public IP all get the id "unknown", so several of them share
		        // one resource id.
		        String resourceId = address.getPublicIp() != null ? address.getPublicIp() : "unknown";
		        String instId = address.getInstanceId() != null ? address.getInstanceId() : null;
		        // The state is "unknown" when the address has no instance, or when its instance
		        // did not come back from the describe call.
		        String state = (instId != null) ? instanceMap.getOrDefault(instId, "unknown") : "unknown";

		        CloudResource cr = new CloudResource();
		        cr.setCds(((AwsCloudClient)costSavingCloudClient.getCloudClient()).getAwsDataSource());
		        // Resource details
		        cr.setResourceType(CloudResource.ResourceType.IPADDRESS);
		        cr.setResourceId(resourceId);

		        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
		        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
		        cr.setProp(CloudResource.ResPropName.RESNAME.label, resourceId);
		        // Elastic IPs are recorded with an always-empty tag map. No tag lookup is made for
		        // them.
		        cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
		        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
		        // Resource state
		        cr.setProp(CloudResource.ResPropName.IPADDRSTATE.label, state);
		        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "EC2");

		        // Link to AWS Console
		        setCloudLink(cr, region);

		        results.add(cr);
		      }
		    }

		    return results;
		  }

	  /**
	   * Creates a list of DiscoveryCalls for IP address discovery.
	   *
	   * @return List of DiscoveryCalls, one per region
	   * @throws Exception Throws Exception if discovery cannot be performed.
	   */
	  public List<DiscoveryCall> ipaddressDiscoveryCalls() throws Exception {
	    // Function cannot throw checked exceptions, so failures are wrapped in a RuntimeException.
	    // Unlike the other discovery calls, this one does not log before rethrowing.
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	      try {
			    // The region comes from the call's "region" parameter.
			    String reg = (String)dcall.getParam("region");
	    	    return this.discoverRegionIpAddresses(reg);
	      } catch (Exception ex) {
			throw new RuntimeException(ex);
	      }
	    };
	    return resourceDiscoveryCalls(func);    
	  }
	  
	  /**
	   * Creates a list of DiscoveryCalls for Elasticache cluster discovery.
	   *
	   * @return List of DiscoveryCalls, one per region
	   * @throws Exception Throws Exception if discovery cannot be performed.
	   */
	  public List<DiscoveryCall> elasticacheClusterDiscoveryCalls() throws Exception {
	    // Logs with the region and rethrows unchecked, so the error reaches whatever runs the
	    // call.
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	      try {
	          String region = (String) dcall.getParam("region");
	          return discoverRegionElasticacheClusters(region);
	      } catch (Exception e) {
	          logger.error("Error in ElastiCache discovery call for region {}: {}", 
	                  dcall.getParam("region"), e.getMessage(), e);
	          throw new RuntimeException("Error discovering ElastiCache clusters for region: " + 
	                  dcall.getParam("region"), e);
	      }
	    };
	    return resourceDiscoveryCalls(func);    
	  }
	  
	  /**
	   * Discovers Elasticache clusters in a specific region with pagination support.
	   * 
	   * <p><b>Discovered Properties:</b></p>
	   * <ul>
	   *   <li>CacheClusterId - Unique cluster identifier (stored as resourceId)</li>
	   *   <li>Engine - Cache engine (memcached, redis)</li>
	   *   <li>EngineVersion - Version of the cache engine</li>
	   *   <li>CacheNodeType - Node instance type (e.g., cache.t3.micro)</li>
	   *   <li>CacheClusterStatus - Status (available, creating, deleting, etc.)</li>
	   *   <li>NumCacheNodes - Number of cache nodes in the cluster</li>
	   *   <li>PreferredAvailabilityZone - Preferred AZ for the cluster</li>
	   *   <li>Tags - User-defined metadata fetched from tags</li>
	   * </ul>
	   * 
	   * @param region AWS region to discover resources in
	   * @return List of CloudResource objects with Elasticache cluster metadata and tags
	   * @throws Exception if discovery fails critically (not on individual cluster errors)
	   */
	  @SuppressWarnings("unchecked")
	  public List<CloudResource> discoverRegionElasticacheClusters(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated ElastiCache cluster discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    // Asks for up to 100 clusters per page. The loop below walks every page.
	    params.put("MaxResults", 100);
	    params.put("region", region);

	    // Get the AWS client for tag operations
	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

	    // Pagination loop
	    do {
	      // The token goes into the shared params map that the retry lambda reads. That lambda
	      // needs costSavingCloudClient to be an AwsCostSavingCloudClientImpl, or the cast throws
	      // ClassCastException.
	      if (nextToken != null) {
	        params.put("NextToken", nextToken);
	      }

	      // Fetch Elasticache cluster data with retry
	      Map<String, Object> describedData = _retry(
	          () -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeCacheClusters(params)
	      );

	      // A null page returns null for the whole region, discarding clusters from earlier pages.
	      if (describedData == null) {
	        logger.warn("No response from describeCacheClusters for region: {}", region);
	        return null;
	      }

	      List<CacheCluster> cacheClusters = (List<CacheCluster>) describedData.get("CacheClusters");
	      nextToken = (String) describedData.get("NextToken");

	      // Process each cluster in current page
	      for (CacheCluster cluster : cacheClusters) {
	        // Clusters without an id are skipped because the id is used as both resource id and
	        // name.
	        if (cluster == null || cluster.getCacheClusterId() == null) continue;

	        CloudResource cr = new CloudResource();
	        cr.setCds(awsClient.getAwsDataSource());
	        cr.setResourceType(CloudResource.ResourceType.ElastiCache);
	        cr.setResourceId(cluster.getCacheClusterId());

	        // Set basic discovery properties
	        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ELASTICACHE");
	        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	        cr.setProp(CloudResource.ResPropName.RESNAME.label, cluster.getCacheClusterId());
	        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "CacheClusterId");
	        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	        // Set Elasticache cluster-specific properties
	        cr.setProp("Engine", cluster.getEngine());
	        cr.setProp("EngineVersion", cluster.getEngineVersion());
	        cr.setProp("CacheNodeType", cluster.getCacheNodeType());
	        cr.setProp("CacheClusterStatus", cluster.getCacheClusterStatus());
	        cr.setProp("NumCacheNodes", cluster.getNumCacheNodes());
	        cr.setProp("PreferredAvailabilityZone", cluster.getPreferredAvailabilityZone());
	        
	        // Set additional useful properties
	        if (cluster.getNetworkType() != null) {
	          // Optional attributes are stored only when non-null, so consumers see a missing key
	          // rather than a null value.
	          cr.setProp("NetworkType", cluster.getNetworkType());
	        }
	        if (cluster.getReplicationGroupId() != null) {
	          cr.setProp("ReplicationGroupId", cluster.getReplicationGroupId());
	        }
	        if (cluster.getAuthTokenEnabled() != null) {
	          cr.setProp("AuthTokenEnabled", cluster.getAuthTokenEnabled());
	        }
	        if (cluster.getTransitEncryptionEnabled() != null) {
	          cr.setProp("TransitEncryptionEnabled", cluster.getTransitEncryptionEnabled());
	        }
	        if (cluster.getAtRestEncryptionEnabled() != null) {
	          cr.setProp("AtRestEncryptionEnabled", cluster.getAtRestEncryptionEnabled());
	        }
	        
	        // Add endpoint information
	        if (cluster.getConfigurationEndpoint() != null) {
	          // The configuration endpoint is preferred. Otherwise only the first cache node's
	          // endpoint is recorded, and the other nodes are not.
	          cr.setProp("EndpointAddress", cluster.getConfigurationEndpoint().getAddress());
	          cr.setProp("EndpointPort", cluster.getConfigurationEndpoint().getPort());
	        } else if (cluster.getCacheNodes() != null && !cluster.getCacheNodes().isEmpty()) {
	          cr.setProp("EndpointAddress", cluster.getCacheNodes().get(0).getEndpoint().getAddress());
	          cr.setProp("EndpointPort", cluster.getCacheNodes().get(0).getEndpoint().getPort());
	        }
	        
	        // Add security group information if available
	        if (cluster.getSecurityGroups() != null) {
	          // Null group ids are dropped. A cluster whose groups all lack ids still gets an
	          // empty SecurityGroupIds list.
	          List<String> securityGroupIds = new ArrayList<>();
	          for (SecurityGroupMembership sgMembership : cluster.getSecurityGroups()) {
	            if (sgMembership.getSecurityGroupId() != null) {
	              securityGroupIds.add(sgMembership.getSecurityGroupId());
	            }
	          }
	          cr.setProp("SecurityGroupIds", securityGroupIds);
	        }

	        // Fetch tags for the Elasticache cluster
	        AmazonElastiCache elastiCacheClientForTags = awsClient.getElastiCache(region);
	        // A failed tag lookup leaves RESTAGS as an empty map instead of failing the cluster.
	        try {
	          com.amazonaws.services.elasticache.model.ListTagsForResourceRequest tagRequest = new com.amazonaws.services.elasticache.model.ListTagsForResourceRequest()
	              .withResourceName(cluster.getARN());
	          com.amazonaws.services.elasticache.model.ListTagsForResourceResult tagResult = elastiCacheClientForTags.listTagsForResource(tagRequest);
	          Map<String, String> tagMap = new HashMap<>();
	          // A null tag list gives an empty map.
	          if (tagResult.getTagList() != null) {
	            for (com.amazonaws.services.elasticache.model.Tag tag : tagResult.getTagList()) {
	              tagMap.put(tag.getKey(), tag.getValue());
	            }
	          }
	          cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	        } catch (Exception e) {
	          logger.warn("Failed to fetch tags for ElastiCache Cluster {}: {}", cluster.getCacheClusterId(), e.getMessage());
	          cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
	        }

	        // Set timestamps
	        if (cluster.getCacheClusterCreateTime() != null) {
	          // Milliseconds become truncated epoch seconds. Without a create time, both stamps
	          // use the time of discovery.
	          cr.setProp("CreatedAt", cluster.getCacheClusterCreateTime().getTime() / 1000);
	          cr.setProp("FirstSeen", cluster.getCacheClusterCreateTime().getTime() / 1000);
	        } else {
	          long now = System.currentTimeMillis() / 1000;
	          cr.setProp("CreatedAt", now);
	          cr.setProp("FirstSeen", now);
	        }

	        // Set cloud console link
	        setCloudLink(cr, region);

	        logger.info("Discovered ElastiCache Cluster: {}", cluster.getCacheClusterId());
	        results.add(cr);
	      }

	    } while (nextToken != null); // Continue if there are more clusters

	    logger.info("Completed ElastiCache cluster discovery for region: {}. Total: {}", region, results.size());
	    return results;
	  }
	  
	  // Lambda function discovery methods
	  
	  /**
	   * Creates a list of DiscoveryCalls for Lambda function discovery.
	   *
	   * @return List of DiscoveryCalls, one per region
	   * @throws Exception Throws Exception if discovery cannot be performed.
	   */
	  public List<DiscoveryCall> lambdaFunctionDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	      try {
	          String region = (String) dcall.getParam("region");
	          return discoverRegionLambdaFunctions(region);
	      } catch (Exception e) {
	          logger.error("Error in Lambda function discovery call for region {}: {}", 
	                  dcall.getParam("region"), e.getMessage(), e);
	          throw new RuntimeException("Error discovering Lambda functions for region: " + 
	                  dcall.getParam("region"), e);
	      }
	    };
	    return resourceDiscoveryCalls(func);    
	  }
	  
	  /**
	   * Discovers Lambda functions in a specific region with pagination support.
	   * 
	   * <p><b>Discovered Properties:</b></p>
	   * <ul>
	   *   <li>FunctionName - Name of the Lambda function (stored as resourceId)</li>
	   *   <li>Runtime - Runtime environment (python3.9, nodejs14.x, java11, etc.)</li>
	   *   <li>MemorySize - Memory allocated to function</li>
	   *   <li>Timeout - Maximum execution time in seconds</li>
	   *   <li>Handler - Function entry point</li>
	   *   <li>LastModified - Last modification timestamp</li>
	   *   <li>CodeSize - Size of the deployment package in bytes</li>
	   *   <li>Description - Function description</li>
	   *   <li>Tags - User-defined metadata fetched from tags</li>
	   * </ul>
	   * 
	   * @param region AWS region to discover resources in
	   * @return List of CloudResource objects with Lambda function metadata and tags
	   * @throws Exception if discovery fails critically (not on individual function errors)
	   */
	  @SuppressWarnings("unchecked")
	  public List<CloudResource> discoverRegionLambdaFunctions(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated Lambda function discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    // Lambda pages request up to 1000 functions, compared with 100 for the other discoverers.
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    // Get the AWS client for tag operations
	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

	    // Pagination loop
	    do {
	      // The token goes into the shared params map that the retry lambda reads. That lambda
	      // casts costSavingCloudClient to AwsCostSavingCloudClientImpl.
	      if (nextToken != null) {
	        params.put("NextToken", nextToken);
	      }

	      // Fetch Lambda function data with retry
	      Map<String, Object> describedData = _retry(
	          () -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeLambdaFunctions(params)
	      );

	      // A null page returns null for the whole region, dropping functions from earlier pages.
	      if (describedData == null) {
	        logger.warn("No response from describeLambdaFunctions for region: {}", region);
	        return null;
	      }

	      List<FunctionConfiguration> functions = (List<FunctionConfiguration>) describedData.get("Functions");
	      nextToken = (String) describedData.get("NextToken");

	      // Process each function in current page
	      for (FunctionConfiguration function : functions) {
	        // Functions without a name are skipped because the name is both resource id and
	        // display name.
	        if (function == null || function.getFunctionName() == null) continue;

	        CloudResource cr = new CloudResource();
	        cr.setCds(awsClient.getAwsDataSource());
	        cr.setResourceType(CloudResource.ResourceType.Lambda);
	        cr.setResourceId(function.getFunctionName());

	        // Set basic discovery properties
	        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "LAMBDA");
	        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	        cr.setProp(CloudResource.ResPropName.RESNAME.label, function.getFunctionName());
	        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "FunctionName");
	        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	        // Set Lambda-specific properties
	        cr.setProp("Runtime", function.getRuntime());
	        cr.setProp("MemorySize", function.getMemorySize());
	        cr.setProp("Timeout", function.getTimeout());
	        cr.setProp("Handler", function.getHandler());
	        cr.setProp("FunctionArn", function.getFunctionArn());
	        cr.setProp("CodeSize", function.getCodeSize());
	        cr.setProp("Description", function.getDescription());
	        cr.setProp("Version", function.getVersion());
	        cr.setProp("LastModified", function.getLastModified());
	        
	        // Set role information if available
	        if (function.getRole() != null) {
	          // RoleArn and VpcId are set only when present. A function without a VPC config has
	          // no VpcId key.
	          cr.setProp("RoleArn", function.getRole());
	        }
	        
	        // Set VPC configuration if available
	        if (function.getVpcConfig() != null && function.getVpcConfig().getVpcId() != null) {
	          cr.setProp("VpcId", function.getVpcConfig().getVpcId());
	        }

	        // Fetch tags for the Lambda function
	        AWSLambda lambdaClientForTags = awsClient.getLambda(region);
	        // Tags are looked up by function ARN. A failure or a null tag map gives an empty
	        // RESTAGS.
	        try {
	          ListTagsRequest tagRequest = new ListTagsRequest()
	              .withResource(function.getFunctionArn());
	          ListTagsResult tagResult = lambdaClientForTags.listTags(tagRequest);
	          Map<String, String> tagMap = new HashMap<>();
	          if (tagResult.getTags() != null) {
	            tagMap.putAll(tagResult.getTags());
	          }
	          cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	        } catch (Exception e) {
	          logger.warn("Failed to fetch tags for Lambda Function {}: {}", function.getFunctionName(), e.getMessage());
	          cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
	        }

	        // Set timestamps based on LastModified
	        try {
	          // CreatedAt and FirstSeen come from LastModified, not from the time the function was
	          // created. Instant.parse accepts only the ISO-8601 instant form, and it throws on a
	          // null input.
	          java.time.Instant lastModifiedInstant = java.time.Instant.parse(function.getLastModified());
	          cr.setProp("CreatedAt", lastModifiedInstant.getEpochSecond());
	          cr.setProp("FirstSeen", lastModifiedInstant.getEpochSecond());
	        } catch (Exception e) {
	          logger.warn("Failed to parse LastModified for Lambda {}: {}", function.getFunctionName(), e.getMessage());
	          // Any parse failure, including a null LastModified, falls back to the current epoch
	          // second.
	          long now = System.currentTimeMillis() / 1000;
	          cr.setProp("CreatedAt", now);
	          cr.setProp("FirstSeen", now);
	        }

	        // Set cloud console link
	        String consoleLink = String.format("%s/lambda/home?region=%s#/functions/%s?tab=code",
	            "https://console.aws.amazon.com", region, function.getFunctionName());
	        // This link is built here rather than through setCloudLink. The function name goes
	        // into the URL as it stands.
	        cr.setProp("CloudConsoleLink", consoleLink);

	        logger.info("Discovered Lambda Function: {}", function.getFunctionName());
	        results.add(cr);
	      }

	    } while (nextToken != null); // Continue if there are more functions

	    logger.info("Completed Lambda function discovery for region: {}. Total: {}", region, results.size());
	    return results;
	  }


}
