package com.dorrerio.spi.aws.service;

import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.ListenerDescription;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancingv2.model.AvailabilityZone;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.Topic;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.CloudResource.ResourceType;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovers AWS resources region by region for cost-saving evaluation: load balancers, SNS topics,
 * and CloudWatch metrics and alarms. Each resource becomes a CloudResource with a fixed set of
 * property keys.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {

	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

	private CostSavingCloudClient costSavingCloudClient;

	public List<DiscoveryCall> cloudwatchMetricDiscoveryCalls() throws Exception {
		// Function cannot throw checked exceptions, so failures are logged with the region and
		// rethrown unchecked with the original as the cause.
		Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionCloudwatchMetrics(region);
			} catch (Exception e) {
				logger.error("Error in CloudWatch metric discovery call for region {}: {}", dcall.getParam("region"),
						e.getMessage(), e);
				throw new RuntimeException(
						"Error discovering CloudWatch metrics for region: " + dcall.getParam("region"), e);
			}
		};
		// Each DiscoveryCall built from this function is expected to carry a "region" parameter,
		// which is read as a String.
		return resourceDiscoveryCalls(func);
	}

	public List<DiscoveryCall> cloudwatchAlarmDiscoveryCalls() throws Exception {
		Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionCloudwatchAlarms(region);
			} catch (Exception e) {
				logger.error("Error in CloudWatch alarm discovery call for region {}: {}", dcall.getParam("region"),
						e.getMessage(), e);
				throw new RuntimeException(
						"Error discovering CloudWatch alarms for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}

	public List<CloudResource> discoverRegionClassicLoadBalancers(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated Classic Load Balancer discovery for region: {}", region);

		Map<String, Object> params = new HashMap<>();
		// Page size for each describe request. Pages are fetched until no NextToken comes back.
		params.put("MaxResults", 400);
		params.put("region", region);
		// Both casts here and in the retried call assume the injected client is the AWS
		// implementation; any other type fails with ClassCastException.
		AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();
		do {
			if (nextToken != null) {
				// The first request goes out with no NextToken. Each later page overwrites the key
				// with the newest token.
				params.put("NextToken", nextToken);
			}

			// fparams is the same map object as params, not a copy, so the NextToken written above
			// is what the retried call sends.
			final Map<String, Object> fparams = params;

			Map<String, Object> described = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).describeClassicLoadBalancers(fparams));

			// A missing response on any page returns null rather than the resources gathered from
			// earlier pages, so callers must handle null as well as an empty list.
			if (described == null) {
				logger.warn("No response from describeClassicLoadBalancers for region: {}", region);
				return null;
			}

			@SuppressWarnings("unchecked")
			List<LoadBalancerDescription> loadBalancers = (List<LoadBalancerDescription>) described.get("LoadBalancerDescriptions");
			nextToken = (String) described.get("NextToken");

			// Entries that are null or have no name are skipped, so the results can hold fewer
			// items than the page returned.
			for (LoadBalancerDescription lb : loadBalancers) {
				if (lb != null && lb.getLoadBalancerName() != null) {
					CloudResource cr = new CloudResource();
					cr.setCds(awsClient.getAwsDataSource());
					cr.setResourceType(ResourceType.ELASTIC_LOAD_BALANCER);
					// Classic load balancers are keyed by name, while the v2 ones below are keyed
					// by ARN. RESOURCEKEY records which field the id came from.
					cr.setResourceId(lb.getLoadBalancerName());

					// Resource properties
					cr.setProp(ResPropName.DISCOVERYTYPE.label, "CLB");
					cr.setProp(ResPropName.RESREGION.label, region);
					cr.setProp(ResPropName.RESNAME.label, lb.getLoadBalancerName());
					cr.setProp(ResPropName.RESOURCEKEY.label, "LoadBalancerName");
					cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
					cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());
					cr.setProp("DNSName", lb.getDNSName());
					cr.setProp("Scheme", lb.getScheme());
					cr.setProp("VpcId", lb.getVPCId());

					// Listener info
					if (lb.getListenerDescriptions() != null && !lb.getListenerDescriptions().isEmpty()) {
						// Only the first listener is recorded, even when several are configured.
						Listener listener = lb.getListenerDescriptions().get(0).getListener();
						cr.setProp("ListenerProtocol", listener.getProtocol());
						cr.setProp("ListenerLoadBalancerPort", listener.getLoadBalancerPort());
						cr.setProp("ListenerInstanceProtocol", listener.getInstanceProtocol());
						cr.setProp("ListenerInstancePort", listener.getInstancePort());
					}

					// Availability zones and Subnets
					if (lb.getAvailabilityZones() != null && !lb.getAvailabilityZones().isEmpty()) {
						// Copied into a new list so the resource does not hold the SDK's own list.
						cr.setProp("AvailabilityZones", new ArrayList<>(lb.getAvailabilityZones()));
					}
					if (lb.getSubnets() != null && !lb.getSubnets().isEmpty()) {
						cr.setProp("SubnetIds", new ArrayList<>(lb.getSubnets()));
					}

					// Registered instances
					if (lb.getInstances() != null && !lb.getInstances().isEmpty()) {
						cr.setProp("RegisteredInstanceCount", lb.getInstances().size());
						cr.setProp("RegisteredInstanceIds",
								lb.getInstances().stream().map(i -> i.getInstanceId()).collect(Collectors.toList()));
					} else {
						// The count and id list are always present, even with no instances, so
						// readers need not check for missing keys.
						cr.setProp("RegisteredInstanceCount", 0);
						cr.setProp("RegisteredInstanceIds", new ArrayList<>());
					}

					// Health check
					if (lb.getHealthCheck() != null) {
						cr.setProp("HealthCheckTarget", lb.getHealthCheck().getTarget());
						cr.setProp("HealthCheckInterval", lb.getHealthCheck().getInterval());
						cr.setProp("HealthCheckTimeout", lb.getHealthCheck().getTimeout());
						cr.setProp("HealthCheckUnhealthyThreshold", lb.getHealthCheck().getUnhealthyThreshold());
						cr.setProp("HealthCheckHealthyThreshold", lb.getHealthCheck().getHealthyThreshold());
					}

					// Security groups
					if (lb.getSecurityGroups() != null && !lb.getSecurityGroups().isEmpty()) {
						cr.setProp("AttachedSecurityGroupIds", new ArrayList<>(lb.getSecurityGroups()));
					}

					// Tags (left empty)
					cr.setProp(ResPropName.RESTAGS.label, new HashMap<String, String>());

					// Timestamp - CreatedTime is available in LoadBalancerDescription
					if (lb.getCreatedTime() != null) {
						// Converts milliseconds to whole epoch seconds; for example, 1,234,567 ms
						// becomes 1,234 s, dropping the remainder.
						cr.setProp("CreatedAt", lb.getCreatedTime().getTime() / 1000);
						cr.setProp("FirstSeen", lb.getCreatedTime().getTime() / 1000);
					} else {
						// Without a creation time, the discovery time fills both fields, so
						// CreatedAt and FirstSeen always match.
						long now = System.currentTimeMillis() / 1000;
						cr.setProp("CreatedAt", now);
						cr.setProp("FirstSeen", now);
					}

					// Cloud console link
					cr.setProp("CloudConsoleLink",
							String.format("%s/ec2/v2/home?region=%s#LoadBalancers:loadBalancerName=%s",
									"https://console.aws.amazon.com", region, lb.getLoadBalancerName()));

					logger.info("Discovered Classic Load Balancer: {}", lb.getLoadBalancerName());
					results.add(cr);
				}
			}
		} while (nextToken != null);

		logger.info("Completed Classic Load Balancer discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	public List<CloudResource> discoverRegionV2LoadBalancers(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated ALB/NLB discovery for region: {}", region);

		Map<String, Object> params = new HashMap<>();
		params.put("MaxResults", 400);
		params.put("region", region);
		AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();
		do {
			if (nextToken != null) {
				params.put("NextToken", nextToken);
			}

			final Map<String, Object> fparams = params;

			Map<String, Object> described = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).describeV2LoadBalancers(fparams));

			if (described == null) {
				logger.warn("No response from describeV2LoadBalancers for region: {}", region);
				return null;
			}

			@SuppressWarnings("unchecked")
			List<LoadBalancer> loadBalancers = (List<LoadBalancer>) described.get("LoadBalancers");
			nextToken = (String) described.get("NextToken");

			for (LoadBalancer lb : loadBalancers) {
				if (lb != null && lb.getLoadBalancerName() != null) {
					CloudResource cr = new CloudResource();
					cr.setCds(awsClient.getAwsDataSource());
					cr.setResourceType(ResourceType.ELASTIC_LOAD_BALANCER);
					// Keyed by ARN, unlike classic load balancers. The name is stored separately
					// as LoadBalancerName below.
					cr.setResourceId(lb.getLoadBalancerArn());

					// Resource properties
					if (lb.getType() != null && lb.getType().toString().equals("application")) {
						cr.setProp(ResPropName.DISCOVERYTYPE.label, "ALB");
					} else if (lb.getType() != null && lb.getType().toString().equals("network")) {
						cr.setProp(ResPropName.DISCOVERYTYPE.label, "NLB");
					} else {
						// Types other than application or network keep their raw type value, and a
						// missing type becomes "UNKNOWN".
						cr.setProp(ResPropName.DISCOVERYTYPE.label, lb.getType() != null ? lb.getType() : "UNKNOWN");
					}
					cr.setProp(ResPropName.RESREGION.label, region);
					cr.setProp(ResPropName.RESNAME.label, lb.getLoadBalancerName());
					cr.setProp(ResPropName.RESOURCEKEY.label, "LoadBalancerArn");
					cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
					cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());
					cr.setProp("LoadBalancerName", lb.getLoadBalancerName());

					// Resource properties
					cr.setProp("DNSName", lb.getDNSName());
					cr.setProp("Type", lb.getType() != null ? lb.getType() : null);
					cr.setProp("Scheme", lb.getScheme() != null ? lb.getScheme() : null);
					cr.setProp("VpcId", lb.getVpcId());
					// Only the state code is kept, and it is null when the state is absent.
					cr.setProp("State", lb.getState() != null ? lb.getState().getCode() : null);
					cr.setProp("IpAddressType", lb.getIpAddressType() != null ? lb.getIpAddressType() : null);

					// Availability zones with subnet mappings
					if (lb.getAvailabilityZones() != null && !lb.getAvailabilityZones().isEmpty()) {
						List<Map<String, String>> azs = new ArrayList<>();
						for (AvailabilityZone az : lb.getAvailabilityZones()) {
							Map<String, String> azMap = new HashMap<>();
							azMap.put("ZoneName", az.getZoneName());
							if (az.getSubnetId() != null) {
								// SubnetId is left out of a zone entry, rather than stored as
								// null, when no subnet is reported.
								azMap.put("SubnetId", az.getSubnetId());
							}
							azs.add(azMap);
						}
						cr.setProp("AvailabilityZones", azs);
					}

					// Security groups
					if (lb.getSecurityGroups() != null && !lb.getSecurityGroups().isEmpty()) {
						cr.setProp("SecurityGroupIds", new ArrayList<>(lb.getSecurityGroups()));
					}

					// Tags
					cr.setProp(ResPropName.RESTAGS.label, new HashMap<String, String>());

					// Timestamp
					if (lb.getCreatedTime() != null) {
						cr.setProp("CreatedAt", lb.getCreatedTime().getTime() / 1000);
						cr.setProp("FirstSeen", lb.getCreatedTime().getTime() / 1000);
					} else {
						long now = System.currentTimeMillis() / 1000;
						cr.setProp("CreatedAt", now);
						cr.setProp("FirstSeen", now);
					}

					// Cloud console link
					cr.setProp("CloudConsoleLink",
							String.format("%s/ec2/v2/home?region=%s#LoadBalancers:loadBalancerArn=%s",
									"https://console.aws.amazon.com", region, lb.getLoadBalancerArn()));

					logger.info("Discovered ALB/NLB: {}", lb.getLoadBalancerName());
					results.add(cr);
				}
			}
		} while (nextToken != null);

		logger.info("Completed ALB/NLB discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	/**
	 * Wraps classic load balancer discovery so each region becomes its own DiscoveryCall.
	 */
	public List<DiscoveryCall> classicLoadBalancerDiscoveryCalls() throws Exception {
		Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionClassicLoadBalancers(region);
			} catch (Exception e) {
				logger.error("Error in Classic LB discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering Classic Load Balancers for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}

	/**
	 * Wraps ALB/NLB discovery so each region becomes its own DiscoveryCall. Resources are keyed by
	 * ARN.
	 */
	public List<DiscoveryCall> v2LoadBalancerDiscoveryCalls() throws Exception {
		Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionV2LoadBalancers(region);
			} catch (Exception e) {
				logger.error("Error in ALB/NLB discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering ALB/NLB for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}

	// ========================================
	// SNS Discovery Methods
	// ========================================

	public List<CloudResource> discoverRegionSnsTopics(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated SNS topic discovery for region: {}", region);

		Map<String, Object> params = new HashMap<>();
		params.put("region", region);
		AwsCloudClient awsClient = (AwsCloudClient)costSavingCloudClient.getCloudClient();

		do {
			if (nextToken != null) {
				params.put("NextToken", nextToken);
			}

			final Map<String, Object> fparams = params;
			// Unlike the load balancer calls, no MaxResults is set, so the service chooses the
			// page size.
			Map<String, Object> describedList = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).listSnsTopics(fparams));

			if (describedList == null) {
				logger.warn("No response from listSnsTopics for region: {}", region);
				return null;
			}

			@SuppressWarnings("unchecked")
			List<Topic> topics = (List<Topic>) describedList.get("Topics");
			nextToken = (String) describedList.get("NextToken");

			// A continue inside do-while jumps to the loop condition, so an empty page that still
			// carries a NextToken fetches the next page, and an empty page without one ends
			// discovery.
			if (topics == null || topics.isEmpty()) {
				continue;
			}

			for (Topic topic : topics) {
				if (topic == null || topic.getTopicArn() == null) {
					continue;
				}

				String topicArn = topic.getTopicArn();
				// The name is whatever follows the last '/'. If the ARN holds no '/', lastIndexOf
				// gives -1, so substring(0) keeps the whole ARN; for example, "a:b:c" stays
				// "a:b:c".
				String topicName = topicArn.substring(topicArn.lastIndexOf('/') + 1);

				// Get topic attributes for additional details
				Map<String, Object> describeTopicParams = new HashMap<>();
				describeTopicParams.put("region", region);
				describeTopicParams.put("TopicArn", topicArn);

				final Map<String, Object> fdescribeTopicParams = describeTopicParams;
				Map<String, Object> describedAttributes = _retry(() -> ((AwsCostSavingCloudClientImpl)costSavingCloudClient).getSnsTopicAttributes(fdescribeTopicParams));

				// A topic whose attributes cannot be read is left out of the results entirely, not
				// added with partial data.
				if (describedAttributes == null || !describedAttributes.containsKey("Attributes")) {
					logger.warn("No attributes found for SNS Topic {}: {}", topicName, region);
					continue;
				}

				@SuppressWarnings("unchecked")
				Map<String, String> attributes = (Map<String, String>) describedAttributes.get("Attributes");

				// Attribute values are stored as the raw strings the service returned, and a
				// missing attribute becomes a null property.
				CloudResource cr = new CloudResource();
				cr.setCds(awsClient.getAwsDataSource());
				cr.setResourceType(ResourceType.SNS);
				cr.setResourceId(topicArn);

				// Resource properties
				cr.setProp(ResPropName.DISCOVERYTYPE.label, "SNS");
				cr.setProp(ResPropName.RESREGION.label, region);
				cr.setProp(ResPropName.RESNAME.label, topicName);
				cr.setProp(ResPropName.RESOURCEKEY.label, "TopicArn");
				cr.setProp(ResPropName.DATASOURCENAME.label, getDataSourceName());
				cr.setProp(ResPropName.CUSTOMERRID.label, getCloudAccountId());

				// Topic properties
				cr.setProp("TopicArn", topicArn);
				cr.setProp("TopicName", topicName);

	            cr.setProp("Policy", attributes.get("Policy"));
	            cr.setProp("Owner", attributes.get("Owner"));
	            cr.setProp("SubscriptionsConfirmed", attributes.get("SubscriptionsConfirmed"));
	            cr.setProp("SubscriptionsPending", attributes.get("SubscriptionsPending"));
	            cr.setProp("SubscriptionsDeleted", attributes.get("SubscriptionsDeleted"));
	            cr.setProp("DisplayName", attributes.get("DisplayName"));

				// Delivery policy
	            cr.setProp("EffectiveDeliveryPolicy", attributes.get("EffectiveDeliveryPolicy"));
	            cr.setProp("LambdaSuccessFeedbackSampleRate", attributes.get("LambdaSuccessFeedbackSampleRate"));
	            cr.setProp("FirehoseSuccessFeedbackSampleRate", attributes.get("FirehoseSuccessFeedbackSampleRate"));
	            cr.setProp("SQSSuccessFeedbackSampleRate", attributes.get("SQSSuccessFeedbackSampleRate"));
	            cr.setProp("HTTPSuccessFeedbackSampleRate", attributes.get("HTTPSuccessFeedbackSampleRate"));
	            cr.setProp("ApplicationSuccessFeedbackSampleRate", attributes.get("ApplicationSuccessFeedbackSampleRate"));

				// KMS encryption
				cr.setProp("KmsMasterKeyId", attributes.get("KmsMasterKeyId"));

				// FIFO specific attributes
				cr.setProp("ContentBasedDeduplication", attributes.get("ContentBasedDeduplication"));
				cr.setProp("FifoTopic", attributes.get("FifoTopic"));

				// Tags (fetch explicitly using SNS client)
				AmazonSNS snsClientForTags = awsClient.getSNS(region);
				// A failed tag lookup keeps the topic and records an empty tag map. This call goes
				// straight to the SNS client and is not wrapped in _retry.
				try {
					com.amazonaws.services.sns.model.ListTagsForResourceRequest tagRequest = 
						new com.amazonaws.services.sns.model.ListTagsForResourceRequest().withResourceArn(topicArn);
					com.amazonaws.services.sns.model.ListTagsForResourceResult tagResult = snsClientForTags.listTagsForResource(tagRequest);
					
					Map<String, String> tagMap = new HashMap<>();
					if (tagResult.getTags() != null) {
						for (com.amazonaws.services.sns.model.Tag tag : tagResult.getTags()) {
							tagMap.put(tag.getKey(), tag.getValue());
						}
					}
					cr.setProp(ResPropName.RESTAGS.label, tagMap);
				} catch (Exception e) {
					logger.warn("Failed to fetch tags for SNS Topic {}: {}", topicName, e.getMessage());
					cr.setProp(ResPropName.RESTAGS.label, new HashMap<String, String>());
				}

				// Timestamp (discovery time is used)
				long now = System.currentTimeMillis() / 1000;
				cr.setProp("CreatedAt", now);
				cr.setProp("FirstSeen", now);

				// Cloud console link
				cr.setProp("CloudConsoleLink", String.format("%s/sns/v3/home?region=%s#/topics/%s",
						"https://console.aws.amazon.com", region, topicName));

				logger.info("Discovered SNS Topic: {}", topicName);
				results.add(cr);
			}

		} while (nextToken != null);

		logger.info("Completed SNS topic discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	/**
	 * Wraps SNS topic discovery so each region becomes its own DiscoveryCall. This makes one
	 * attribute call and one tag call per topic.
	 */
	public List<DiscoveryCall> snsTopicDiscoveryCalls() throws Exception {
		Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionSnsTopics(region);
			} catch (Exception e) {
				logger.error("Error in SNS topic discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering SNS topics for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}
}
