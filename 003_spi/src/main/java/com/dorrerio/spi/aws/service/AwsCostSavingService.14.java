package com.dorrerio.spi.aws.service;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Volume;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.autoscaling.AutoScalingClient;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesResponse;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSpotPriceHistoryRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSpotPriceHistoryResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsRequest;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsResponse;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthResponse;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroup;
import software.amazon.awssdk.services.pricing.PricingClient;
import software.amazon.awssdk.services.pricing.PricingClientBuilder;
import software.amazon.awssdk.services.pricing.model.FilterType;
import software.amazon.awssdk.services.pricing.model.GetProductsRequest;
import software.amazon.awssdk.services.pricing.model.GetProductsResponse;

/**
 * AWS cost-saving logic: listing committed use plans and reports, and
 * checking whether an instance is eligible for Spot, stateful, or redundant,
 * and looking up its Spot price.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {

    private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
        private CostSavingCloudClient costSavingCloudClient;
    
    private AwsCloudClient awsCloudClient;

        /**
         * Maps the operating system string passed to getSpotPricePerHour to the Spot price product
         * description.
         */
        public static final Map<String, String> OS_TO_PRODUCT_DESCRIPTION;
    
    /**
     * Maps a region code to the location name used by the Pricing API filter; an unknown code
     * yields null.
     */
    public static final Map<String, String> REGION_CODE_TO_LOCATION_NAME_MAP;

    /**
     * Collects plans region by region. A region that throws is logged and skipped, so the list may
     * be partial. A null list from a region adds nothing.
     */
    public List<CommittedUsePlan> getCommittedUsePlans(DataSource dataSource) throws Exception {
        AwsDataSource ds = (AwsDataSource) dataSource;

        List<CommittedUsePlan> curl = new ArrayList<>();
        CloudClientAdapter.getCloudClient(dataSource);
        CostSavingCloudClient costSavingCloudClient = this.costSavingCloudClient;

        for (String region : ds.getRegions()) {
            try {
                // The costSavingCloudClient field must also implement CommittedUsePlanCloudClient
                // for this cast to succeed.
                List<CommittedUsePlan> curList = ((CommittedUsePlanCloudClient) costSavingCloudClient).fetchPlans(region);

                if (curList != null)
                    curl.addAll(curList);
            } catch (Exception e) {
                logger.error("Failed to fetch committed use reports for region {}: {}", region, e.getMessage());
                
            }
        }
        return curl;

    }

    public CommittedUsePlan updateCommittedUsePlan(DataSource dataSource, String planId, Map<String, Object> updateDetails) throws  Exception {
                return null;
    }


    /**
     * Same per-region pattern as the plan listing: failures are logged and skipped, and null lists
     * are ignored. The field must implement CommittedUseReportCloudClient.
     */
    @Override
    public List<CommittedUseReport> getCommittedUseReports(DataSource dataSource, Instant startDate, Instant endDate) {

        String dataSourceName = dataSource.getName();
        AwsDataSource ds = (AwsDataSource) dataSource;
        List<CommittedUseReport> curl = new ArrayList<>();
        CostSavingCloudClient costSavingCloudClient = this.costSavingCloudClient;
        
        for (String region : ds.getRegions()) {
            try {
                List<CommittedUseReport> curList = ((CommittedUseReportCloudClient) costSavingCloudClient).fetchReports(startDate, endDate, region, dataSourceName);
                if (curList != null)
                    curl.addAll(curList);
            } catch (Exception e) {
                logger.error("Failed to fetch committed use reports for region {}: {}", region, e.getMessage());
            }
        }
        return curl;
    }


    /**
     * Arrays.asList returns a fixed-size list, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    public List<String > getMethodList() {
        return Arrays.asList("discover_volumes",
        "discover_instances",
        "discover_snapshots",
        "discover_ip_addresses",
        "discover_buckets",
        "discover_rds_instances",
        "discover_rds_snapshots",
        "discover_elasticache_clusters",
        "discover_lambda_functions",
        "discover_nat_gateways",
        "discover_redshift_clusters",
        "discover_cloudfront_distributions",
        "discover_iam_users",
        "discover_iam_roles",
        "discover_dynamodb_tables",
        "discover_dynamodb_backups",
        "discover_v2_load_balancers",
        "discover_classic_load_balancers",
        "discover_sns_topics",
        "discover_sqs_queues",
        "discover_api_gateway_rest_apis",
        "discover_athena_named_queries",
        "discover_elastic_beanstalk_environments",
        "discover_cloudformation_stacks",
        "discover_codebuild_projects",
        "discover_ecr_repositories",
        "discover_codepipelines",
        "discover_workspaces",
        "discover_glue_jobs",
        "discover_state_machines",
        "discover_kinesis_streams",
        "discover_hosted_zones",
        "discover_fargate_tasks",
        "discover_eks_clusters",
        "discover_subnets",
        "discover_vpcs");
    }

    public List<String > getDiskList() {
        return null;
    }
    
    /**
     * Only a null or non-instance resource, or a "spot-eligible" tag of "false" in any case, gives
     * false. Every other path returns true, including an on-demand instance and a failed live
     * lookup.
     */
    public boolean isSpotEligible(CloudResource resource) {
        if (resource == null || resource.getResourceType() != CloudResource.ResourceType.INSTANCE) {
            logger.error("Resource is null or not an INSTANCE type. Cannot evaluate eligibility.");
            return false;
        }

        logger.info("Evaluating Spot eligibility for resource: " + resource.getResourceId());
        
        Optional<Object> tagsProp = Optional.ofNullable(resource.getProp(CloudResource.ResPropName.RESTAGS.label));
        if (tagsProp.isPresent() && tagsProp.get() instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> tags = (Map<String, Object>) tagsProp.get();
            // A missing tag defaults to "true", so untagged resources are not blocked.
            if ("false".equalsIgnoreCase((String) tags.getOrDefault("spot-eligible", "true"))) {
                logger.info("Resource is explicitly marked as not spot-eligible by a tag.");
                return false;
            }
        }

        String instanceId = resource.getResourceId();
        Ec2Client ec2Client = awsCloudClient.getV2Ec2Client((String) resource.getProp(CloudResource.ResPropName.RESREGION.label));
        try {
            DescribeInstancesRequest request = DescribeInstancesRequest.builder().instanceIds(instanceId).build();
            DescribeInstancesResponse response = ec2Client.describeInstances(request);

            // Takes the first instance across all reservations whose id matches the requested one;
            // an empty response leaves the Optional empty.
            Optional<software.amazon.awssdk.services.ec2.model.Instance> instanceOpt = response.reservations().stream()
                    .flatMap(r -> r.instances().stream())
                    .filter(i -> i.instanceId().equals(instanceId))
                    .findFirst();

            if (instanceOpt.isPresent()) {
                software.amazon.awssdk.services.ec2.model.Instance instance = instanceOpt.get();
                // On-demand instances report no lifecycle, so the null check keeps isSpot false
                // for them.
                boolean isSpot = instance.instanceLifecycleAsString() != null && "spot".equalsIgnoreCase(instance.instanceLifecycleAsString());
                
                // Set only when the instance was found; after an SDK error or an empty response
                // the property keeps its previous value.
                resource.setProp(CloudResource.ResPropName.INSSPOTTED.label, isSpot);
                
                if (isSpot) {
                    logger.info("Live check confirms resource is already a Spot instance. It is spot-eligible.");
                    return true;
                }
            }
        } catch (SdkException e) {
            logger.error("Failed to describe instance " + instanceId + " from SDK: " + e.getMessage());
        }

        // Reached both for a non-Spot instance and after a failed lookup; the answer is still
        // true.
        logger.info("Resource passed all explicit spot-eligibility policy checks.");
        return true;
    }

    /**
     * Two or more attached volumes count as stateful; zero or one does not. An SDK failure yields
     * false, and the result is always written to "tags.isStateful".
     */
    public boolean isStateful(CloudResource resource) {
        if (resource == null || resource.getResourceType() != CloudResource.ResourceType.INSTANCE) {
            logger.error("Resource is null or not an INSTANCE type. Cannot evaluate statefulness.");
            return false;
        }

        boolean isStateful = false;
        String instanceId = resource.getResourceId();

        logger.info("Actively checking statefulness for resource: " + instanceId);

        try {
            // The attachment filter returns every volume attached to the instance, including the
            // root volume.
            DescribeVolumesRequest volumeRequest = DescribeVolumesRequest.builder()
                    .filters(f -> f.name("attachment.instance-id").values(instanceId))
                    .build();
            Ec2Client ec2Client = awsCloudClient.getV2Ec2Client((String) resource.getProp(CloudResource.ResPropName.RESREGION.label));
            DescribeVolumesResponse volumeResponse = ec2Client.describeVolumes(volumeRequest);
            List<software.amazon.awssdk.services.ec2.model.Volume> attachedVolumes = volumeResponse.volumes();
            
            // A single volume is taken to be the root. Root plus one data volume gives 2, which is
            // stateful.
            if (attachedVolumes.size() > 1) {
                isStateful = true;
                logger.info("Workload is stateful due to the presence of multiple attached volumes.");
            } else {
                logger.info("Workload has only the root volume attached, which does not imply statefulness.");
            }

        } catch (SdkException e) {
            logger.error("Failed to describe volumes for instance " + instanceId + ": " + e.getMessage());
            isStateful = false;
        }
        
        resource.setProp("tags.isStateful", isStateful);
        return isStateful;
    }

    /**
     * Checks Auto Scaling Group membership first, then load balancer target groups; the first
     * positive check wins. The result is always written to "tags.hasRedundancy".
     */
    public boolean hasRedundancy(CloudResource resource) {
        if (resource == null || resource.getResourceType() != CloudResource.ResourceType.INSTANCE) {
            logger.error("Resource is null or not an INSTANCE type. Cannot evaluate redundancy.");
            return false;
        }

        boolean hasRedundancy = false;
        String instanceId = resource.getResourceId();

        logger.info("Actively checking redundancy for resource: " + instanceId);

        try {
            DescribeAutoScalingInstancesRequest asgRequest = DescribeAutoScalingInstancesRequest.builder()
                    .instanceIds(instanceId)
                    .build();
            AutoScalingClient asgClient = awsCloudClient.getV2AutoScalingClient((String) resource.getProp(CloudResource.ResPropName.RESREGION.label));
            DescribeAutoScalingInstancesResponse asgResponse = asgClient.describeAutoScalingInstances(asgRequest);

            // The request names only this instance, so any returned entry means it belongs to a
            // group.
            if (!asgResponse.autoScalingInstances().isEmpty()) {
                hasRedundancy = true;
                logger.info("Workload has redundancy via membership in an Auto Scaling Group.");
            } else {
                logger.info("No Auto Scaling Group membership detected.");
            }
        } catch (SdkException e) {
            logger.error("Failed to describe ASG instances for instance " + instanceId + ": " + e.getMessage());
            hasRedundancy = false;
        }
        
        // Also runs when the Auto Scaling lookup failed, since that failure leaves hasRedundancy
        // false.
        if (!hasRedundancy) {
            ElasticLoadBalancingV2Client elbv2Client = null;
            try {
                elbv2Client = awsCloudClient.getV2ElbClient((String) resource.getProp(CloudResource.ResPropName.RESREGION.label));
                // Lists target groups in the region with no filter; each one is then probed for
                // this instance.
                DescribeTargetGroupsResponse targetGroupsResponse = elbv2Client.describeTargetGroups(DescribeTargetGroupsRequest.builder().build());

                if (targetGroupsResponse.hasTargetGroups()) {
                    for (TargetGroup tg : targetGroupsResponse.targetGroups()) {
                        String targetGroupArn = tg.targetGroupArn();

                        // Restricting the health query to this instance means a non-empty answer
                        // shows it is registered in the group.
                        DescribeTargetHealthRequest healthRequest = DescribeTargetHealthRequest.builder()
                                .targetGroupArn(targetGroupArn)
                                .targets(TargetDescription.builder().id(instanceId).build())
                                .build();

                        try {
                            DescribeTargetHealthResponse healthResponse = elbv2Client.describeTargetHealth(healthRequest);
                            
                            if (healthResponse.hasTargetHealthDescriptions() && !healthResponse.targetHealthDescriptions().isEmpty()) {
                                hasRedundancy = true;
                                logger.info("Workload has redundancy via membership in Load Balancer Target Group: " + targetGroupArn);
                                // One matching group is enough, so the remaining groups are not
                                // queried.
                                break;
                            }
                        } catch (SdkException e) {
                            // the instance is not a target of this group; try the next one
                        }
                    }
                }

            } catch (SdkException e) {
                logger.error("Failed to check Load Balancer Target Groups for instance " + instanceId + ": " + e.getMessage());
            }
        }
        
        resource.setProp("tags.hasRedundancy", hasRedundancy);
        return hasRedundancy;
    }

    public double getHistoricalInterruptionRisk(CloudResource resource) {
        return 0.0; 
    }

    /**
     * Returns "pricePerHour" as the average of up to 5 Spot price records from the last 3 days,
     * plus the SKU under "SpotSku". The early null-input return uses the key "sku" instead. A
     * price of 0.0 means no price was found.
     */
    public Map<String, Object> getSpotPricePerHour(String instanceType, String region, String operatingSystem, String serviceCode ) {
        Map<String, Object> result = new HashMap<>();
        if (instanceType == null || region == null || operatingSystem == null) {
            logger.warn("Cannot get Spot price. Input parameters are null.");
            result.put("sku", null);
            result.put("pricePerHour", 0.0);
            return result;
        }

        // An operating system with no mapping is priced as "Linux/UNIX (Amazon VPC)".
        String productDescription = OS_TO_PRODUCT_DESCRIPTION.getOrDefault(operatingSystem, "Linux/UNIX (Amazon VPC)");

               Ec2Client ec2Client = awsCloudClient.getV2Ec2Client(region);

        double avgPrice = 0.0;
        try {
            // The window runs from now minus 3 days to now, and maxResults caps the sample at 5
            // records.
            DescribeSpotPriceHistoryRequest request = DescribeSpotPriceHistoryRequest.builder()
                    .instanceTypes(software.amazon.awssdk.services.ec2.model.InstanceType.fromValue(instanceType))
                    .productDescriptions(productDescription)
                    .startTime(Instant.now().minus(3, ChronoUnit.DAYS))
                    .endTime(Instant.now())
                    .maxResults(5)
                    .build();

            DescribeSpotPriceHistoryResponse response = ec2Client.describeSpotPriceHistory(request);
            // Example: records 0.031, 0.033 and 0.035 average to 0.033. An empty history gives
            // 0.0, and any failure also leaves avgPrice at 0.0.
            avgPrice = response.spotPriceHistory().stream()
                    .mapToDouble(sph -> Double.parseDouble(sph.spotPrice()))
                    .average()
                    .orElse(0.0);

        } catch (Exception e) {
            logger.error("Error fetching Spot price: {}", e.getMessage());
        }
        
        String sku = null;
        try {
            // The Price List API is served from only a few regions, us-east-1 among them, so this
            // client does not follow the region being priced.
            PricingClient pricingClient = PricingClient.builder().region(software.amazon.awssdk.regions.Region.US_EAST_1).build();
            // The Pricing "location" filter takes a long region name, not a region code such as
            // us-east-1.
            String regionName = REGION_CODE_TO_LOCATION_NAME_MAP.get(region);
            
            GetProductsRequest skuReq = GetProductsRequest.builder()
                    .serviceCode("AmazonEC2")
                    .filters(
                            software.amazon.awssdk.services.pricing.model.Filter.builder().type(FilterType.TERM_MATCH).field("instanceType").value(instanceType).build(),
                            software.amazon.awssdk.services.pricing.model.Filter.builder().type(FilterType.TERM_MATCH).field("location").value(regionName).build(),
                            software.amazon.awssdk.services.pricing.model.Filter.builder().type(FilterType.TERM_MATCH).field("operatingSystem").value(operatingSystem).build(),
                            software.amazon.awssdk.services.pricing.model.Filter.builder().type(FilterType.TERM_MATCH).field("capacitystatus").value("Used").build()
                    ).maxResults(1).build();

            GetProductsResponse skuRes = pricingClient.getProducts(skuReq);
            if (!skuRes.priceList().isEmpty()) {
                // Each price list entry is a JSON document; the SKU sits under product.sku. A
                // failure here is logged, and the price is still returned.
                JsonObject json = JsonParser.parseString(skuRes.priceList().get(0).toString()).getAsJsonObject();
                sku = json.getAsJsonObject("product").get("sku").getAsString();
            }
        } catch (Exception e) {
            logger.warn("Failed to retrieve SKU for Spot instance {}: {}", instanceType, e.getMessage());
        }
        
        result.put("SpotSku", sku);
        result.put("pricePerHour", avgPrice);

        return result;
    }

    /**
     * Unlike Supplier, run may throw any checked exception.
     */
    @FunctionalInterface
    public interface Retryable<T> {
        T run() throws Exception;
    }
}
