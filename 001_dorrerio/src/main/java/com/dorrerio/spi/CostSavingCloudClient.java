package com.dorrerio.spi;

import com.dorrerio.CloudDataSource;
import com.dorrerio.ccm.model.InstanceType;

import java.util.List;
import java.util.Map;

/**
 * Requests take maps of parameters and return untyped maps, so key names are agreed between caller
 * and implementation. The committed-use plans and reports of the data source are reached through
 * this client too. The methods declared with a type parameter as result are those whose result
 * each cloud types in its own way (only GCP has them); the caller names the type it expects.
 */
public interface CostSavingCloudClient extends BaseCloudClient, CommittedUsePlanCloudClient, CommittedUseReportCloudClient {
    public Map<String, Object> describeVpcs(Map<String, Object> parameters);

    public Map<String, Object> describeInstances(Map<String, Object> parameters);

    public Map<String, Object> describeVolumes(Map<String, Object> parameters);

    public Map<String, Object> describeSnapshots(Map<String, Object> parameters);

    public Map<String, Object> getPublicAccessBlock(Map<String, Object> parameters);

    public Map<String, Object> getBucketPolicyStatus(Map<String, Object> parameters);

    public Map<String, Object> getBucketAcl(Map<String, Object> parameters);

    public Map<String, Object> getBucketLocation(String bucketName);

    public Map<String, Object> getBucketTagging(Map<String, Object> parameters);

    public Map<String, Object> listBuckets();

    public Map<String, Object> describeAddresses(Map<String, Object> parameters);

    /**
     * Takes explicit instance IDs in addition to the usual parameter map.
     */
    public Map<String, Object> describeInstancesByIds(List<String> instanceIds, Map<String, Object> parameters);

    public Map<String, Object> describeRdsInstances(Map<String, Object> parameters);

    public Map<String, Object> describeRdsSnapshots(Map<String, Object> parameters);

    public List<InstanceType> describeInstanceTypes(Map<String, Object> parameters);

    public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource, Map<String, String> attributeMap) throws Exception;

    public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku) throws Exception;

    public <T> T listRegions();

    public <T> T listZones(String regionName);

    public <T> T listDisks(String zone);

    public <T> T describeSqlInstances(Map<String, Object> parameters);

    public <T> T describeSqlBackups(Map<String, Object> parameters);

    public <T> T describeBigQueryDatasets(Map<String, Object> parameters);

    public <T> T describeCloudFunctions(Map<String, Object> parameters);

    public <T> T describeRedisInstances(Map<String, Object> parameters);

    public <T> T describeCdnBackendServices(Map<String, Object> parameters);

    public <T> T describeGkeClusters(Map<String, Object> parameters);

    public <T> T describeGkeNodePools(Map<String, Object> parameters);
}
