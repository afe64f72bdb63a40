package com.dorrerio.spi;

import java.util.List;
import java.util.Map;

/**
 * Requests take maps of parameters and return untyped maps, so key names are agreed between caller
 * and implementation.
 */
public interface CostSavingCloudClient extends BaseCloudClient {
    public Map<String, Object> describeVpcs(String region);

    public Map<String, Object> describeInstances(Map<String, Object> parameters);

    public Map<String, Object> describeVolumes(Map<String, Object> parameters);

    public Map<String, Object> describeSnapshots(Map<String, Object> parameters);

    public Map<String, Object> getPublicAccessBlock(String bucketName);

    public Map<String, Object> getBucketPolicyStatus(String bucketName);

    public Map<String, Object> getBucketAcl(String bucketName);

    public Map<String, Object> getBucketLocation(String bucketName);

    public Map<String, Object> getBucketTagging(String bucketName);

    public Map<String, Object> listBuckets();

    public Map<String, Object> describeAddresses(Map<String, Object> parameters);

    /**
     * Takes explicit instance IDs in addition to the usual parameter map.
     */
    public Map<String, Object> describeInstancesByIds(List<String> instanceIds, Map<String, Object> parameters);
}
