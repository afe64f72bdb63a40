package com.dorrerio.spi.aws.service;
import com.amazonaws.services.ec2.model.NatGateway;
import com.amazonaws.services.ec2.model.NatGatewayAddress;
import com.amazonaws.services.ec2.model.Subnet;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Vpc;
import com.amazonaws.services.ec2.model.VpcCidrBlockAssociation;
import com.amazonaws.services.redshift.model.Cluster;
import com.amazonaws.services.redshift.model.ClusterIamRole;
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
 * Covers the casts of values taken from the untyped response maps.
 */
@SuppressWarnings("unchecked")
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {
    
    private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

    /**
     * Must be set before any discovery method runs, because every method dereferences it without a
     * check.
     */
    private CostSavingCloudClient costSavingCloudClient;
    
    public List<CloudResource> discoverRegionNatGateways(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        logger.info("Starting paginated NAT Gateway discovery for region: {}", region);
        
        // One map serves every page. NextToken is overwritten on each pass, while MaxResults and
        // region stay the same throughout.
        Map<String, Object> params = new HashMap<>();
        params.put("MaxResults", 1000);
        params.put("region", region);
        
        // This assumes getCloudClient returns an AwsCloudClient. Its data source is attached to
        // every resource built below.
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        do {
            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }
            final Map<String, Object> fParams = params; 
            // The cast requires costSavingCloudClient to be an AwsCostSavingCloudClientImpl. Any
            // other implementation throws ClassCastException here.
            Map<String, Object> described = _retry(() -> 
            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeNatGateways(fParams)
            );
            
            if (described == null) {
                logger.warn("No response from describeNatGateways for region: {}", region);
                // A null response on any page returns null, not the gateways gathered so far.
                // Callers must therefore handle a null list as well as an empty one.
                return null;
            }
            
            List<NatGateway> natGateways = (List<NatGateway>) described.get("NatGateways");
            nextToken = (String) described.get("NextToken");
            
            for (NatGateway natGateway : natGateways) {
                // Entries without a gateway id are skipped, because the id serves as resource id,
                // name and console link key.
                if (natGateway != null && natGateway.getNatGatewayId() != null) {
                    
                    // Create CloudResource
                    CloudResource cr = new CloudResource();
                    
                    cr.setCds(awsClient.getAwsDataSource());
                    
                    // Essential Properties
                    cr.setResourceType(CloudResource.ResourceType.VPC);
                    cr.setResourceId(natGateway.getNatGatewayId());
                    // DISCOVERYTYPE separates NAT Gateways from subnets and VPCs, which all share
                    // the VPC resource type.
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "NAT_GATEWAY");
                    cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                    cr.setProp(CloudResource.ResPropName.RESNAME.label, natGateway.getNatGatewayId());
                    // RESOURCEKEY names the field that holds the resource id.
                    cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "NatGatewayId");
                    
                    cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                    
                    // NAT Gateway Specific Properties
                    cr.setProp("State", natGateway.getState());
                    cr.setProp("VpcId", natGateway.getVpcId());
                    cr.setProp("SubnetId", natGateway.getSubnetId());
                    cr.setProp("ConnectivityType", natGateway.getConnectivityType());
                    
                    // Optional fields are stored only when present, so consumers must expect them
                    // to be absent.
                    if (natGateway.getProvisionedBandwidth() != null) {
                        cr.setProp("ProvisionedBandwidth", natGateway.getProvisionedBandwidth());
                    }
                    
                    // Failure Information
                    if (natGateway.getFailureCode() != null) {
                        cr.setProp("FailureCode", natGateway.getFailureCode());
                    }
                    if (natGateway.getFailureMessage() != null) {
                        cr.setProp("FailureMessage", natGateway.getFailureMessage());
                    }
                    
                    // NAT Gateway Addresses (first address)
                    if (natGateway.getNatGatewayAddresses() != null && !natGateway.getNatGatewayAddresses().isEmpty()) {
                        // Only the first address is recorded. Any further addresses of the gateway
                        // are not reflected in the properties.
                        NatGatewayAddress address = natGateway.getNatGatewayAddresses().get(0);
                        
                        cr.setProp("PublicIp", address.getPublicIp());
                        cr.setProp("PrivateIp", address.getPrivateIp());
                        cr.setProp("AllocationId", address.getAllocationId());
                        cr.setProp("NetworkInterfaceId", address.getNetworkInterfaceId());
                        
                        // IsPrimary and AddressStatus are added only when the address reports
                        // them.
                        if (address.getIsPrimary() != null) {
                            cr.setProp("IsPrimary", address.getIsPrimary());
                        }
                        if (address.getStatus() != null) {
                            cr.setProp("AddressStatus", address.getStatus());
                        }
                    }
                    
                    // Tags
                    if (natGateway.getTags() != null) {
                        // Tags become a plain key/value map. A null tag list becomes an empty map
                        // instead, so RESTAGS is always present on NAT Gateway resources.
                        Map<String, String> tagMap = (Map<String, String>) extractTags(natGateway.getTags());
                        cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
                    } else {
                        // Set empty map if no tags
                        cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
                    }
                    
                    // Timestamps
                    if (natGateway.getCreateTime() != null) {
                        // Milliseconds become epoch seconds by integer division, which truncates:
                        // 1,234,567 ms becomes 1,234. FirstSeen takes the same value as CreatedAt.
                        cr.setProp("CreatedAt", natGateway.getCreateTime().getTime() / 1000);
                        cr.setProp("FirstSeen", natGateway.getCreateTime().getTime() / 1000);
                    }
                    if (natGateway.getDeleteTime() != null) {
                        // Uses the same seconds conversion as CreatedAt, and is set only once the
                        // gateway reports a delete time.
                        cr.setProp("DeletedAt", natGateway.getDeleteTime().getTime() / 1000);
                    }
                    
                    // Cloud Console Link
                    String cloudServiceEndpoint = "https://console.aws.amazon.com";
                    // Region and gateway id are inserted as they are, without URL encoding.
                    String cloudConsoleLink = String.format(
                        "%s/vpc/home?region=%s#NatGateways:natGatewayId=%s", 
                        cloudServiceEndpoint, region, natGateway.getNatGatewayId());
                    cr.setProp("CloudConsoleLink", cloudConsoleLink);
                    
                    logger.info("Discovered NAT Gateway: {}", natGateway.getNatGatewayId());
                    results.add(cr);
                }
            }
            
        } while (nextToken != null);

        logger.info("Completed NAT Gateway discovery for region: {}. Total: {}", region, results.size());
        return results;
    }

    /**
     * Create discovery calls for NAT Gateways
     */
    public List<DiscoveryCall> natGatewayDiscoveryCalls() throws Exception {
        // A Function cannot throw checked exceptions, so failures are logged and rethrown
        // unchecked with the region attached.
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionNatGateways(region);
            } catch (Exception e) {
                logger.error("Error in NAT Gateway discovery call for region {}: {}", 
                        dcall.getParam("region"), e.getMessage(), e);
                throw new RuntimeException("Error discovering NAT Gateways for region: " + dcall.getParam("region"), e);
            }
        };
        
        // Each call reads its region from the DiscoveryCall's "region" parameter.
        return resourceDiscoveryCalls(func);
    }

    public List<CloudResource> discoverRegionSubnets(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        logger.info("Starting paginated Subnet discovery for region: {}", region);
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        do {
        	// A fresh map is built for each page, so a token from an earlier page can never carry
        	// over.
        	Map<String, Object> params = new HashMap<>();
            params.put("region", region);

            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }

            final Map<String, Object> fParams = params; 
            Map<String, Object> described = _retry(() ->
            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeSubnets(fParams)
            );

            // Unlike NAT Gateway and Redshift discovery, a null response ends the loop here and
            // returns whatever pages were already collected.
            if (described == null) break;

            List<Subnet> subnets = (List<Subnet>) described.get("Subnets");
            nextToken = (String) described.get("NextToken");
            
            if (subnets != null) {
                for (Subnet subnet : subnets) {
                    CloudResource cr = new CloudResource();
                    cr.setCds(awsClient.getAwsDataSource());
                    
                    cr.setResourceType(CloudResource.ResourceType.VPC);
                    cr.setResourceId(subnet.getSubnetId());
                    // Subnets also use the VPC resource type; "SUBNET" is what distinguishes them.
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "SUBNET");
                    cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                    cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "SubnetId");
                    cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                    
                    // The first tag whose key equals "Name", ignoring case, gives the display
                    // name. Without one, the subnet id is used.
                    String nameTag = subnet.getTags().stream()
                        .filter(tag -> "Name".equalsIgnoreCase(tag.getKey()))
                        .map(Tag::getValue)
                        .findFirst()
                        .orElse(subnet.getSubnetId());
                    cr.setProp(CloudResource.ResPropName.RESNAME.label, nameTag);

                    cr.setProp("VpcId", subnet.getVpcId());
                    cr.setProp("State", subnet.getState());
                    cr.setProp("CidrBlock", subnet.getCidrBlock());
                    cr.setProp("AvailabilityZone", subnet.getAvailabilityZone());
                    cr.setProp("AvailableIpAddressCount", subnet.getAvailableIpAddressCount());
                    cr.setProp("MapPublicIpOnLaunch", subnet.isMapPublicIpOnLaunch());
                    cr.setProp("SubnetArn", subnet.getSubnetArn());
                    cr.setProp("OwnerId", subnet.getOwnerId());
                    cr.setProp("DefaultForAz", subnet.isDefaultForAz());
                    
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, extractTags(subnet.getTags()));
                    
                    String link = String.format("%s/vpc/home?region=%s#SubnetDetails:subnetId=%s", 
                        "https://console.aws.amazon.com", region, subnet.getSubnetId());
                    cr.setProp("CloudConsoleLink", link);
                    
                    logger.info("Discovered Subnet: {}", subnet.getSubnetId());
                    results.add(cr);
                }
            }

        } while (nextToken != null);
        
        logger.info("Completed Subnet discovery for region: {}. Total: {}", region, results.size());
        return results;
    }

    public List<DiscoveryCall> subnetDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionSubnets(region);
            } catch (Exception e) {
                // Checked exceptions are wrapped because a Function cannot throw them. Unlike NAT
                // Gateway discovery, nothing is logged here.
                throw new RuntimeException("Error discovering Subnets for region: " + dcall.getParam("region"), e);
            }
        };
        return resourceDiscoveryCalls(func);
    }
    
    public List<CloudResource> discoverRegionVpcs(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        logger.info("Starting paginated VPC discovery for region: {}", region);

        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        do {
            Map<String, Object> params = new HashMap<>();
            params.put("region", region);

            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }
            
            Map<String, Object> described = _retry(() ->
                costSavingCloudClient.describeVpcs(params)
            );

            // A null response stops paging and keeps the VPCs from earlier pages, the same as
            // subnet discovery.
            if (described == null) {
                break;
            }

            // The VPC list is read from "vpclist", unlike the keys used for the other resource
            // types. describeVpcs is also called through the interface, without a cast.
            List<Vpc> vpcs = (List<Vpc>) described.get("vpclist");
            nextToken = (String) described.get("NextToken");
            
            if (vpcs != null) {
                for (Vpc vpc : vpcs) {
                    CloudResource cr = new CloudResource();
                    cr.setCds(awsClient.getAwsDataSource());
                    
                    // Essential Properties
                    cr.setResourceType(CloudResource.ResourceType.VPC);
                    cr.setResourceId(vpc.getVpcId());
                    // VPCs carry discovery type "EC2" even though their resource type is VPC.
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "EC2");
                    cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                    cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "VpcId");
                    cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                    
                    // Same naming rule as subnets: the first case-insensitive "Name" tag,
                    // otherwise the VPC id.
                    String nameTag = vpc.getTags().stream()
                        .filter(tag -> "Name".equalsIgnoreCase(tag.getKey()))
                        .map(Tag::getValue)
                        .findFirst()
                        .orElse(vpc.getVpcId());
                    cr.setProp(CloudResource.ResPropName.RESNAME.label, nameTag);

                    cr.setProp("State", vpc.getState());
                    cr.setProp("CidrBlock", vpc.getCidrBlock());
                    cr.setProp("IsDefault", vpc.isDefault());
                    cr.setProp("OwnerId", vpc.getOwnerId());
                    cr.setProp("InstanceTenancy", vpc.getInstanceTenancy());

                    // Each association becomes a small map with associationId, cidrBlock and, when
                    // known, state.
                    if (vpc.getCidrBlockAssociationSet() != null) {
                        List<Map<String, Object>> cidrList = new ArrayList<>();
                        for(VpcCidrBlockAssociation assoc : vpc.getCidrBlockAssociationSet()) {
                            Map<String, Object> cidrMap = new HashMap<>();
                            cidrMap.put("associationId", assoc.getAssociationId());
                            cidrMap.put("cidrBlock", assoc.getCidrBlock());
                            // The state entry is left out when no CIDR block state is reported.
                            if(assoc.getCidrBlockState() != null) {
                                cidrMap.put("state", assoc.getCidrBlockState().getState());
                            }
                            cidrList.add(cidrMap);
                        }
                        cr.setProp("CidrBlockAssociationSet", cidrList);
                    }

                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, extractTags(vpc.getTags()));
                    
                    String link = String.format("%s/vpc/home?region=%s#VpcDetails:vpcId=%s", 
                            "https://console.aws.amazon.com", region, vpc.getVpcId());
                    cr.setProp("CloudConsoleLink", link);
                    
                    logger.info("Discovered VPC: {}", vpc.getVpcId());
                    results.add(cr);
                }
            }
            
        } while (nextToken != null);
        
        logger.info("Completed VPC discovery for region: {}. Total: {}", region, results.size());
        return results;
    }

    public List<DiscoveryCall> vpcDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionVpcs(region);
            } catch (Exception e) {
                // Same wrapping as subnet discovery, again without logging.
                throw new RuntimeException("Error discovering VPCs for region: " + dcall.getParam("region"), e);
            }
        };
        return resourceDiscoveryCalls(func);
    }

    public List<CloudResource> discoverRegionRedshiftClusters(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
        logger.info("Starting paginated Redshift cluster discovery for region: {}", region);
        
        Map<String, Object> params = new HashMap<>();
        // Redshift pages ask for up to 100 clusters, compared with 1000 for NAT Gateways.
        params.put("MaxResults", 100); 
        params.put("region", region);
        
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        do {
            if (nextToken != null) {
                params.put("NextToken", nextToken);
            }
            
            final Map<String, Object> fParams = params;
            Map<String, Object> described = _retry(() -> 
            	((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeRedshiftClusters(fParams)
            );
            
            if (described == null) {
                logger.warn("No response from describeRedshiftClusters for region: {}", region);
                // As with NAT Gateways, a null response on any page discards the earlier pages and
                // returns null.
                return null;
            }
            
            List<Cluster> clusters = (List<Cluster>) described.get("Clusters");
            nextToken = (String) described.get("NextToken");
            
            for (Cluster cluster : clusters) {
                // Clusters without an identifier are skipped, because the identifier is the
                // resource id, name and console link key.
                if (cluster != null && cluster.getClusterIdentifier() != null) {
                    CloudResource cr = new CloudResource();
                    cr.setCds(awsClient.getAwsDataSource());
                    
                    cr.setResourceType(CloudResource.ResourceType.REDSHIFT);
                    cr.setResourceId(cluster.getClusterIdentifier());
                    cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "REDSHIFT");
                    cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                    cr.setProp(CloudResource.ResPropName.RESNAME.label, cluster.getClusterIdentifier());
                    cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "ClusterIdentifier");
                    
                    cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                    cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                    
                    // These values are copied as returned, so any of them may be null.
                    cr.setProp("NodeType", cluster.getNodeType());
                    cr.setProp("ClusterStatus", cluster.getClusterStatus());
                    cr.setProp("NumberOfNodes", cluster.getNumberOfNodes());
                    cr.setProp("PubliclyAccessible", cluster.getPubliclyAccessible());
                    cr.setProp("Encrypted", cluster.getEncrypted());
                    cr.setProp("DBName", cluster.getDBName());
                    cr.setProp("MultiAZ", cluster.getMultiAZ());
                    cr.setProp("TotalStorageCapacityInMegaBytes", cluster.getTotalStorageCapacityInMegaBytes());
                    cr.setProp("EnhancedVpcRouting", cluster.getEnhancedVpcRouting());
                    cr.setProp("AutomatedSnapshotRetentionPeriod", cluster.getAutomatedSnapshotRetentionPeriod());
                    
                    // AQUA settings are grouped into one map under AquaConfiguration, and only
                    // when the cluster has them.
                    if (cluster.getAquaConfiguration() != null) {
                        Map<String, Object> aquaConfigMap = new HashMap<>();
                        aquaConfigMap.put("status", cluster.getAquaConfiguration().getAquaStatus());
                        aquaConfigMap.put("configurationStatus", cluster.getAquaConfiguration().getAquaConfigurationStatus());
                        cr.setProp("AquaConfiguration", aquaConfigMap);
                    }

                    // Each IAM role is stored as its ARN and apply status. A null role list leaves
                    // IamRoles unset.
                    if (cluster.getIamRoles() != null) {
                        List<Map<String, Object>> iamRolesList = new ArrayList<>();
                        for (ClusterIamRole role : cluster.getIamRoles()) {
                            Map<String, Object> roleMap = new HashMap<>();
                            roleMap.put("iamRoleArn", role.getIamRoleArn());
                            roleMap.put("applyStatus", role.getApplyStatus());
                            iamRolesList.add(roleMap);
                        }
                        cr.setProp("IamRoles", iamRolesList);
                    }
                    
                    // Endpoint address and port appear only when the cluster reports an endpoint.
                    if (cluster.getEndpoint() != null) {
                        cr.setProp("EndpointAddress", cluster.getEndpoint().getAddress());
                        cr.setProp("EndpointPort", cluster.getEndpoint().getPort());
                    }
                    
                    List<String> securityGroupIds = new ArrayList<>();
                    if (cluster.getVpcSecurityGroups() != null) {
                        cluster.getVpcSecurityGroups().forEach(sg -> securityGroupIds.add(sg.getVpcSecurityGroupId()));
                    }
                    // SecurityGroupIds is omitted, not stored empty, when the cluster has no VPC
                    // security groups.
                    if (!securityGroupIds.isEmpty()) {
                        cr.setProp("SecurityGroupIds", securityGroupIds);
                    }
                    
                    // When the cluster has no tag list, RESTAGS is left unset rather than empty. A
                    // repeated key keeps its last value.
                    if (cluster.getTags() != null) {
                        Map<String, String> tagMap = new HashMap<>();
                        for (com.amazonaws.services.redshift.model.Tag tag : cluster.getTags()) {
                            tagMap.put(tag.getKey(), tag.getValue());
                        }
                        cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
                    }
                    
                    if (cluster.getClusterCreateTime() != null) {
                        // Epoch seconds, truncated: 9,876,543 ms becomes 9,876.
                        cr.setProp("CreatedAt", cluster.getClusterCreateTime().getTime() / 1000);
                    }
                    
                    String link = String.format("%s/redshift/home?region=%s#cluster-details:%s",
                        "https://console.aws.amazon.com", region, cluster.getClusterIdentifier());
                    cr.setProp("CloudConsoleLink", link);
                    
                    logger.info("Discovered Redshift Cluster: {}", cluster.getClusterIdentifier());
                    results.add(cr);
                }
            }
            
        } while (nextToken != null);

        logger.info("Completed Redshift cluster discovery for region: {}. Total: {}", region, results.size());
        return results;
    }

    public List<DiscoveryCall> redshiftClusterDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionRedshiftClusters(region);
            } catch (Exception e) {
                logger.error("Error in Redshift cluster discovery call for region {}: {}",
                    dcall.getParam("region"), e.getMessage(), e);
                throw new RuntimeException("Error discovering Redshift clusters for region: " + dcall.getParam("region"), e);
            }
        };
        
        // Unlike the other discovery-call builders, this passes the function to the
        // redshiftClusterDiscoveryCalls overload rather than to resourceDiscoveryCalls.
        return redshiftClusterDiscoveryCalls(func);
    }
}
