package com.dorrerio.spi.aws.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Vpc;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.redshift.AmazonRedshift;
import com.amazonaws.services.redshift.model.DescribeClustersRequest;
import com.amazonaws.services.s3.model.TagSet;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.service.exception.aws.cost.ClientErrorException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ConnectionTimeoutException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ResponseParserException;
import com.dorrerio.spi.aws.service.exception.aws.cost.SSLErrorException;
import com.dorrerio.spi.aws.service.exception.aws.cost.WaiterException;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsCostSavingService implements CostSavingService, VMEvaluationService
{
    private final static Logger logger = LogManager.getLogger(AwsCostSavingService.class);

    private CostSavingCloudClient costSavingCloudClient;
    private String accountId;
  
    @FunctionalInterface
    public interface Retryable<T>
    {
        T run() throws Exception;
    }

    /**
     * Page size for describeInstances requests.
     */
    private static final int MAX_RESULTS = 1000;
    /**
     * Page size for the Redshift describeClusters probe.
     */
    private static final int MAX_RESULTS_2 = 100;

    protected static final ClientConfiguration DEFAULT_CLIENT_CONFIG;
    protected static final ClientConfiguration IAM_CLIENT_CONFIG;
    
    public final static String DEFAULT_S3_REGION_NAME = "eu-central-1";
    public final static boolean SUPPORTS_REPORT_UPLOAD = true;

    /**
     * Default clients give up connecting after 20 s. IAM clients also allow 60 s for the
     * connection and for socket reads. Both let the SDK retry 3 times, and that is separate from
     * _retry's own 10 attempts.
     */
    static 
    {
        DEFAULT_CLIENT_CONFIG = new ClientConfiguration();
        DEFAULT_CLIENT_CONFIG.setConnectionTimeout(20000);
        DEFAULT_CLIENT_CONFIG.setMaxErrorRetry(3);
        
        IAM_CLIENT_CONFIG = new ClientConfiguration();
        IAM_CLIENT_CONFIG.setConnectionTimeout(60000);
        IAM_CLIENT_CONFIG.setSocketTimeout(60000);
        IAM_CLIENT_CONFIG.setMaxErrorRetry(3);
    }
    
    public static final Map<String, String> OS_TO_PRODUCT_DESCRIPTION = new HashMap<>();
    static
    {
        OS_TO_PRODUCT_DESCRIPTION.put("Linux", "Linux/UNIX (Amazon VPC)");
        OS_TO_PRODUCT_DESCRIPTION.put("Windows", "Windows (Amazon VPC)");
        OS_TO_PRODUCT_DESCRIPTION.put("RHEL", "Red Hat Enterprise Linux (Amazon VPC)");
        OS_TO_PRODUCT_DESCRIPTION.put("SUSE", "SUSE Linux (Amazon VPC)");
    }
    
    /**
     * Maps region codes to location names. Regions missing from this map have no entry. The map is
     * read-only after class init.
     */
    public static final Map<String, String> REGION_CODE_TO_LOCATION_NAME_MAP;
    static
    {
        Map<String, String> regionMap = new HashMap<>();

        regionMap.put("us-east-1", "US East (N. Virginia)");
        regionMap.put("us-east-2", "US East (Ohio)");
        regionMap.put("us-west-1", "US West (N. California)");
        regionMap.put("us-west-2", "US West (Oregon)");
        regionMap.put("ca-central-1", "Canada (Central)");
        regionMap.put("sa-east-1", "South America (São Paulo)");
        regionMap.put("eu-west-1", "EU (Ireland)");
        regionMap.put("eu-west-2", "EU (London)");
        regionMap.put("eu-west-3", "EU (Paris)");
        regionMap.put("eu-central-1", "EU (Frankfurt)");
        regionMap.put("eu-north-1", "EU (Stockholm)");
        regionMap.put("eu-south-1", "EU (Milan)");
        regionMap.put("ap-south-1", "Asia Pacific (Mumbai)");
        regionMap.put("ap-south-2", "Asia Pacific (Hyderabad)");
        regionMap.put("ap-southeast-1", "Asia Pacific (Singapore)");
        regionMap.put("ap-southeast-2", "Asia Pacific (Sydney)");
        regionMap.put("ap-southeast-3", "Asia Pacific (Jakarta)");
        regionMap.put("ap-southeast-4", "Asia Pacific (Melbourne)");
        regionMap.put("ap-northeast-1", "Asia Pacific (Tokyo)");
        regionMap.put("ap-northeast-2", "Asia Pacific (Seoul)");
        regionMap.put("ap-northeast-3", "Asia Pacific (Osaka)");
        regionMap.put("me-south-1", "Middle East (Bahrain)");
        regionMap.put("me-central-1", "Middle East (UAE)");
        regionMap.put("af-south-1", "Africa (Cape Town)");

        REGION_CODE_TO_LOCATION_NAME_MAP = Collections.unmodifiableMap(regionMap);
    }
    
    /**
     * Each constant's value is the same text as its name.
     */
    public enum ConfigScheme
    {
        find_report("find_report"),
        create_report("create_report"),
        bucket_only("bucket_only");
        
        private final String value;
        ConfigScheme(String value) 
        {
            this.value = value;
        }

        public String getValue() 
        {
            return value;
        }
    }
    
    /**
     * Runs the call up to 10 times in all, sleeping 2 seconds before each repeat. For example, a
     * call that keeps failing with RequestLimitExceeded is tried 10 times over about 18 seconds,
     * and then the last exception is thrown. Errors that _retryOnError rejects are rethrown at
     * once, with no sleep.
     */
    public <T> T _retry(Retryable<T> retryable) throws Exception
    {
        int attempts = 0;
        while (true)
        {
            try
            {
                return retryable.run();
            }
            catch (Exception ex)
            {
                // The attempt count is raised before the retry check, so the check sees 1..10. The
                // tenth failure is thrown even when the error could be retried.
                if (++attempts < 10 && _retryOnError(ex))
                {
                    try
                    {
                        Thread.sleep(2000);
                        continue;
                    }
                    catch (InterruptedException ie)
                    {
                        // Restores the interrupt flag before wrapping, so callers further up can
                        // still see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new Exception("Retry interrupted", ie);
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Only throttling, response-parse and SSL failures count as transient. Throttling is
     * recognised either by the RequestLimitExceeded error code or by the phrase "Request limit
     * exceeded" in a waiter's reason. Everything else, including other client errors, is not
     * retried.
     */
    private boolean _retryOnError(Exception exc)
    {
        if (exc instanceof ResponseParserException) 
        {
            return true;
        }
        if (exc instanceof ClientErrorException) 
        {
            ClientErrorException cee = (ClientErrorException) exc;
            String errCode = cee.getErrorCode();
            if ("RequestLimitExceeded".equals(errCode))
            {
                return true;
            }
        }
        if (exc instanceof WaiterException) 
        {
            WaiterException we = (WaiterException) exc;
            String reason = we.getReason();
            if (reason != null && reason.contains("Request limit exceeded")) 
            {
                return true;
            }
        }
        if (exc instanceof SSLErrorException) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * Every failure here is reported as ConnectionTimeoutException, whatever its cause. The
     * original exception is kept as the cause.
     */
    public List<String> listRegions() throws ConnectionTimeoutException
    {
        try
        {
            List<String> regionNames = new ArrayList<>();

            DescribeRegionsResult regions_response = ((AwsCloudClient)costSavingCloudClient.getCloudClient()).getEC2().describeRegions();

            for(Region region : regions_response.getRegions()) 
            {
                String name = region.getRegionName();
                regionNames.add(name);
            }
            return regionNames; 
        }
        catch (Exception ex) 
        {
            throw new ConnectionTimeoutException("Connection timed out", ex);
        }
    }

    /**
     * Expects "Tags" to be a list of maps with "Key" and "Value" entries. A missing "Tags" entry,
     * or no match, gives null. The first matching key wins.
     */
    public static String extractTag(Map<String,Object> obj, String tagName)
    {
        List<Map<String,Object>> tags = (List<Map<String,Object>>) obj.getOrDefault("Tags", new ArrayList<Map<String,Object>>());
        for (Map<String,Object> tag : tags)
        {
            if (tagName.equals(tag.get("Key")))
            {
                return (String) tag.get("Value");
            }
        }
        return null;
    }
    
    public static String extractTag(List<Tag> tags, String tagName)
    {
        for (Tag tag : tags)
        {
            if (tagName.equals(tag.getKey()))
            {
                return tag.getValue();
            }
        }
        return null;
    }

    /**
     * Collects every tag from each TagSet into one map and leaves out "Name". When a key appears
     * in more than one set, the later set's value wins.
     */
    public static Map<String,String> extractTags(Map<String,Object> obj)
    {
        Map<String,String> tagsMap = new HashMap<>();
        
        List<TagSet> tags = (List<TagSet>) obj.getOrDefault("TagSet", new ArrayList<TagSet>());
        for (TagSet tagSet : tags)
        {
            Map<String,String> tag = tagSet.getAllTags();
            for (Map.Entry<String,String> entry : tag.entrySet())
            {
                if ("Name".equals(entry.getKey())) continue; // special tag
                tagsMap.put(entry.getKey(), entry.getValue());
            }
        }
        return tagsMap;
    }

    /**
     * Builds a console link for the resource. RDS resources are told apart from EC2 only by the
     * DISCOVERYTYPE prop, so props must not be null. Any other resource type gives null.
     */
    public static String generateCloudLink(CloudResource.ResourceType resourceType, String region, String resourceValue, Map<String,Object> props)
    {
        String discoveryType = (String) props.get(CloudResource.ResPropName.DISCOVERYTYPE.label);

        if (resourceType == CloudResource.ResourceType.INSTANCE)
        {
            if ("RDS".equalsIgnoreCase(discoveryType))
            {
                return String.format("%s/rds/home?region=%s#database:id=%s",
                        "https://console.aws.amazon.com",
                        region, resourceValue);
            }

            return String.format("%s/%s/v2/home?region=%s#%s=%s",
                    "https://console.aws.amazon.com",
                    "ec2",
                    region, "InstanceDetails:instanceId", resourceValue);
        }

        if (resourceType == CloudResource.ResourceType.VOLUME)
        {
            return String.format("%s/%s/v2/home?region=%s#%s=%s",
                    "https://console.aws.amazon.com", "ec2",
                    region, "Volumes:volumeId", resourceValue);
        }

        if (resourceType == CloudResource.ResourceType.SNAPSHOT)
        {
            if ("RDS".equalsIgnoreCase(discoveryType))
            {
                return String.format("%s/rds/home?region=%s#snapshots:id=%s",
                        "https://console.aws.amazon.com",
                        region, resourceValue);
            }

            return String.format("%s/%s/v2/home?region=%s#%s=%s",
                    "https://console.aws.amazon.com", "ec2",
                    region, "Snapshots:snapshotId", resourceValue);
        }

        if (resourceType == CloudResource.ResourceType.BUCKETS)
        {
            return String.format("%s/%s/buckets/%s?region=%s&tab=objects",
                    "https://console.aws.amazon.com", "s3",
                    resourceValue, region);
        }

        if (resourceType == CloudResource.ResourceType.IPADDRESS)
        {
            return String.format("%s/%s/v2/home?region=%s#%s=%s",
                    "https://console.aws.amazon.com", "ec2",
                    region, "ElasticIpDetails:AllocationId", resourceValue);
        }

        return null;
    }
    
    /**
     * The link prop is set even when generateCloudLink returns null for an unsupported type.
     */
    private void setCloudLink(CloudResource resourceObj, String region)
    {
        String link = generateCloudLink(resourceObj.getResourceType(), region, resourceObj.getResourceId(), resourceObj.getResPropMap());
        resourceObj.setProp("CloudConsoleLink", link);
    }
    
    /**
     * A VPC without a "Name" tag maps to null, so INSVPCNAME is null for instances in that VPC.
     */
    private Map<String,String> getVpcIdToNameMap(String region)
    {
        Map<String,String> vpcIdToName = new HashMap<>();
        
        Map<String,Object> params = new HashMap<>();
        params.put("region", region);
        Map<String,Object> vpcMap = costSavingCloudClient.describeVpcs(params);
        List<Vpc> vpcs = (List<Vpc>) vpcMap.get("vpclist");
        for (Vpc vpc : vpcs)
        {
            String vpcId = vpc.getVpcId();
            String name = extractTag(vpc.getTags(), "Name");
            vpcIdToName.put(vpcId, name);
        }
        return vpcIdToName;
    }

    /**
     * Pages through describeInstances with up to MAX_RESULTS per page until no NextToken comes
     * back. Each page is retried through _retry. A null page makes the whole method return null,
     * even when earlier pages already produced resources.
     */
    public List<CloudResource> discoverRegionInstances(String region) throws Exception
    {
        Map<String,String> vpcIdToName = getVpcIdToNameMap(region);

        List<CloudResource> results = new ArrayList<>();

        String nextToken = null;
        boolean firstIteration = true;
        Map<String,Object> params = new HashMap<>();
        params.put("MaxResults", MAX_RESULTS);
        params.put("region", region);
        do
        {
            if (nextToken != null) 
            {
                // The same params map is reused across pages. NextToken is overwritten each time,
                // and a retried page resends the same token.
                params.put("NextToken", nextToken);
            }
            firstIteration = false;
            Map<String,Object> described = _retry(() -> costSavingCloudClient.describeInstances(params));
            if (described == null) return null;
            
            nextToken = (String) described.get("NextToken");
            List<Reservation> reservations = (List<Reservation>) described.get("Reservations");

            if (reservations != null) 
            {
                for (Reservation reservation : reservations) 
                {
                    for (Instance instance : reservation.getInstances()) 
                    {
                        List<Instant> dates = new ArrayList<>();
                        for (InstanceBlockDeviceMapping bd : instance.getBlockDeviceMappings()) 
                        {
                            if (bd.getEbs() != null && bd.getEbs().getAttachTime() != null)
                                dates.add(bd.getEbs().getAttachTime().toInstant());
                        }
                        for (InstanceNetworkInterface ni : instance.getNetworkInterfaces()) 
                        {
                            if (ni.getAttachment() != null && ni.getAttachment().getAttachTime() != null)
                                dates.add(ni.getAttachment().getAttachTime().toInstant());
                        }
                        // Creation time is the earliest EBS or network-interface attach time. For
                        // example, volume attached 10:00, interface attached 09:58 and launch
                        // 10:05 give 09:58. Launch time is used only when nothing has an attach
                        // time, and it must then be non-null.
                        Instant cloudCreated = dates.isEmpty() ? instance.getLaunchTime().toInstant() : dates.stream().min(Instant::compareTo).get();
                        boolean spotted = "spot".equals(instance.getInstanceLifecycle());
                        String vpcId = instance.getVpcId();
                        
                        String extractedName = extractTag(instance, "Name");
                        
                        CloudResource cr = new CloudResource();
                        cr.setCds(((AwsCloudClient)costSavingCloudClient.getCloudClient()).getAwsDataSource());
                        cr.setResourceType(CloudResource.ResourceType.INSTANCE);
                        cr.setResourceId(instance.getInstanceId());
                        // The first call here makes the STS lookup that caches the account id.
                        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                        // Falls back to the instance id when the instance has no "Name" tag.
                        cr.setProp(CloudResource.ResPropName.RESNAME.label, extractedName != null ? extractedName : instance.getInstanceId());
                        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "InstanceId");
                        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                        cr.setProp(CloudResource.ResPropName.INSTYPE.label, instance.getInstanceType());
                        cr.setProp(CloudResource.ResPropName.INSSECURITYGROUPS.label, instance.getSecurityGroups());
                        cr.setProp(CloudResource.ResPropName.RESTAGS.label, extractTags(instance.getTags()));
                        cr.setProp(CloudResource.ResPropName.INSSPOTTED.label, spotted);
                        cr.setProp(CloudResource.ResPropName.INSIMAGEID.label, instance.getImageId());
                        cr.setProp(CloudResource.ResPropName.INSVPCID.label, vpcId);
                        cr.setProp(CloudResource.ResPropName.INSVPCNAME.label, vpcIdToName.get(vpcId));
                        // Stored as epoch seconds, while FIRSTSEEN and STARTTIME keep the launch
                        // Date object.
                        cr.setProp(CloudResource.ResPropName.INSCREATEDAT.label, cloudCreated.getEpochSecond());
                        cr.setProp(CloudResource.ResPropName.FIRSTSEEN.label, instance.getLaunchTime());
                        cr.setProp(CloudResource.ResPropName.STARTTIME.label, instance.getLaunchTime());
                        cr.setProp(CloudResource.ResPropName.ACTIVE.label, instance.getState());
                        // Assumes getState() is never null. The same object is also stored under
                        // ACTIVE just above.
                        cr.setProp(CloudResource.ResPropName.STATENAME.label, instance.getState().getName());
                        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "EC2");
                        cr.setProp(CloudResource.ResPropName.INSCPUPLATFORM.label, instance.getPlatformDetails());

                        Map<String, Object> instanceTypeParam = new HashMap<>();
                        instanceTypeParam.put("region", region);
                        instanceTypeParam.put("instanceType", instance.getInstanceType());
                        // One describeInstanceTypes call per instance, with no caching across
                        // instances. The first entry is used, so the call must return at least one
                        // type.
                        List<InstanceType> apiTypes = costSavingCloudClient.describeInstanceTypes(instanceTypeParam);
                        InstanceType insType = apiTypes.get(0);
                        cr.setProp(CloudResource.ResPropName.VCPU.label, insType.getCpu());
                        // Memory is stored as text with a unit, for example 16 becomes "16 GiB".
                        cr.setProp(CloudResource.ResPropName.VMEMORY.label, String.valueOf(insType.getMemory())+" GiB");
                        
                        setCloudLink(cr, region);

                        results.add(cr);
                    }
                }
            }
        } 
        while (nextToken != null);

        return results;
    }
    
    /**
     * Unlike the static overloads, this one accepts an instance whose tag list is null and returns
     * null for it.
     */
    private String extractTag(Instance instance, String tagName)
    {
        if (instance.getTags() != null)
        {
            for (Tag tag : instance.getTags()) 
            {
                if (tagName.equals(tag.getKey()))
                {
                    return tag.getValue();
                }
            }
        }
        return null;
    }
    
    /**
     * Accepts both SDK Tag objects and Key/Value maps. Items of any other kind, "Name" tags, and
     * tags with a null or non-string key or value are skipped. A null list gives an empty map.
     */
    private Object extractTags(List<Tag> tags)
    {
        Map<String,String> result = new HashMap<>();
        Object tagsObject = tags;
        if (tagsObject instanceof List<?>)
        {
            List<?> tagsList = (List<?>) tagsObject;
            for (Object item : tagsList)
            {
                if (item instanceof Map<?, ?>)
                {
                    Map<?, ?> tag = (Map<?, ?>) item;
                    Object keyObj = tag.get("Key");
                    Object valueObj = tag.get("Value");
                    if ("Name".equals(keyObj)) continue;  // special tag
                    if (keyObj instanceof String && valueObj instanceof String)
                    {
                        result.put((String) keyObj, (String) valueObj);
                    }
                }
                else if (item instanceof Tag)
                {
                    Tag tag = (Tag) item;
                    if ("Name".equals(tag.getKey())) continue;  // special tag
                    if (tag.getKey() != null && tag.getValue() != null)
                    {
                        result.put(tag.getKey(), tag.getValue());
                    }
                }
            }
        }
        return result;
    }
 
    private String getDataSourceName()
    {
        AwsDataSource awsDataSource = ((AwsCloudClient)costSavingCloudClient.getCloudClient()).getAwsDataSource();
        return awsDataSource.getName();
    }
    
    /**
     * Looks up the account id through STS once and then reuses it for the life of this service.
     */
    private String getCloudAccountId()
    {
        if (accountId == null)
        {
            GetCallerIdentityResult response = ((AwsCloudClient)costSavingCloudClient.getCloudClient()).getSTS().getCallerIdentity(new GetCallerIdentityRequest());
            accountId = response.getAccount();
        }
        return accountId;
    }

    /**
     * Builds one discovery call per region; each call discovers the EC2
     * instances of the region held in its "region" param.
     */
    public List<DiscoveryCall> instanceDiscoveryCalls() throws Exception
    {
        // Function cannot throw checked exceptions, so discovery failures are wrapped in
        // RuntimeException. A null result from discoverRegionInstances passes through unchanged.
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {

            List<CloudResource> ls = null;
            try 
            {
                String reg = (String) dcall.getParam("region");
                ls = discoverRegionInstances(reg);
            } 
            catch (Exception ex) 
            {
                throw new RuntimeException(ex);
            }
            return ls;
        };

        return resourceDiscoveryCalls(func);
    }

    /**
     * One call per region from listRegions, all sharing the same func. Each call gets its own
     * param map with only "region" in it. No region is filtered out here.
     */
    public List<DiscoveryCall> resourceDiscoveryCalls(Function<DiscoveryCall, List<CloudResource>> func) throws Exception
    {
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> regions = listRegions();
        for(String r : regions)
        {
            DiscoveryCall dc = new DiscoveryCall();
            HashMap<String, Object> param = new HashMap<>();
            param.put("region", r);
            dc.setFunc(func);
            dc.setParams(param);
            calls.add(dc);
        }
        return calls;
    }

    /**
     * Each region is probed with a one-page describeDBInstances request. Only regions where the
     * probe succeeds get a call, so regions that cannot serve RDS are dropped with a warning
     * rather than failing the whole list.
     */
    public List<DiscoveryCall> rdsResourceDiscoveryCalls(Function<DiscoveryCall, List<CloudResource>> func) throws Exception
    {
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        for(String region : allRegions)
        {
            try 
            {
                AmazonRDS rdsClient = awsClient.getRDS(region);
                rdsClient.describeDBInstances(new DescribeDBInstancesRequest().withMaxRecords(20));
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } 
            catch (Exception e) 
            {
                logger.warn("Skipping region {} for RDS discovery calls: {}", region, e.getMessage());
            }
        }
        return calls;
    }

    /**
     * Same probe-then-add pattern as the RDS variant, using describeClusters with a page size of
     * MAX_RESULTS_2.
     */
    public List<DiscoveryCall> redshiftClusterDiscoveryCalls(Function<DiscoveryCall, List<CloudResource>> func) throws Exception
    {
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        for(String region : allRegions)
        {
            try
            {
                AmazonRedshift redshiftClient = awsClient.getRedshift(region);
                redshiftClient.describeClusters(new DescribeClustersRequest().withMaxRecords(MAX_RESULTS_2));
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            }
            catch(Exception e)
            {
                logger.warn("Skipping region {} for Redshift discovery calls: {}", region, e.getMessage());
            }
        }
        return calls;
    }
}
