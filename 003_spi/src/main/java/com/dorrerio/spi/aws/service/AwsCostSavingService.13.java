package com.dorrerio.spi.aws.service;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ecs.model.ListClustersRequest;
import com.amazonaws.services.ecs.model.Task;
import com.amazonaws.services.route53.model.HostedZone;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.aws.service.exception.aws.cost.ClientErrorException;
import com.dorrerio.spi.aws.service.exception.aws.cost.CloudConnectionException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ConnectTimeoutException;
import com.dorrerio.spi.aws.service.exception.aws.cost.InvalidParameterException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ReadTimeoutException;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsCostSavingService implements CostSavingService , VMEvaluationService
{

	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

	private CostSavingCloudClient costSavingCloudClient;

	private Map<String, Object> configCostSaving;

	private AwsCloudClient awsCloudClient;
	
	public List<CloudResource> discoverAllHostedZones() throws Exception {
       List<CloudResource> results = new ArrayList<>();
       String nextToken = null;
       logger.info("Starting paginated Route 53 Hosted Zone discovery.");

       Map<String, Object> listParams = new HashMap<>();
       // Page size is passed as a string because the client reads a Map<String, Object>.
       listParams.put("MaxResults", "100");
       // Used only for the data source; the Route 53 calls go through costSavingCloudClient.
       AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

       
       do {
           // listParams is shared across pages. NextToken is absent on the first request and
           // overwritten on each later one.
           if (nextToken != null) {
               listParams.put("NextToken", nextToken);
           }
           
           Map<String,Object> listResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listRoute53HostedZones(listParams));
           if (listResult == null) {
               logger.warn("No response from listRoute53HostedZones.");
               // One empty response on any page returns null for the whole discovery. Zones
               // already collected from earlier pages are dropped, not returned.
               return null;
           }

           List<HostedZone> hostedZones = (List<HostedZone>) listResult.get("HostedZones");
           nextToken = (String) listResult.get("NextToken");

           for (HostedZone zone : hostedZones) {
               if (zone == null || zone.getId() == null) continue;
               
               // Route 53 returns ids with a path prefix, such as "/hostedzone/Z123ABC". Only
               // "Z123ABC" is kept as the resource id and used in the tag call and console link.
               // The full form is stored under AwsId.
               String zoneId = zone.getId().replace("/hostedzone/", "");
               CloudResource cr = new CloudResource();
               cr.setCds(awsClient.getAwsDataSource());
               cr.setResourceType(CloudResource.ResourceType.HOSTED_ZONE);
               cr.setResourceId(zoneId);
               cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ROUTE53");
               // Hosted zones have no region, so a fixed "global" value is stored.
               cr.setProp(CloudResource.ResPropName.RESREGION.label, "global");
               cr.setProp(CloudResource.ResPropName.RESNAME.label, zone.getName());
               cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "HostedZoneId");
               cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
               cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

               cr.setProp("AwsId", zone.getId());
               cr.setProp("PrivateZone", zone.getConfig().getPrivateZone());
               cr.setProp("ResourceRecordSetCount", zone.getResourceRecordSetCount());
               cr.setProp("CallerReference", zone.getCallerReference());

               // Fetch Tags for the hosted zone
               try {
                   Map<String, Object> tagParams = new HashMap<>();
                   tagParams.put("resourceId", zoneId);
                   // A failed or empty tag lookup does not drop the zone. Any exception, including
                   // a null tagResult, lands in the catch below, which stores an empty tag map.
                   Map<String, Object> tagResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listTagsForRoute53Resource(tagParams));
                   List<com.amazonaws.services.route53.model.Tag> tags = (List<com.amazonaws.services.route53.model.Tag>) tagResult.get("Tags");
                   Map<String, String> tagMap = new HashMap<>();
                   if (tags != null) {
                       tags.forEach(tag -> tagMap.put(tag.getKey(), tag.getValue()));
                   }
                   cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
               } catch (Exception e) {
                   logger.warn("Failed to fetch tags for Hosted Zone {}: {}", zoneId, e.getMessage());
                   cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
               }

               String link = String.format("https://console.aws.amazon.com/route53/v2/hostedzones#ListRecordSets/%s", zoneId);
               cr.setProp("CloudConsoleLink", link);
               
               logger.info("Discovered Route 53 Hosted Zone: {}", zone.getName());
               results.add(cr);
           }
       } while (nextToken != null);

       logger.info("Completed Route 53 Hosted Zone discovery. Total: {}", results.size());
       return results;
   }
	
	
	public DiscoveryCall hostedZoneDiscoveryCall() throws Exception {
        // Function cannot throw checked exceptions, so failures are wrapped in RuntimeException
        // with the cause kept.
        Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) -> {
            try {
                return discoverAllHostedZones();
            } catch (Exception e) {
                throw new RuntimeException("Error discovering Route 53 Hosted Zones", e);
            }
        };
        DiscoveryCall dc = new DiscoveryCall();
        dc.setFunc(func);
        // Route 53 is global, so this single call carries no region parameter.
        dc.setParams(new HashMap<>());
        return dc;
    }
	
	public List<CloudResource> discoverRegionFargateTasks(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        logger.info("Starting Fargate Task discovery for region: {}", region);
        AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();

        String clusterNextToken = null;
        List<String> allClusterArns = new ArrayList<>();

        // 1. List all ECS Clusters in the region
        do {
            Map<String, Object> clusterParams = new HashMap<>();
            clusterParams.put("region", region);
            if (clusterNextToken != null) {
                clusterParams.put("NextToken", clusterNextToken);
            }

            Map<String, Object> clusterResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listEcsClusters(clusterParams));
            // A null response or missing clusterArns list stops cluster pagination. Clusters
            // gathered from earlier pages are still scanned for tasks.
            if (clusterResult != null && clusterResult.get("clusterArns") != null) {
                allClusterArns.addAll((List<String>) clusterResult.get("clusterArns"));
                clusterNextToken = (String) clusterResult.get("NextToken");
            } else {
                clusterNextToken = null;
            }
        } while (clusterNextToken != null);

        // 2. For each cluster, find and describe its Fargate tasks
        for (String clusterArn : allClusterArns) {
            String taskNextToken = null;
            List<String> allTaskArns = new ArrayList<>();

            do {
                Map<String, Object> taskParams = new HashMap<>();
                taskParams.put("region", region);
                taskParams.put("cluster", clusterArn);
                // The server filters on launch type, so only Fargate tasks come back and
                // EC2-launched tasks are never described.
                taskParams.put("launchType", "FARGATE"); // filter for Fargate tasks
                if (taskNextToken != null) {
                    taskParams.put("NextToken", taskNextToken);
                }

                Map<String, Object> taskResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listEcsTasks(taskParams));
                if (taskResult != null && taskResult.get("taskArns") != null) {
                    allTaskArns.addAll((List<String>) taskResult.get("taskArns"));
                    taskNextToken = (String) taskResult.get("NextToken");
                } else {
                    taskNextToken = null;
                }
            } while (taskNextToken != null);

            // 3. Describe tasks in batches of 100
            for (List<String> taskArnBatch : Lists.partition(allTaskArns, 100)) {
                Map<String, Object> describeParams = new HashMap<>();
                describeParams.put("region", region);
                describeParams.put("cluster", clusterArn);
                describeParams.put("tasks", taskArnBatch);

                Map<String, Object> describeResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).describeEcsTasks(describeParams));
                if (describeResult == null) continue;

                List<Task> describedTasks = (List<Task>) describeResult.get("Tasks");
                if (describedTasks == null) continue;

                // 4. Create CloudResource for each task
                for (Task task : describedTasks) {
                    CloudResource cr = new CloudResource();
                    cr.setCds(awsClient.getAwsDataSource());
                    cr.setResourceType(CloudResource.ResourceType.FARGATE_TASK);
                    cr.setResourceId(task.getTaskArn());
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "FARGATE");
                    cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                    // Keeps only the task definition family. For example,
                    // "arn:aws:ecs:us-east-1:123456789012:task-definition/web:7" splits on "/" to
                    // give "web:7", then on ":" to give "web". This needs the ARN to contain a
                    // "/".
                    String taskDefinitionFamily = task.getTaskDefinitionArn().split("/")[1].split(":")[0];
                    cr.setProp(CloudResource.ResPropName.RESNAME.label, taskDefinitionFamily);
                    cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "TaskArn");
                    cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

                    cr.setProp("ClusterArn", task.getClusterArn());
                    cr.setProp("TaskDefinitionArn", task.getTaskDefinitionArn());
                    cr.setProp("Cpu", task.getCpu());
                    cr.setProp("Memory", task.getMemory());
                    cr.setProp("LastStatus", task.getLastStatus());
                    cr.setProp("DesiredStatus", task.getDesiredStatus());
                    cr.setProp("LaunchType", task.getLaunchType());
                    cr.setProp("PlatformVersion", task.getPlatformVersion());
                    
                    if (task.getEphemeralStorage() != null) {
                        cr.setProp("EphemeralStorageGiB", task.getEphemeralStorage().getSizeInGiB());
                    }

                    // Extract CPU Architecture from attributes
                    if(task.getAttributes() != null) {
                        // Only the first attribute named ecs.cpu-architecture is used. With none
                        // present, CpuArchitecture is not set.
                        task.getAttributes().stream()
                            .filter(attr -> "ecs.cpu-architecture".equals(attr.getName()))
                            .findFirst()
                            .ifPresent(attr -> cr.setProp("CpuArchitecture", attr.getValue()));
                    }
                    
                    if (task.getCreatedAt() != null) {
                        // Converts epoch milliseconds to epoch seconds, dropping the fraction. For
                        // example, 1700000000123 becomes 1700000000.
                        cr.setProp("CreatedAt", task.getCreatedAt().getTime() / 1000L);
                    }
                    
                    // Tasks with no tags still get an empty map, so RESTAGS is always present on
                    // Fargate resources.
                    Map<String, String> tagMap = new HashMap<>();
                    if(task.getTags() != null){
                        task.getTags().forEach(tag -> tagMap.put(tag.getKey(), tag.getValue()));
                    }
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);

                    // Construct Cloud Console Link
                    String clusterName = clusterArn.substring(clusterArn.lastIndexOf('/') + 1);
                    String taskId = task.getTaskArn().substring(task.getTaskArn().lastIndexOf('/') + 1);
                    String link = String.format("https://%s.console.aws.amazon.com/ecs/v2/clusters/%s/tasks/%s/details?region=%s", region, clusterName, taskId, region);
                    cr.setProp("CloudConsoleLink", link);
                    
                    logger.info("Discovered Fargate Task: {}", task.getTaskArn());
                    results.add(cr);
                }
            }
        }
        return results;
    }

    /**
     * Builds one DiscoveryCall per accessible region. An empty list means no region passed the
     * probe.
     */
    public List<DiscoveryCall> fargateTaskDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) -> {
            try {
                // Each call reads its region from its own params. The one func instance is shared
                // by all regions.
                String region = (String) dcall.getParam("region");
                return discoverRegionFargateTasks(region);
            } catch (Exception e) {
                throw new RuntimeException("Error discovering Fargate Tasks for region: " + dcall.getParam("region"), e);
            }
        };

        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();

        for (String region : allRegions) {
            try {
                // Check if region is accessible by listing clusters
                awsClient.getECS(region).listClusters(new ListClustersRequest().withMaxResults(1));
                
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } catch (Exception e) {
                logger.warn("Skipping region {} for Fargate Task discovery: {}", region, e.getMessage());
            }
        }
        return calls;
    }

    public List<CloudResource> discoverRegionEksClusters(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        logger.info("Starting paginated EKS Cluster discovery for region: {}", region);
        AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();

        do {
            Map<String, Object> listParams = new HashMap<>();
            listParams.put("region", region);
            if (nextToken != null) {
                listParams.put("NextToken", nextToken);
            }
            
            Map<String,Object> listResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listEksClusters(listParams));
            // A missing response ends pagination for this region. Clusters already added to
            // results are still returned.
            if(listResult == null) break;

            List<String> clusterNames = (List<String>) listResult.get("clusters");
            nextToken = (String) listResult.get("NextToken");

            // Inside do-while, continue jumps to the loop condition, and nextToken is already
            // updated, so a page with no cluster list still lets pagination go on to the next
            // page.
            if (clusterNames == null) continue;

            for (String clusterName : clusterNames) {
                // Describe each cluster to get full details
                Map<String, Object> describeParams = new HashMap<>();
                describeParams.put("region", region);
                describeParams.put("clusterName", clusterName);

                Map<String, Object> describeResult = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).describeEksCluster(describeParams));
                // A cluster that cannot be described is skipped. The remaining names on the page
                // are still processed.
                if (describeResult == null) continue;

                com.amazonaws.services.eks.model.Cluster cluster = (com.amazonaws.services.eks.model.Cluster) describeResult.get("cluster");
                if (cluster == null) continue;

                CloudResource cr = new CloudResource();
                cr.setCds(awsClient.getAwsDataSource());
                cr.setResourceType(CloudResource.ResourceType.EKS_CLUSTER);
                cr.setResourceId(cluster.getArn());
                cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "EKS");
                cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                cr.setProp(CloudResource.ResPropName.RESNAME.label, cluster.getName());
                cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "ClusterArn");
                cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

                cr.setProp("Version", cluster.getVersion());
                cr.setProp("PlatformVersion", cluster.getPlatformVersion());
                cr.setProp("Status", cluster.getStatus());
                cr.setProp("Endpoint", cluster.getEndpoint());
                cr.setProp("RoleArn", cluster.getRoleArn());
                
                if (cluster.getResourcesVpcConfig() != null) {
                    cr.setProp("VpcId", cluster.getResourcesVpcConfig().getVpcId());
                    cr.setProp("EndpointPublicAccess", cluster.getResourcesVpcConfig().getEndpointPublicAccess());
                    cr.setProp("EndpointPrivateAccess", cluster.getResourcesVpcConfig().getEndpointPrivateAccess());
                    cr.setProp("ClusterSecurityGroupId", cluster.getResourcesVpcConfig().getClusterSecurityGroupId());
                    // Copies the SDK lists into plain ArrayLists before storing them on the
                    // resource.
                    cr.setProp("PublicAccessCidrs", new ArrayList<>(cluster.getResourcesVpcConfig().getPublicAccessCidrs()));
                    cr.setProp("SubnetIds", new ArrayList<>(cluster.getResourcesVpcConfig().getSubnetIds()));
                    cr.setProp("SecurityGroupIds", new ArrayList<>(cluster.getResourcesVpcConfig().getSecurityGroupIds()));
                }

                if(cluster.getKubernetesNetworkConfig() != null) {
                    cr.setProp("ServiceIpv4Cidr", cluster.getKubernetesNetworkConfig().getServiceIpv4Cidr());
                    cr.setProp("IpFamily", cluster.getKubernetesNetworkConfig().getIpFamily());
                }

                if (cluster.getLogging() != null && cluster.getLogging().getClusterLogging() != null) {
                    cr.setProp("ClusterLogging", cluster.getLogging().getClusterLogging().stream().map(log -> {
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put("types", log.getTypes());
                        logMap.put("enabled", log.getEnabled());
                        return logMap;
                    }).collect(Collectors.toList()));
                }
                
                cr.setProp(CloudResource.ResPropName.RESTAGS.label, cluster.getTags());

                if (cluster.getCreatedAt() != null) {
                    // Epoch seconds, matching the Fargate CreatedAt format.
                    cr.setProp("CreatedAt", cluster.getCreatedAt().getTime() / 1000L);
                }

                String link = String.format("https://%s.console.aws.amazon.com/eks/home?region=%s#/clusters/%s", region, region, cluster.getName());
                cr.setProp("CloudConsoleLink", link);

                logger.info("Discovered EKS Cluster: {}", cluster.getName());
                results.add(cr);
            }
        } while (nextToken != null);
        return results;
    }

    public List<DiscoveryCall> eksClusterDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionEksClusters(region);
            } catch (Exception e) {
                throw new RuntimeException("Error discovering EKS Clusters for region: " + dcall.getParam("region"), e);
            }
        };

        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();

        for (String region : allRegions) {
            try {
                // Check if region is accessible by listing clusters
                awsClient.getEKS(region).listClusters(new com.amazonaws.services.eks.model.ListClustersRequest().withMaxResults(1));

                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } catch (Exception e) {
                logger.warn("Skipping region {} for EKS Cluster discovery: {}", region, e.getMessage());
            }
        }
        return calls;
    }

	public Map<String, String> validateCredentials() throws Exception
	{
		try
		{
			// Fetching the account id through _retry doubles as the credential check.
			String result = _retry(() -> getCloudAccountId());
			Map<String, String> ret = new HashMap<>();
			ret.put("account_id", result);
			return ret;
		}
		catch (ClientErrorException ex)
		{
			// Client errors are reported as bad parameters, timeouts as connection problems. Any
			// other exception propagates unchanged.
			throw new InvalidParameterException(ex.getMessage(), ex);
		}
		catch (ReadTimeoutException | ConnectTimeoutException ex)
		{
			throw new CloudConnectionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Linear scan using equals. arr must not contain null entries, and a null target never
	 * matches.
	 */
	private boolean contains(String[] arr, String target)
	{
		for (String s : arr)
		{
			if (s.equals(target))
				return true;
		}
		return false;
	}

	private long gbsToBytes(long gb)
	{
		// Multiplies by 2^30. For example, 5 gives 5368709120. Values above 8589934591 overflow
		// long.
		return gb * 1024L * 1024L * 1024L;
	}

	private String getConfig(String key, String defaultValue)
	{
		Object val = configCostSaving.get(key);
		// An absent key or null value yields defaultValue. A non-String value throws
		// ClassCastException.
		return val != null ? (String) val : defaultValue;
	}

	/**
	 * Immutable pair of flags, set once in the constructor.
	 */
	public static class BucketPublicSettings
	{

		private boolean publicPolicy;
		private boolean publicAcls;

		public BucketPublicSettings(boolean publicPolicy, boolean publicAcls)
		{
			this.publicPolicy = publicPolicy;
			this.publicAcls = publicAcls;
		}

		public boolean isPublicPolicy()
		{
			return publicPolicy;
		}

		public boolean isPublicAcls()
		{
			return publicAcls;
		}
	}

	public Map<String, String> getSnapshotToAmiIdMap(String region)
	{
		// Uses the awsCloudClient field, not the client behind costSavingCloudClient used by the
		// discovery methods.
		AmazonEC2 ec2Client = awsCloudClient.getEC2(region);
		Map<String, String> snapshotToAmiMap = new HashMap<>();
		// Limited to images owned by this account. Only the single response of one DescribeImages
		// call is read.
		DescribeImagesRequest request = new DescribeImagesRequest().withOwners("self");
		DescribeImagesResult result = ec2Client.describeImages(request);

		for (Image image : result.getImages())
		{
			String amiId = image.getImageId();
			for (BlockDeviceMapping mapping : image.getBlockDeviceMappings())
			{
				EbsBlockDevice ebs = mapping.getEbs();
				if (ebs != null && ebs.getSnapshotId() != null)
				{
					// A snapshot shared by several AMIs keeps whichever AMI is read last.
					snapshotToAmiMap.put(ebs.getSnapshotId(), amiId);
				}
			}
		}
		return snapshotToAmiMap;
	}

}
