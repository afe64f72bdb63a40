package com.dorrerio.spi.aws.service;
import com.amazonaws.services.cloudformation.model.Output;
import com.amazonaws.services.cloudformation.model.Stack;
import com.amazonaws.services.codebuild.AWSCodeBuild;
import com.amazonaws.services.codebuild.model.BatchGetProjectsRequest;
import com.amazonaws.services.codebuild.model.BatchGetProjectsResult;
import com.amazonaws.services.codebuild.model.ListProjectsRequest;
import com.amazonaws.services.codebuild.model.Project;
import com.amazonaws.services.codebuild.model.ProjectEnvironment;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovers Elastic Beanstalk environments, CloudFormation stacks and CodeBuild projects region by
 * region and maps each into a CloudResource carrying the region, data source name and cloud
 * account id.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {

	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

	/**
	 * Discovery methods cast this to AwsCostSavingCloudClientImpl and its getCloudClient() result
	 * to AwsCloudClient. Any other implementation fails with ClassCastException on first use.
	 */
	private CostSavingCloudClient costSavingCloudClient;

	// ==========================================
	// ELASTIC BEANSTALK DISCOVERY
	// ==========================================

	/**
	 * Discovers Elastic Beanstalk environments in a specific region with pagination.
	 */
	public List<CloudResource> discoverRegionElasticBeanstalkEnvironments(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated Elastic Beanstalk environment discovery for region: {}", region);

		Map<String, Object> params = new HashMap<>();
		// Requests up to 1000 environments per page; the region key tells the client which
		// regional endpoint to use.
		params.put("MaxResults", 1000);
		params.put("region", region);

		// Get AWS Client
		AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

		// The same params map is reused on every page. NextToken is added once a token exists and
		// overwritten with each later one, and the loop ends when a page returns no token.
		do {
			if (nextToken != null) {
				params.put("NextToken", nextToken);
			}

			Map<String, Object> described = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient)
					.describeElasticBeanstalkEnvironments(params));

			// A null response abandons the whole region and returns null rather than a partial
			// list, so environments gathered from earlier pages are dropped and callers must
			// handle a null result.
			if (described == null) {
				logger.warn("No response from describeElasticBeanstalkEnvironments for region: {}", region);
				return null;
			}

			// Assumes a non-null response always carries an Environments list. An empty list just
			// yields no resources for that page.
			List<EnvironmentDescription> environments = (List<EnvironmentDescription>) described.get("Environments");
			nextToken = (String) described.get("NextToken");

			for (EnvironmentDescription env : environments) {
				// Entries without an environment id are skipped, because the id becomes the
				// resource id.
				if (env != null && env.getEnvironmentId() != null) {
					CloudResource cr = new CloudResource();
					cr.setCds(awsClient.getAwsDataSource());
					cr.setResourceType(CloudResource.ResourceType.ELASTIC_BEANSTALK);
					cr.setResourceId(env.getEnvironmentId());

					cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ELASTICBEANSTALK");
					cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
					cr.setProp(CloudResource.ResPropName.RESNAME.label, env.getEnvironmentName());
					cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "EnvironmentId");
					cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
					cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

					cr.setProp("EnvironmentName", env.getEnvironmentName());
					cr.setProp("ApplicationName", env.getApplicationName());
					cr.setProp("EnvironmentArn", env.getEnvironmentArn());
					cr.setProp("SolutionStackName", env.getSolutionStackName());
					cr.setProp("PlatformArn", env.getPlatformArn());
					cr.setProp("Status", env.getStatus());
					cr.setProp("Health", env.getHealth());
					cr.setProp("HealthStatus", env.getHealthStatus());
					cr.setProp("Description", env.getDescription());
					cr.setProp("CNAME", env.getCNAME());
					cr.setProp("TierName", env.getTier() != null ? env.getTier().getName() : null);
					cr.setProp("TierType", env.getTier() != null ? env.getTier().getType() : null);
					cr.setProp("TierVersion", env.getTier() != null ? env.getTier().getVersion() : null);
					cr.setProp("EnvironmentLinks", env.getEnvironmentLinks());
					cr.setProp("Resources", env.getResources());

					// LoadBalancerName is set only when the environment reports a load balancer;
					// otherwise the key is absent.
					if (env.getResources() != null && env.getResources().getLoadBalancer() != null) {
						cr.setProp("LoadBalancerName", env.getResources().getLoadBalancer().getLoadBalancerName());
					}

					// Tags come from a separate request per environment. A failure there is logged
					// and replaced by an empty map, so one unreadable environment never aborts the
					// page and RESTAGS is always set.
					AWSElasticBeanstalk ebClientForTags = awsClient.getElasticBeanstalk(region);
					try {
						com.amazonaws.services.elasticbeanstalk.model.ListTagsForResourceRequest tagRequest = new com.amazonaws.services.elasticbeanstalk.model.ListTagsForResourceRequest()
								.withResourceArn(env.getEnvironmentArn());
						com.amazonaws.services.elasticbeanstalk.model.ListTagsForResourceResult tagResult = ebClientForTags.listTagsForResource(tagRequest);

						Map<String, String> tagMap = new HashMap<>();
						if (tagResult.getResourceTags() != null) {
							for (com.amazonaws.services.elasticbeanstalk.model.Tag tag : tagResult.getResourceTags()) {
								tagMap.put(tag.getKey(), tag.getValue());
							}
						}
						cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
					} catch (Exception e) {
						logger.warn("Failed to fetch tags for Elastic Beanstalk Environment {}: {}",
								env.getEnvironmentName(), e.getMessage());
						cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
					}

					// SDK dates are in milliseconds and are stored as whole epoch seconds, e.g.
					// 1700000000123 ms becomes 1700000000. The same value feeds all three keys.
					if (env.getDateCreated() != null) {
						cr.setProp("DateCreated", env.getDateCreated().getTime() / 1000);
						cr.setProp("CreatedAt", env.getDateCreated().getTime() / 1000);
						cr.setProp("FirstSeen", env.getDateCreated().getTime() / 1000);
					}
					if (env.getDateUpdated() != null) {
						cr.setProp("DateUpdated", env.getDateUpdated().getTime() / 1000);
					}

					// Console link built from application and environment names as given, without
					// URL encoding.
					cr.setProp("CloudConsoleLink", String.format(
							"%s/elasticbeanstalk/home?region=%s#/applications/%s/environments/%s",
							"https://console.aws.amazon.com", region, env.getApplicationName(),
							env.getEnvironmentName()));

					logger.info("Discovered Elastic Beanstalk Environment: {}", env.getEnvironmentName());
					results.add(cr);
				}
			}
		} while (nextToken != null);

		logger.info("Completed Elastic Beanstalk environment discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	/**
	 * Creates discovery calls for Elastic Beanstalk environments.
	 */
	public List<DiscoveryCall> elasticBeanstalkEnvironmentDiscoveryCalls() throws Exception {
		// Function cannot throw checked exceptions, so failures are rewrapped as RuntimeException,
		// keeping the region in the message and the original as the cause.
		Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionElasticBeanstalkEnvironments(region);
			} catch (Exception e) {
				logger.error("Error in Elastic Beanstalk environment discovery call for region {}: {}",
						dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering Elastic Beanstalk environments for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}

	// ==========================================
	// CLOUDFORMATION DISCOVERY
	// ==========================================

	/**
	 * Discovers CloudFormation stacks in a specific region with pagination.
	 */
	public List<CloudResource> discoverRegionCloudformationStacks(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated CloudFormation stack discovery for region: {}", region);

		// No MaxResults is sent for stacks, so the page size is whatever the client call uses by
		// default.
		Map<String, Object> params = new HashMap<>();
		params.put("region", region);

		// Get AWS Client
		AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

		do {
			if (nextToken != null) {
				params.put("NextToken", nextToken);
			}

			Map<String, Object> described = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient)
					.describeCloudFormationStacks(params));

			if (described == null) {
				logger.warn("No response from describeCloudFormationStacks for region: {}", region);
				return null;
			}

			List<Stack> stacks = (List<Stack>) described.get("Stacks");
			nextToken = (String) described.get("NextToken");

			for (Stack stack : stacks) {
				if (stack != null && stack.getStackId() != null) {
					CloudResource cr = new CloudResource();
					cr.setCds(awsClient.getAwsDataSource());
					cr.setResourceType(CloudResource.ResourceType.CLOUDFORMATION);
					cr.setResourceId(stack.getStackId());

					cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "CLOUDFORMATION");
					cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
					cr.setProp(CloudResource.ResPropName.RESNAME.label, stack.getStackName());
					cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "StackId");
					cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
					cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

					cr.setProp("StackName", stack.getStackName());
					cr.setProp("StackStatus", stack.getStackStatus() != null ? stack.getStackStatus().toString() : null);
					cr.setProp("StackStatusReason", stack.getStackStatusReason());
					cr.setProp("Description", stack.getDescription());
					cr.setProp("DisableRollback", stack.getDisableRollback());
					cr.setProp("TimeoutInMinutes", stack.getTimeoutInMinutes());
					// Capability enums are stored as their string forms, and the key is null when
					// the stack reports none.
					cr.setProp("Capabilities", stack.getCapabilities() != null
							? new ArrayList<>(stack.getCapabilities().stream().map(Object::toString).collect(Collectors.toList()))
							: null);

					// Outputs is always set, to an empty list when the stack has none. The
					// Description key appears in an output map only when it is non-null.
					if (stack.getOutputs() != null && !stack.getOutputs().isEmpty()) {
						List<Map<String, Object>> outputsList = new ArrayList<>();
						for (Output output : stack.getOutputs()) {
							Map<String, Object> outputMap = new HashMap<>();
							outputMap.put("OutputKey", output.getOutputKey());
							outputMap.put("OutputValue", output.getOutputValue());
							if (output.getDescription() != null) {
								outputMap.put("Description", output.getDescription());
							}
							outputsList.add(outputMap);
						}
						cr.setProp("Outputs", outputsList);
					} else {
						cr.setProp("Outputs", new ArrayList<>());
					}

					cr.setProp("NotificationARNs", stack.getNotificationARNs());
					cr.setProp("EnableTerminationProtection", stack.getEnableTerminationProtection());
					cr.setProp("ParentId", stack.getParentId());
					cr.setProp("RoleARN", stack.getRoleARN());

					// RESTAGS is always set, falling back to an empty map when the stack has no
					// tags.
					if (stack.getTags() != null) {
						Map<String, String> tagMap = new HashMap<>();
						for (com.amazonaws.services.cloudformation.model.Tag tag : stack.getTags()) {
							tagMap.put(tag.getKey(), tag.getValue());
						}
						cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
					} else {
						cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
					}

					// When the stack has no creation time, CreatedAt and FirstSeen fall back to
					// the current epoch second and CreationTime is left unset. Elastic Beanstalk
					// leaves all three unset instead.
					if (stack.getCreationTime() != null) {
						cr.setProp("CreationTime", stack.getCreationTime().getTime() / 1000);
						cr.setProp("CreatedAt", stack.getCreationTime().getTime() / 1000);
						cr.setProp("FirstSeen", stack.getCreationTime().getTime() / 1000);
					} else {
						long now = System.currentTimeMillis() / 1000;
						cr.setProp("CreatedAt", now);
						cr.setProp("FirstSeen", now);
					}

					if (stack.getLastUpdatedTime() != null) {
						cr.setProp("LastUpdatedTime", stack.getLastUpdatedTime().getTime() / 1000);
					}

					cr.setProp("CloudConsoleLink", String.format(
							"%s/cloudformation/home?region=%s#/stacks/stackinfo?stackId=%s", "https://console.aws.amazon.com",
							region, stack.getStackId()));

					logger.info("Discovered CloudFormation Stack: {}", stack.getStackName());
					results.add(cr);
				}
			}
		} while (nextToken != null);

		logger.info("Completed CloudFormation stack discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	/**
	 * Creates discovery calls for CloudFormation stacks.
	 */
	public List<DiscoveryCall> cloudformationStackDiscoveryCalls() throws Exception {
		// Same wrapping as for Elastic Beanstalk: a checked failure becomes a RuntimeException
		// naming the region.
		Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionCloudformationStacks(region);
			} catch (Exception e) {
				logger.error("Error in CloudFormation stack discovery call for region {}: {}",
						dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering CloudFormation stacks for region: " + dcall.getParam("region"), e);
			}
		};
		return resourceDiscoveryCalls(func);
	}

	// ==========================================
	// CODEBUILD DISCOVERY
	// ==========================================

	/**
	 * Discovers CodeBuild projects in a specific region with pagination and detailed configuration.
	 */
	public List<CloudResource> discoverRegionCodeBuildProjects(String region) throws Exception {
		List<CloudResource> results = new ArrayList<>();
		String nextToken = null;

		logger.info("Starting paginated CodeBuild project discovery for region: {}", region);

		// Get AWS Client
		AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
		// One CodeBuild client per region serves every page's batch lookup.
		AWSCodeBuild cbClientForDetails = awsClient.getCodeBuild(region);

		do {
			// A fresh map is built per page, and it is effectively final, so the retry lambda can
			// capture it.
			Map<String, Object> listParams = new HashMap<>();
			listParams.put("region", region);

			if (nextToken != null) {
				listParams.put("NextToken", nextToken);
			}

			Map<String, Object> listResult = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient)
					.listCodeBuildProjects(listParams));

			// Unlike the Elastic Beanstalk and CloudFormation loops, a null listing only stops
			// paging here, so projects from earlier pages are still returned.
			if (listResult == null) {
				break;
			}

			List<String> projectNames = (List<String>) listResult.get("ProjectNames");
			nextToken = (String) listResult.get("NextToken");

			if (projectNames != null && !projectNames.isEmpty()) {
				BatchGetProjectsRequest batchRequest = new BatchGetProjectsRequest().withNames(projectNames);
				// The batch lookup is called directly rather than through _retry, so a failure
				// here ends discovery for the whole region.
				BatchGetProjectsResult batchResult = cbClientForDetails.batchGetProjects(batchRequest);

				if (batchResult != null && batchResult.getProjects() != null) {
					for (Project project : batchResult.getProjects()) {
						// Only the name is checked, but the resource id is the project ARN, so
						// RESOURCEKEY is ProjectArn here.
						if (project != null && project.getName() != null) {
							CloudResource cr = new CloudResource();
							cr.setCds(awsClient.getAwsDataSource());
							cr.setResourceType(CloudResource.ResourceType.CODEBUILD);
							cr.setResourceId(project.getArn());

							cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "CODEBUILD");
							cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
							cr.setProp(CloudResource.ResPropName.RESNAME.label, project.getName());
							cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "ProjectArn");
							cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
							cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

							cr.setProp("ServiceRole", project.getServiceRole());
							cr.setProp("TimeoutInMinutes", project.getTimeoutInMinutes());
							cr.setProp("QueuedTimeoutInMinutes", project.getQueuedTimeoutInMinutes());
							cr.setProp("EncryptionKey", project.getEncryptionKey());

							if (project.getEnvironment() != null) {
								ProjectEnvironment env = project.getEnvironment();
								Map<String, Object> envMap = new HashMap<>();
								envMap.put("type", env.getType());
								envMap.put("image", env.getImage());
								envMap.put("computeType", env.getComputeType());
								envMap.put("privilegedMode", env.getPrivilegedMode());
								cr.setProp("Environment", envMap);
							}

							if (project.getSource() != null) {
								Map<String, Object> sourceMap = new HashMap<>();
								sourceMap.put("type", project.getSource().getType());
								sourceMap.put("location", project.getSource().getLocation());
								cr.setProp("Source", sourceMap);
							}

							if (project.getArtifacts() != null) {
								Map<String, Object> artifactsMap = new HashMap<>();
								artifactsMap.put("type", project.getArtifacts().getType());
								artifactsMap.put("location", project.getArtifacts().getLocation());
								artifactsMap.put("packaging", project.getArtifacts().getPackaging());
								cr.setProp("Artifacts", artifactsMap);
							}

							if (project.getCache() != null) {
								Map<String, Object> cacheMap = new HashMap<>();
								cacheMap.put("type", project.getCache().getType());
								cacheMap.put("location", project.getCache().getLocation());
								cr.setProp("Cache", cacheMap);
							}

							if (project.getLogsConfig() != null) {
								Map<String, Object> logsMap = new HashMap<>();
								if (project.getLogsConfig().getCloudWatchLogs() != null) {
									logsMap.put("cloudWatchStatus", project.getLogsConfig().getCloudWatchLogs().getStatus());
								}
								if (project.getLogsConfig().getS3Logs() != null) {
									logsMap.put("s3LogsStatus", project.getLogsConfig().getS3Logs().getStatus());
								}
								cr.setProp("LogsConfig", logsMap);
							}

							// RESTAGS is set only when tags are present. Elastic Beanstalk and
							// CloudFormation always set it, falling back to an empty map.
							if (project.getTags() != null) {
								Map<String, String> tagMap = new HashMap<>();
								project.getTags().forEach(tag -> tagMap.put(tag.getKey(), tag.getValue()));
								cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
							}

							// Only CreatedAt is recorded for projects. FirstSeen is not set here.
							if (project.getCreated() != null) {
								cr.setProp("CreatedAt", project.getCreated().getTime() / 1000);
							}

							String link = String.format("%s/codesuite/codebuild/projects/%s/view?region=%s",
									"https://console.aws.amazon.com", project.getName(), region);
							cr.setProp("CloudConsoleLink", link);

							logger.info("Discovered CodeBuild Project: {}", project.getName());
							results.add(cr);
						}
					}
				}
			}
		} while (nextToken != null);

		logger.info("Completed CodeBuild project discovery for region: {}. Total: {}", region, results.size());
		return results;
	}

	/**
	 * Creates discovery calls for CodeBuild projects in every region where a
	 * CodeBuild project listing succeeds.
	 */
	public List<DiscoveryCall> codebuildProjectDiscoveryCalls() throws Exception {
		// Same wrapping as the other discovery calls; the region comes from the params map filled
		// in below.
		Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
			try {
				String region = (String) dcall.getParam("region");
				return discoverRegionCodeBuildProjects(region);
			} catch (Exception e) {
				logger.error("Error in CodeBuild project discovery call for region {}: {}",
						dcall.getParam("region"), e.getMessage(), e);
				throw new RuntimeException("Error discovering CodeBuild projects for region: " + dcall.getParam("region"), e);
			}
		};

		// Built by hand instead of through resourceDiscoveryCalls, so that regions failing the
		// probe below are left out.
		List<DiscoveryCall> calls = new ArrayList<>();
		List<String> allRegions = listRegions();

		AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

		// Each region is probed with a real listProjects call before a discovery call is built for
		// it. A region where the probe throws gets no discovery call, only a warning, so it
		// produces no error later.
		for (String region : allRegions) {
			try {
				AWSCodeBuild codebuildClient = awsClient.getCodeBuild(region);
				codebuildClient.listProjects(new ListProjectsRequest());

				DiscoveryCall dc = new DiscoveryCall();
				Map<String, Object> param = new HashMap<>();
				param.put("region", region);
				dc.setFunc(func);
				dc.setParams(param);
				calls.add(dc);
			} catch (Exception e) {
				logger.warn("Skipping region {} for CodeBuild discovery calls: {}", region, e.getMessage());
			}
		}

		return calls;
	}
}
