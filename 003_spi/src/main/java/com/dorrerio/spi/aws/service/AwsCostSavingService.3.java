package com.dorrerio.spi.aws.service;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.ListTagsForResourceRequest;
import com.amazonaws.services.rds.model.ListTagsForResourceResult;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.PolicyStatus;
import com.amazonaws.services.s3.model.PublicAccessBlockConfiguration;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.CloudResource.ResourceType;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsCostSavingService implements CostSavingService, VMEvaluationService {
    private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
    private CostSavingCloudClient costSavingCloudClient;
    /**
     * An ACL grant counts as public only with one of these permissions, and only when it is given
     * to one of the two global groups below.
     */
    private static final String[] BUCKET_ACCEPTED_PERMISSIONS = {"FULL_CONTROL", "READ", "WRITE", "READ_ACP", "WRITE_ACP"};
    private static final String[] BUCKET_ACCEPTED_URIS = {
        "http://acs.amazonaws.com/groups/global/AllUsers",
        "http://acs.amazonaws.com/groups/global/AuthenticatedUsers"
    };

    /**
     * Result of the public-access checks for a bucket. Both flags default to false unless a check
     * finds exposure.
     */
    public static class BucketPublicSettings {
        private boolean publicPolicy;
        private boolean publicAcls;
        public BucketPublicSettings(boolean pPolicy, boolean pAcl) {
            this.publicPolicy = pPolicy;
            this.publicAcls = pAcl;
        }
        public boolean isPublicPolicy() {
            return this.publicPolicy;
        }
        public boolean isPublicAcls() {
            return this.publicAcls;
        }
    }

    public List<CloudResource> discoverRegionVolumes(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        boolean firstIteration = true;
        do {
                // A fresh map is built for each page so that the lambda passed to _retry captures
                // an effectively final variable.
                Map<String, Object> params = new HashMap<>();
                params.put("MaxResults", 1000);
                if (nextToken != null) {
                    params.put("NextToken", nextToken);
                }
                firstIteration = false;
                params.put("region", region);
                Map<String, Object> described = _retry(() -> costSavingCloudClient.describeVolumes(params));
                // Paging goes on until the response has no NextToken.
                nextToken = (String) described.get("NextToken");
                List<Volume> volumes = (List<Volume>) described.get("Volumes");
                if (volumes != null) {
                    for (Volume volume : volumes) {
                        String extractedName = extractTag(volume.getTags(), "Name");
                        CloudResource cr = new CloudResource();
                        // This cast requires the wrapped client to be an AwsCloudClient. Any other
                        // client fails with ClassCastException.
                        cr.setCds(((AwsCloudClient) costSavingCloudClient.getCloudClient()).getAwsDataSource());
                        cr.setResourceType(ResourceType.VOLUME);
                        cr.setResourceId(volume.getVolumeId());
                        cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());
                        cr.setProp(ResPropName.RESREGION.label, region);
                        // The Name tag is used when present; otherwise the volume ID serves as the
                        // display name.
                        cr.setProp(ResPropName.RESNAME.label, extractedName != null ? extractedName : volume.getVolumeId());
                        cr.setProp(ResPropName.RESOURCEKEY.label, "VolumeId");
                        cr.setProp(ResPropName.RESTAGS.label, extractTags(volume.getTags()));
                        cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
                        cr.setProp(ResPropName.VOLUMEID.label, volume.getVolumeId());
                        cr.setProp(ResPropName.PROVISIONEDIOPS.label, volume.getIops());
                        cr.setProp(ResPropName.THROUGHPUT.label, volume.getThroughput());
                        // A missing size is stored as 0 and not converted.
                        cr.setProp(ResPropName.VOLSIZE.label, volume.getSize() != null ? gbsToBytes(volume.getSize()) : 0L);
                        cr.setProp(ResPropName.VOLTYPE.label, volume.getVolumeType());
                        cr.setProp(ResPropName.STATE.label, volume.getState());
                        cr.setProp(ResPropName.VOLATTACHEMNTLENGTH.label, volume.getAttachments().size());
                        // Attachment is judged by the "in-use" state, not by the attachment count
                        // set just above.
                        cr.setProp(ResPropName.VOLATTACHED.label, "in-use".equals(volume.getState()) ? "true" : "false");
                        // A volume not created from a snapshot gets an empty string, never null.
                        cr.setProp(ResPropName.VOLSNAPSHOTID.label, volume.getSnapshotId() != null ? volume.getSnapshotId() : "");
                        cr.setProp(ResPropName.DISCOVERYTYPE.label, "EC2");
                        setCloudLink(cr, region);
                        results.add(cr);
                    }
                }
        } while (nextToken != null);
        return results;
    }

    public List<DiscoveryCall> volumeDiscoveryCalls() throws Exception {
        // Function cannot throw checked exceptions, so failures are wrapped in RuntimeException.
        // The region comes from each call's "region" parameter.
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String reg = (String) dcall.getParam("region");
                List<CloudResource> list = discoverRegionVolumes(reg);
                return list;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
        return this.resourceDiscoveryCalls(func);
    }

    public List<CloudResource> discoverRegionSnapshots(String region) throws Exception {
        // The owner-id filter limits results to snapshots owned by the validated account. Without
        // it, EC2 would also list public and shared snapshots this account can use.
        String accountId = (String) validateCredentials().get("account_id");
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        boolean firstIteration = true;
        do {
            Map<String, Object> params = new HashMap<>();
            List<Map<String, Object>> filters = new ArrayList<>();
            Map<String, Object> filter = new HashMap<>();
            filter.put("Name", "owner-id");
            filter.put("Values", new String[]{accountId});
            filters.add(filter);
            params.put("Filters", filters);
            params.put("MaxResults", 1000);
            params.put("region", region);
            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }
            firstIteration = false;
            Map<String, Object> described = _retry(() -> costSavingCloudClient.describeSnapshots(params));
            nextToken = (String) described.get("NextToken");
            List<Snapshot> snapshots = (List<Snapshot>) described.get("Snapshots");
            if (snapshots != null) {
                for (Snapshot snap : snapshots) {
                    String extractedName = extractTag(snap.getTags(), "Name");
                    CloudResource cr = new CloudResource();
                    cr.setCds(((AwsCloudClient) costSavingCloudClient.getCloudClient()).getAwsDataSource());
                    cr.setResourceType(ResourceType.SNAPSHOT);
                    cr.setResourceId(snap.getSnapshotId());
                    cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());
                    cr.setProp(ResPropName.RESREGION.label, region);
                    cr.setProp(ResPropName.RESNAME.label, extractedName != null ? extractedName : snap.getSnapshotId());
                    cr.setProp(ResPropName.RESOURCEKEY.label, "SnapshotId");
                    cr.setProp(ResPropName.RESTAGS.label, extractTags(snap.getTags()));
                    cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
                    // Unlike volumes, the snapshot size is converted with no null check.
                    cr.setProp(ResPropName.VOLSIZE.label, gbsToBytes(snap.getVolumeSize()));
                    cr.setProp(ResPropName.VOLUMEID.label, snap.getVolumeId());
                    cr.setProp(ResPropName.STATE.label, snap.getState());
                    cr.setProp(ResPropName.DESC.label, snap.getDescription());
                    cr.setProp(ResPropName.DISCOVERYTYPE.label, "EC2");
                    setCloudLink(cr, region);
                    results.add(cr);
                }
            }
        } while (nextToken != null);
        return results;
    }

    public List<DiscoveryCall> snapshotDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String reg = (String) dcall.getParam("region");
                List<CloudResource> list = discoverRegionSnapshots(reg);
                return list;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
        return this.resourceDiscoveryCalls(func);
    }

    /**
     * An error is swallowed only when its simple class name equals errorCode exactly; it is not
     * matched against any service error code. Every other error is rethrown unchanged.
     */
    private void handleSpecificError(Exception exc, String errorCode) throws Exception {
        if (errorCode.equals(exc.getClass().getSimpleName())) {
            return;
        }
        throw exc;
    }

    /**
     * Decides whether a bucket is public through its policy, its ACL, or both. The bucket-level
     * public access block is consulted first.
     */
    private BucketPublicSettings getBucketPublicSettings(Map<String, Object> params) throws Exception {
        boolean isPublicPolicy = false;
        boolean isPublicAcls = false;
        Map<String, Object> publicAccessBlock = new HashMap<>();
        // A bucket with no public access block configuration goes on to the checks below; any
        // other error propagates.
        try {
            publicAccessBlock = costSavingCloudClient.getPublicAccessBlock(params);
        } catch (Exception exc) {
            handleSpecificError(exc, "NoSuchPublicAccessBlockConfiguration");
        }
        PublicAccessBlockConfiguration publicAccessBlockConfiguration =
            (PublicAccessBlockConfiguration) publicAccessBlock.getOrDefault("PublicAccessBlockConfiguration", new HashMap<String, Object>());
        boolean blockPublicPolicy = publicAccessBlockConfiguration.getBlockPublicPolicy();
        boolean blockPublicAcls = publicAccessBlockConfiguration.getBlockPublicAcls();
        // When both blocks are on, neither the policy status nor the ACL is fetched, and the
        // bucket is reported as not public on both counts.
        if (blockPublicPolicy && blockPublicAcls) {
            return new BucketPublicSettings(isPublicPolicy, isPublicAcls);
        }
        // Policy status is fetched only while public policies are not blocked. A
        // "NoSuchBucketPolicy" error leaves isPublicPolicy false.
        if (!blockPublicPolicy) {
            try {
                Map<String, Object> isPublicBlockedMap = costSavingCloudClient.getBucketPolicyStatus(params);
                if (isPublicBlockedMap.containsKey("PolicyStatus")) {
                    PolicyStatus policyStatus = (PolicyStatus) isPublicBlockedMap.get("PolicyStatus");
                    // A null PolicyStatus counts as not public.
                    isPublicPolicy = policyStatus != null && policyStatus.getIsPublic();
                }
            } catch (Exception exc) {
                handleSpecificError(exc, "NoSuchBucketPolicy");
            }
        }
        if (!blockPublicAcls) {
            try {
                Map<String, Object> aclMap = costSavingCloudClient.getBucketAcl(params);
                List<Grant> grants = (List<Grant>) aclMap.get("Grants");
                if (grants != null) {
                    for (Grant grant : grants) {
                        Grantee grantee = grant.getGrantee();
                        String permission = grant.getPermission() != null ? grant.getPermission().toString() : null;
                        // A grant makes the ACL public only if it names one of the listed
                        // permissions and its grantee is a group with one of the listed URIs. The
                        // loop stops at the first such grant.
                        boolean hasPermission = permission != null && contains(BUCKET_ACCEPTED_PERMISSIONS, permission);
                        String uri = grantee instanceof GroupGrantee ? ((GroupGrantee) grantee).getIdentifier() : null;
                        boolean hasAcceptedUris = uri != null && contains(BUCKET_ACCEPTED_URIS, uri);
                        if (hasPermission && hasAcceptedUris) {
                            isPublicAcls = true;
                            break;
                        }
                    }
                }
            } catch (Exception exc) {
                System.err.println("Error fetching ACL: " + exc.getMessage());
                throw exc;
            }
        }
        return new BucketPublicSettings(isPublicPolicy, isPublicAcls);
    }

    public List<CloudResource> discoverBucketInfo(String bucketName) throws Exception {
        // S3 reports buckets in us-east-1 with a null or empty LocationConstraint, so that region
        // is the default. If the lookup throws, the message is printed and discovery goes on with
        // us-east-1.
        String region = Regions.US_EAST_1.getName();
        try {
            Map<String, Object> regionInfo = costSavingCloudClient.getBucketLocation(bucketName);
            region = (String) regionInfo.get("LocationConstraint");
            if (region == null || region.isEmpty()) {
                region = Regions.US_EAST_1.getName();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("name", bucketName);
        params.put("region", region);
        // Errors from the public-access checks are not caught here and fail the whole bucket call.
        // A tagging failure below is only printed.
        BucketPublicSettings settings = getBucketPublicSettings(params);
        Map<String, Object> tags = null;
        try {
            tags = costSavingCloudClient.getBucketTagging(params);
        } catch (Exception exc) {
            System.out.println(exc.getMessage());
        }
        CloudResource cr = new CloudResource();
        cr.setCds(((AwsCloudClient) costSavingCloudClient.getCloudClient()).getAwsDataSource());
        cr.setResourceType(ResourceType.BUCKETS);
        cr.setResourceId(bucketName);
        cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());
        cr.setProp(ResPropName.RESREGION.label, region);
        cr.setProp(ResPropName.RESNAME.label, bucketName);
        // RESTAGS is left unset, rather than empty, when tagging fails.
        if (tags != null) {
            cr.setProp(ResPropName.RESTAGS.label, extractTags(tags));
        }
        cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(ResPropName.BKTISPUBLICPOLICY.label, settings.isPublicPolicy() ? "true" : "false");
        cr.setProp(ResPropName.BKTISPUBLICACL.label, settings.isPublicAcls() ? "true" : "false");
        cr.setProp(ResPropName.DISCOVERYTYPE.label, "EC2");
        setCloudLink(cr, region);
        List<CloudResource> res = new ArrayList<>();
        res.add(cr);
        return res;
    }

    public List<DiscoveryCall> bucketDiscoveryCalls() throws Exception {
        List<DiscoveryCall> calls = new ArrayList<>();
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String bucketName = (String) dcall.getParam("Name");
                List<CloudResource> list = discoverBucketInfo(bucketName);
                return list;
            } catch (Exception ex) {
                logger.error("Exception occur due to : {}", ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
        };
        // Buckets are listed once when the calls are built, so a failure here is thrown from this
        // method and not from a call. Each call handles one bucket and finds its own region.
        Map<String, Object> bucketList = costSavingCloudClient.listBuckets();
        List<Bucket> buckets = (List<Bucket>) bucketList.get("Buckets");
        for (Bucket bucket : buckets) {
            String bucketName = bucket.getName();
            DiscoveryCall d = new DiscoveryCall();
            d.setFunc(func);
            HashMap<String, Object> param = new HashMap<>();
            param.put("Name", bucketName);
            d.setParams(param);
            calls.add(d);
        }
        return calls;
    }

    /**
     * Fetches all volume IDs from the given AWS region.
     *
     * @param region AWS region (e.g., "us-east-1")
     * @return List of volume IDs collected before any failure
     */
    public List<String> getVolumeIds(String region) {
        List<String> volumeIds = new ArrayList<>();
        String nextToken = null;

        logger.info("Fetching all volume IDs for region: {}", region);

        try {
            do {
                Map<String, Object> params = new HashMap<>();
                params.put("MaxResults", 1000);
                params.put("region", region);

                if (nextToken != null) {
                    params.put("NextToken", nextToken);
                }

                Map<String, Object> described = _retry(() -> costSavingCloudClient.describeVolumes(params));

                if (described != null) {
                    nextToken = (String) described.get("NextToken");
                    List<Volume> volumes = (List<Volume>) described.get("Volumes");
                    if (volumes != null) {
                        for (Volume volume : volumes) {
                            volumeIds.add(volume.getVolumeId());
                        }
                    }
                } else {
                    // No response: stop paging.
                    nextToken = null;
                }

            } while (nextToken != null);
        } catch (Exception e) {
            // Only the message is logged, and the IDs gathered before the failure are still
            // returned.
            logger.error("Failed to describe volumes for region {}: {}", region, e.getMessage());
        }

        logger.info("Found {} total volume IDs for region: {}", volumeIds.size(), region);
        return volumeIds;
    }

    public List<DiscoveryCall> podDiscoveryCalls() {
        // Returns an empty list: no discovery calls
        return new ArrayList<>();
    }

    public List<DiscoveryCall> snapshotChainDiscoveryCalls() {
        return new ArrayList<>();
    }

    // --- RDS Specific Methods ---

    public List<DiscoveryCall> rdsInstanceDiscoveryCalls() throws Exception {

        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionRdsInstances(region);
            } catch (Exception e) {
                // The region is included in the message so the failing call can be identified.
                throw new RuntimeException("Error discovering RDS resources for region: " + dcall.getParam("region"), e);
            }
        };

        return rdsResourceDiscoveryCalls(func);
    }

    public List<CloudResource> discoverRegionRdsInstances(String region) throws Exception {

        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;

        logger.info("Starting paginated RDS discovery for region: {}", region);

        // The same map is reused for every page, and each NextToken overwrites the one before. The
        // map is captured by the _retry lambda, so it must stay effectively final.
        Map<String, Object> params = new HashMap<>();
        // RDS pages are requested in batches of 100, smaller than the 1000 used for the EC2
        // listings.
        params.put("MaxResults", 100);
        params.put("region", region);

        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

        // One RDS client per region is created before paging and used for every tag lookup in the
        // run.
        AmazonRDS rdsClient = awsClient.getRDS(region);

        do {

            // Add NextToken for subsequent requests
            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }

            Map<String, Object> described = _retry(() -> costSavingCloudClient.describeRdsInstances(params));
            if (described == null) {
                // A null response ends discovery at once, and the caller gets null in place of the
                // list, even if earlier pages were read.
                return null;
            }

            List<DBInstance> dbInstances = (List<DBInstance>) described.get("DBInstances");
            nextToken = (String) described.get("NextToken");

            for (DBInstance instance : dbInstances) {
                // Entries that are null or have no identifier are skipped, because the identifier
                // is both the resource ID and the name.
                if (instance != null && instance.getDBInstanceIdentifier() != null) {
                    CloudResource cr = new CloudResource();
                    cr.setCds(awsClient.getAwsDataSource());
                    cr.setResourceType(CloudResource.ResourceType.INSTANCE);
                    cr.setResourceId(instance.getDBInstanceIdentifier());

                    // Common Properties
                    cr.setProp(ResPropName.RESREGION.label, region);
                    cr.setProp(ResPropName.RESNAME.label, instance.getDBInstanceIdentifier());
                    cr.setProp(ResPropName.RESOURCEKEY.label, "DBInstanceIdentifier");
                    cr.setProp(ResPropName.DATASOURCENAME.label, this.getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "RDS");


                    // These engine and configuration details are stored under literal keys rather
                    // than ResPropName labels.
                    cr.setProp("Engine", instance.getEngine());
                    cr.setProp("DBInstanceStatus", instance.getDBInstanceStatus());
                    cr.setProp("DBInstanceClass", instance.getDBInstanceClass());
                    cr.setProp("AllocatedStorage", instance.getAllocatedStorage());
                    cr.setProp("MultiAZ", instance.getMultiAZ());
                    cr.setProp("PubliclyAccessible", instance.getPubliclyAccessible());
                    // The endpoint properties are set only when the instance reports an endpoint.
                    if (instance.getEndpoint() != null) {
                        cr.setProp("EndpointAddress", instance.getEndpoint().getAddress());
                        cr.setProp("EndpointPort", instance.getEndpoint().getPort());
                    }
                    cr.setProp("StorageEncrypted", instance.getStorageEncrypted());
                    cr.setProp("DeletionProtection", instance.getDeletionProtection());
                    cr.setProp("BackupRetentionPeriod", instance.getBackupRetentionPeriod());
                    cr.setProp("MonitoringInterval", instance.getMonitoringInterval());
                    cr.setProp("DbiResourceId", instance.getDbiResourceId());

                    // Use the shared rdsClient instance for this batch
                    AmazonRDS rdsClientForTags = rdsClient; 
                    
                    // A failed tag lookup keeps the instance and stores an empty tag map.
                    try {
                        ListTagsForResourceRequest tagRequest = new ListTagsForResourceRequest()
                            .withResourceName(instance.getDBInstanceArn());
                        ListTagsForResourceResult tagResult = rdsClientForTags.listTagsForResource(tagRequest);
                        Map<String, String> tagMap = new HashMap<>();
                        for (com.amazonaws.services.rds.model.Tag tag : tagResult.getTagList()) {
                            tagMap.put(tag.getKey(), tag.getValue());
                        }
                        cr.setProp(ResPropName.RESTAGS.label, tagMap);
                    } catch (Exception e) {
                        logger.warn("Failed to fetch tags for RDS: {}", instance.getDBInstanceIdentifier(), e);
                        cr.setProp(ResPropName.RESTAGS.label,new HashMap<>());
                    }

                    // Epoch seconds, so 1,234,567 ms becomes 1,234 s. CreatedAt and FirstSeen both
                    // hold the discovery time, not when the instance was created.
                    long now = System.currentTimeMillis() / 1000L;
                    cr.setProp("CreatedAt", now);
                    cr.setProp("FirstSeen", now);
                    
                    this.setCloudLink(cr, region);
                    logger.info("Discovered RDS Instance: {}", instance.getDBInstanceIdentifier());

                    results.add(cr);
                }
            }
        } while (nextToken != null);

        logger.info("Completed RDS discovery for region: {}. Total: {}", region, results.size());
        return results;
    }

    public List<DiscoveryCall> rdsSnapshotDiscoveryCalls() throws Exception {

        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionRdsSnapshots(region);
            } catch (Exception e) {
                logger.error("Error in RDS snapshot discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
                throw new RuntimeException("Error discovering RDS snapshots for region: " + dcall.getParam("region"), e);
            }
        };
        return rdsResourceDiscoveryCalls(func);
    }

}
