package com.dorrerio.spi.aws.service;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.RetryUtils;
import com.amazonaws.services.apigateway.model.RestApi;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.model.ListNamedQueriesRequest;
import com.amazonaws.services.athena.model.NamedQuery;
import com.amazonaws.services.cloudformation.model.Output;
import com.amazonaws.services.cloudformation.model.Stack;
import com.amazonaws.services.cloudfront.AmazonCloudFront;
import com.amazonaws.services.cloudfront.model.DefaultCacheBehavior;
import com.amazonaws.services.cloudfront.model.DistributionSummary;
import com.amazonaws.services.cloudfront.model.Origin;
import com.amazonaws.services.cloudfront.model.ViewerCertificate;
import com.amazonaws.services.codebuild.AWSCodeBuild;
import com.amazonaws.services.codebuild.model.BatchGetProjectsRequest;
import com.amazonaws.services.codebuild.model.BatchGetProjectsResult;
import com.amazonaws.services.codebuild.model.ListProjectsRequest;
import com.amazonaws.services.codebuild.model.Project;
import com.amazonaws.services.codebuild.model.ProjectEnvironment;
import com.amazonaws.services.codepipeline.model.ActionDeclaration;
import com.amazonaws.services.codepipeline.model.ActionTypeId;
import com.amazonaws.services.codepipeline.model.ListPipelinesRequest;
import com.amazonaws.services.codepipeline.model.PipelineDeclaration;
import com.amazonaws.services.codepipeline.model.PipelineMetadata;
import com.amazonaws.services.codepipeline.model.PipelineSummary;
import com.amazonaws.services.codepipeline.model.StageDeclaration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BackupSummary;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ListTagsOfResourceRequest;
import com.amazonaws.services.dynamodbv2.model.ListTagsOfResourceResult;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.NatGateway;
import com.amazonaws.services.ec2.model.NatGatewayAddress;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Subnet;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.Vpc;
import com.amazonaws.services.ec2.model.VpcCidrBlockAssociation;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.model.DescribeRepositoriesRequest;
import com.amazonaws.services.ecr.model.Repository;
import com.amazonaws.services.ecs.model.ListClustersRequest;
import com.amazonaws.services.ecs.model.Task;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.model.CacheCluster;
import com.amazonaws.services.elasticache.model.SecurityGroupMembership;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.ListenerDescription;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancingv2.model.AvailabilityZone;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.glue.model.GetJobsRequest;
import com.amazonaws.services.glue.model.Job;
import com.amazonaws.services.glue.model.JobCommand;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.ListRoleTagsRequest;
import com.amazonaws.services.identitymanagement.model.ListRoleTagsResult;
import com.amazonaws.services.identitymanagement.model.ListUserTagsRequest;
import com.amazonaws.services.identitymanagement.model.ListUserTagsResult;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.kinesis.model.EnhancedMetrics;
import com.amazonaws.services.kinesis.model.ListStreamsRequest;
import com.amazonaws.services.kinesis.model.StreamDescriptionSummary;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.amazonaws.services.lambda.model.ListTagsRequest;
import com.amazonaws.services.lambda.model.ListTagsResult;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.ListTagsForResourceRequest;
import com.amazonaws.services.rds.model.ListTagsForResourceResult;
import com.amazonaws.services.redshift.AmazonRedshift;
import com.amazonaws.services.redshift.model.Cluster;
import com.amazonaws.services.redshift.model.ClusterIamRole;
import com.amazonaws.services.redshift.model.DescribeClustersRequest;
import com.amazonaws.services.route53.model.HostedZone;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.PolicyStatus;
import com.amazonaws.services.s3.model.PublicAccessBlockConfiguration;
import com.amazonaws.services.s3.model.TagSet;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.Topic;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.stepfunctions.model.DescribeStateMachineResult;
import com.amazonaws.services.stepfunctions.model.ListStateMachinesRequest;
import com.amazonaws.services.stepfunctions.model.LoggingConfiguration;
import com.amazonaws.services.stepfunctions.model.StateMachineListItem;
import com.amazonaws.services.stepfunctions.model.TracingConfiguration;
import com.amazonaws.services.workspaces.model.DescribeWorkspacesRequest;
import com.amazonaws.services.workspaces.model.Workspace;
import com.amazonaws.services.workspaces.model.WorkspaceProperties;
import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.ccm.model.CloudResource.ResPropName;
import com.dorrerio.ccm.model.CloudResource.ResourceType;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.client.impl.AwsCloudClientImpl;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.aws.service.exception.aws.cost.ClientErrorException;
import com.dorrerio.spi.aws.service.exception.aws.cost.CloudConnectionException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ConnectTimeoutException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ConnectionTimeoutException;
import com.dorrerio.spi.aws.service.exception.aws.cost.InvalidParameterException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ReadTimeoutException;
import com.dorrerio.spi.aws.service.exception.aws.cost.ResponseParserException;
import com.dorrerio.spi.aws.service.exception.aws.cost.SSLErrorException;
import com.dorrerio.spi.aws.service.exception.aws.cost.WaiterException;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.PricingService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.autoscaling.AutoScalingClient;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesResponse;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricAlarm;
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
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetHealthStateEnum;
import software.amazon.awssdk.services.pricing.PricingClient;
import software.amazon.awssdk.services.pricing.PricingClientBuilder;
import software.amazon.awssdk.services.pricing.model.FilterType;
import software.amazon.awssdk.services.pricing.model.GetProductsRequest;
import software.amazon.awssdk.services.pricing.model.GetProductsResponse;

/**
 * AWS cost-saving service: holds the AWS clients and pricing service, handles
 * authentication, and offers discovery entry points that run discovery calls
 * and collect the resulting cloud resources.
 *
 * Turns AWS resources into CloudResource records, one region per call, for RDS snapshots, Elastic
 * IPs, ElastiCache clusters and Lambda functions. Each discoverer sets the same core properties:
 * discovery type, region, name, resource key, data source name and customer id.
 *
 * Discovers CloudFront distributions, IAM users and IAM roles and turns each one into a
 * CloudResource. Each discover method keeps requesting pages until a response carries no
 * NextToken.
 *
 * Turns per-region DynamoDB tables and backups and CloudWatch metrics and alarms into
 * CloudResource records. Each record carries common identification properties plus type-specific
 * ones and a console link.
 *
 * Discovers AWS resources region by region for cost-saving evaluation: load balancers, SNS topics,
 * and CloudWatch metrics and alarms. Each resource becomes a CloudResource with a fixed set of
 * property keys.
 *
 * Discovers SQS queues, API Gateway REST APIs and Athena named queries region by region and turns
 * each into a CloudResource for the discovery framework.
 *
 * Discovers Elastic Beanstalk environments, CloudFormation stacks and CodeBuild projects region by
 * region and maps each into a CloudResource carrying the region, data source name and cloud
 * account id.
 *
 * CostSavingService implementation for AWS.
 *
 * AWS cost-saving logic: listing committed use plans and reports, and
 * checking whether an instance is eligible for Spot, stateful, or redundant,
 * and looking up its Spot price.
 *
 * Covers the casts of values taken from the untyped response maps.
 */
@SuppressWarnings("unchecked")
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {
	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
	private CostSavingCloudClient costSavingCloudClient;
	private Map<String, Object> configCostSaving;
	private String accountId;

	private AwsCloudClient awsCloudClient;

	private final AwsPricingServiceImpl pricingService;

	/**
	 * Five placeholders, in order: base URL, service path, region, fragment key, fragment value.
	 * For example, base, "ec2", "us-east-1", "k", "v" gives base +
	 * "/ec2/v2/home?region=us-east-1#k=v".
	 */
	private static final String CLOUD_LINK_PATTERN = "%s/%s/v2/home?region=%s#%s=%s";
	/**
	 * Four placeholders: base URL, service path, bucket name, region. Here the bucket comes before
	 * the region, unlike CLOUD_LINK_PATTERN, so arguments cannot be passed in the same order. For
	 * example, base, "s3", "b1", "us-east-1" gives base +
	 * "/s3/buckets/b1?region=us-east-1&tab=objects".
	 */
	private static final String BUCKET_CLOUD_LINK_PATTERN = "%s/%s/buckets/%s?region=%s&tab=objects";
	/**
	 * Has no trailing slash, because every pattern adds the slash after the base itself.
	 */
	private static final String DEFAULT_BASE_URL = "https://console.aws.amazon.com";

	@Override
	public PricingService getPricingService() {
		return pricingService;
	}

	@Override
	public DataSourceType getDataSourceType() {
		return DataSourceType.AWS;
	}

	@Override
	public void setConfigCostSaving(Map<String, Object> configCostSaving) {
		this.configCostSaving = configCostSaving;
	}

	/**
	 * The pricing service gets the first cost-saving client before authentication runs. The NOOP
	 * authentication below then replaces costSavingCloudClient with the adapter's client, but that
	 * does not change the client the pricing service already holds.
	 */
	public AwsCostSavingService(CloudDataSource<DataSource> dsConfig) {
		AwsCloudClientImpl awsClientImpl = new AwsCloudClientImpl(dsConfig.getDataSource());
		this.costSavingCloudClient = new AwsCostSavingCloudClientImpl(awsClientImpl);

		// awsCloudClient and the first costSavingCloudClient wrap the same AwsCloudClientImpl
		// instance.
		this.awsCloudClient = awsClientImpl;
		this.pricingService = new AwsPricingServiceImpl(this.costSavingCloudClient);
		// With NOOP, no getAuthentication call is made, so building this service does not check
		// the credentials.
		this.authentication(dsConfig, OperationType.NOOP);
	}

	/**
	 * operationType only decides whether a check is made. The check itself is sent with the
	 * operation type stored in dsConfig. For NOOP this returns null. For any other type, the
	 * adapter's client becomes current only when the response reports HTTP 201. Any other response
	 * keeps the previous client and is still returned so the caller can inspect it.
	 */
	public DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig, OperationType operationType) {
		CloudClient cloudClient = CloudClientAdapter.getCloudClient(dsConfig.getDataSource());
		CostSavingCloudClient costSavingCloudClient = cloudClient.getCostSavingCloudClient();
		DataSourceOpResponse dataSourceOpResponse = null;
		if(operationType != OperationType.NOOP) {
		 dataSourceOpResponse = costSavingCloudClient.getAuthentication(dsConfig.getDataSource(), dsConfig.getOperationType());
			// A response with no connection status counts as a failed check; the null test stops
			// it from throwing here.
			if(dataSourceOpResponse.getConnectionStatus() != null && dataSourceOpResponse.getConnectionStatus().getHttpCode() == 201) {
				System.out.println("dataSourceOpResponse: ====" + dataSourceOpResponse);
				this.costSavingCloudClient = costSavingCloudClient;
			}
		} else {
			// The adapter's client is taken without verifying it, so later calls may still fail on
			// bad credentials.
			this.costSavingCloudClient = costSavingCloudClient;
		}
		return dataSourceOpResponse;
	}


	/**
	 * Each discover_* method returns null, not an empty list, when its call builder returns null
	 * or any step throws. Callers must check for null, because exceptions are never passed on.
	 */
	public List<CloudResource> discover_volumes() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = volumeDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}

	public List<CloudResource> discover_instances() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = instanceDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}

	public List<CloudResource> discover_snapshots() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = snapshotDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}

	public List<CloudResource> discover_ip_addresses() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = ipaddressDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}

	public List<CloudResource> discover_buckets() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = bucketDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during bucket discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_rds_instances() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = rdsInstanceDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}

	public List<CloudResource> discover_rds_snapshots() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = rdsSnapshotDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error during RDS snapshot discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	// Public method to discover ElastiCache clusters
	public List<CloudResource> discover_elasticache_clusters() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = elasticacheClusterDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {

		 e.printStackTrace();
			logger.error("Error during ElastiCache cluster discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_lambda_functions() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = lambdaFunctionDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Lambda function discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_subnets() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = subnetDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Subnet discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_vpcs() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = vpcDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during VPC discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_nat_gateways() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = natGatewayDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during NAT Gateway discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_redshift_clusters() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = redshiftClusterDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Redshift cluster discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_cloudfront_distributions() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = cloudfrontDistributionDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CloudFront distribution discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_iam_users() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = iamUserDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during IAM user discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_iam_roles() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = iamRoleDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during IAM role discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_dynamodb_tables() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = dynamodbTableDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during DynamoDB table discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_dynamodb_backups() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = dynamodbBackupDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during DynamoDB backup discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_cloudwatch_metrics() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = cloudwatchMetricDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CloudWatch metric discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_cloudwatch_alarms() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = cloudwatchAlarmDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CloudWatch alarm discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_classic_load_balancers() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = classicLoadBalancerDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Classic Load Balancer discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_v2_load_balancers() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = v2LoadBalancerDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during ALB/NLB discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_sns_topics() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = snsTopicDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during SNS topic discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_sqs_queues() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = sqsQueueDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during SQS queue discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_api_gateway_rest_apis() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = apiGatewayRestApiDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during API Gateway REST API discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_athena_named_queries() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = athenaNamedQueryDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Athena named query discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_elastic_beanstalk_environments() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = elasticBeanstalkEnvironmentDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Elastic Beanstalk environment discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_cloudformation_stacks() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = cloudformationStackDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CloudFormation stack discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_codebuild_projects() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = codebuildProjectDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CodeBuild project discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_ecr_repositories() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = ecrRepositoryDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during ECR repository discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_codepipelines() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = codepipelineDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during CodePipeline discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_workspaces() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = workspacesDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Amazon WorkSpaces discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	// Public method to discover AWS Glue Jobs
	public List<CloudResource> discover_glue_jobs() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = glueJobDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during AWS Glue Job discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_state_machines() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = stateMachineDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Step Functions State Machine discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_kinesis_streams() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = kinesisStreamDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Kinesis Stream discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	/**
	 * Route 53 discovery builds one call rather than a list. It is wrapped in a one-element list
	 * so the same executor can run it.
	 */
	public List<CloudResource> discover_hosted_zones() {
		List<CloudResource> crl = null;
		try {
			DiscoveryCall dcall = hostedZoneDiscoveryCall();
			if (dcall != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(Collections.singletonList(dcall));
			}
		} catch (Exception e) {
			logger.error("Error during Route 53 Hosted Zone discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_fargate_tasks() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = fargateTaskDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during Fargate Task discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	public List<CloudResource> discover_eks_clusters() {
		List<DiscoveryCall> dcalls = null;
		List<CloudResource> crl = null;
		try {
			dcalls = eksClusterDiscoveryCalls();
			if (dcalls != null) {
				crl = DiscoveryCallExecutor.executeDiscoveryCalls(dcalls);
			}
		} catch (Exception e) {
			logger.error("Error during EKS Cluster discovery: " + e.getMessage(), e);
		}
		return crl;
	}

	/**
	 * S3 access-control permission names, spelled exactly as the service reports them.
	 */
	private static final String[] BUCKET_ACCEPTED_PERMISSIONS = new String[] { "FULL_CONTROL", "READ", "WRITE",
			"READ_ACP", "WRITE_ACP" };

	/**
	 * Grantee URIs of the two predefined S3 groups, all users and authenticated users. They must
	 * stay character-for-character as the service defines them.
	 */
	private static final String[] BUCKET_ACCEPTED_URIS = new String[] {
			"http://acs.amazonaws.com/groups/global/AllUsers", "http://acs.amazonaws.com/groups/global/AuthenticatedUsers" };

	/**
	 * Three placeholders only: base URL, region, database identifier. The "rds" path is fixed, so
	 * no service argument is passed. For example, base, "us-east-1", "db1" gives base +
	 * "/rds/home?region=us-east-1#database:id=db1".
	 */
	private static final String RDS_INSTANCE_CLOUD_LINK_PATTERN = "%s/rds/home?region=%s#database:id=%s";
	private static final String RDS_SNAPSHOT_CLOUD_LINK_PATTERN = "%s/rds/home?region=%s#snapshots:id=%s";
  
    /**
     * Unlike Supplier, run may throw any checked exception.
     */
    @FunctionalInterface
    public interface Retryable<T> {
        T run() throws Exception;
    }

    /**
     * Page size for describeInstances requests.
     */
    private static final int MAX_RESULTS = 1000;
    /**
     * Page size for the Redshift describeClusters probe.
     */
    private static final int REDSHIFT_MAX_RECORDS = 100;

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
     * recognised by the SDK's own test of a service error (RequestLimitExceeded, Throttling and
     * the like), by the RequestLimitExceeded error code or by the phrase "Request limit exceeded"
     * in a waiter's reason. Everything else, including other client errors, is not retried.
     */
    private boolean _retryOnError(Exception exc)
    {
        if (exc instanceof AmazonServiceException && RetryUtils.isThrottlingException((AmazonServiceException) exc))
        {
            return true;
        }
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
     * REDSHIFT_MAX_RECORDS.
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
                redshiftClient.describeClusters(new DescribeClustersRequest().withMaxRecords(REDSHIFT_MAX_RECORDS));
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
        String accountId = validateCredentials().get("account_id");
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
     * An error is swallowed only when it is a service error whose error code equals errorCode
     * exactly. Every other error is rethrown unchanged.
     */
    private void handleSpecificError(Exception exc, String errorCode) throws Exception {
        if (exc instanceof AmazonServiceException && errorCode.equals(((AmazonServiceException) exc).getErrorCode())) {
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
            (PublicAccessBlockConfiguration) publicAccessBlock.getOrDefault("PublicAccessBlockConfiguration",
                new PublicAccessBlockConfiguration().withBlockPublicPolicy(false).withBlockPublicAcls(false));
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
        // S3 reports buckets in us-east-1 with an empty LocationConstraint ("US" from the v1 SDK), so that region
        // is the default. If the lookup throws, the message is printed and discovery goes on with
        // us-east-1.
        String region = Regions.US_EAST_1.getName();
        try {
            Map<String, Object> regionInfo = costSavingCloudClient.getBucketLocation(bucketName);
            region = (String) regionInfo.get("LocationConstraint");
            if (region == null || region.isEmpty() || "US".equals(region)) {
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
	          // created. The value carries a numeric offset such as +0000, and parsing throws on a
	          // null input.
	          java.time.Instant lastModifiedInstant = java.time.OffsetDateTime.parse(function.getLastModified(),
	              java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z")).toInstant();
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
	

	/**
	 * Returns one CloudResource per distribution that has an id. A null response on any page makes
	 * the whole call return null, and the pages already collected are dropped. Each distribution
	 * costs one extra ListTagsForResource call.
	 */
	public List<CloudResource> discoverRegionCloudfrontDistributions(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated CloudFront distribution discovery for region: {}", region);

	    // The same map is reused for every page. NextToken is added once a token comes back and is
	    // overwritten on each later page, but it is never removed.
	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    // getCloudClient() must return an AwsCloudClient, or this cast throws ClassCastException
	    // before any listing is done.
	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        // The listing goes through _retry. The cast sits inside the lambda, so it is evaluated
	        // on every attempt.
	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listCloudFrontDistributions(params)
	        );

	        // The caller gets null here, not an empty or partial list, and must handle that case.
	        if (described == null) {
	            logger.warn("No response from listCloudFrontDistributions for region: {}", region);
	            return null;
	        }

	        // The loop below needs the response to carry a Distributions list for every page.
	        List<DistributionSummary> distributions = (List<DistributionSummary>) described.get("Distributions");
	        // A missing token ends the do-while after this page has been processed.
	        nextToken = (String) described.get("NextToken");

	        for (DistributionSummary distribution : distributions) {
	            // The id becomes the resource id and the tail of the console link, so entries
	            // without one are skipped.
	            if (distribution == null || distribution.getId() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.CLOUDFRONT_DISTRIBUTION);
	            cr.setResourceId(distribution.getId());
	            // DISCOVERYTYPE together with RESOURCEKEY tells consumers which property names the
	            // resource id.
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "CLOUDFRONT");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, distribution.getDomainName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "DistributionId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("Status", distribution.getStatus());
	            cr.setProp("Enabled", distribution.isEnabled());
	            cr.setProp("DomainName", distribution.getDomainName());
	            cr.setProp("ARN", distribution.getARN());
	            
	            // Distribution Configuration Details
	            cr.setProp("Comment", distribution.getComment());
	            cr.setProp("PriceClass", distribution.getPriceClass().toString());
	            cr.setProp("HttpVersion", distribution.getHttpVersion().toString());
	            cr.setProp("WebACLId", distribution.getWebACLId());
	            cr.setProp("Staging", distribution.isStaging());
	            
	            // Aliases (CNAMEs)
	            if (distribution.getAliases() != null && distribution.getAliases().getItems() != null && !distribution.getAliases().getItems().isEmpty()) {
	                // Aliases is always set, as an empty list when there are none, so readers
	                // never meet a missing key. The items are copied into a new list.
	                cr.setProp("Aliases", new ArrayList<>(distribution.getAliases().getItems()));
	            } else {
	                cr.setProp("Aliases", new ArrayList<>());
	            }
	            
	            // Origin Configuration
	            if (distribution.getOrigins() != null && distribution.getOrigins().getItems() != null && !distribution.getOrigins().getItems().isEmpty()) {
	                // Only the first origin is recorded. Any further origins are not reflected in
	                // the properties.
	                Origin origin = distribution.getOrigins().getItems().get(0);
	                cr.setProp("OriginId", origin.getId());
	                cr.setProp("OriginDomainName", origin.getDomainName());
	                cr.setProp("OriginPath", origin.getOriginPath());
	                cr.setProp("OriginConnectionAttempts", origin.getConnectionAttempts());
	                cr.setProp("OriginConnectionTimeout", origin.getConnectionTimeout());
	                // This holds null, not false, when the origin has no OriginShield block.
	                cr.setProp("OriginShieldEnabled", origin.getOriginShield() != null ? origin.getOriginShield().getEnabled() : null);
	                cr.setProp("OriginAccessControlId", origin.getOriginAccessControlId());
	            }
	            
	            // Origin Groups
	            if (distribution.getOriginGroups() != null && distribution.getOriginGroups().getItems() != null && !distribution.getOriginGroups().getItems().isEmpty()) {
	                // This quantity is written only when at least one origin group item exists.
	                // Otherwise the key is absent.
	                cr.setProp("OriginGroupsQuantity", distribution.getOriginGroups().getQuantity());
	            }
	            
	            // Default Cache Behavior
	            if (distribution.getDefaultCacheBehavior() != null) {
	                DefaultCacheBehavior dcb = distribution.getDefaultCacheBehavior();
	                cr.setProp("DefaultCacheBehaviorTargetOriginId", dcb.getTargetOriginId());
	                cr.setProp("ViewerProtocolPolicy", dcb.getViewerProtocolPolicy());
	                cr.setProp("MinTTL", dcb.getMinTTL());
	                cr.setProp("DefaultTTL", dcb.getDefaultTTL());
	                cr.setProp("MaxTTL", dcb.getMaxTTL());
	                cr.setProp("Compress", dcb.isCompress());
	                cr.setProp("SmoothStreaming", dcb.isSmoothStreaming());
	                cr.setProp("FieldLevelEncryptionId", dcb.getFieldLevelEncryptionId());
	                
	                // AllowedMethods, TrustedSigners* and TrustedKeyGroups* are only set when the
	                // API returned item lists, so these keys can be absent.
	                if (dcb.getAllowedMethods() != null && dcb.getAllowedMethods().getItems() != null) {
	                    cr.setProp("AllowedMethods", new ArrayList<>(dcb.getAllowedMethods().getItems()));
	                }
	                
	                if (dcb.getTrustedSigners() != null && dcb.getTrustedSigners().getItems() != null) {
	                    cr.setProp("TrustedSignersEnabled", dcb.getTrustedSigners().isEnabled());
	                    cr.setProp("TrustedSignersItems", new ArrayList<>(dcb.getTrustedSigners().getItems()));
	                }
	                
	                if (dcb.getTrustedKeyGroups() != null && dcb.getTrustedKeyGroups().getItems() != null) {
	                    cr.setProp("TrustedKeyGroupsEnabled", dcb.getTrustedKeyGroups().isEnabled());
	                    cr.setProp("TrustedKeyGroupsItems", new ArrayList<>(dcb.getTrustedKeyGroups().getItems()));
	                }
	                
	                if (dcb.getForwardedValues() != null) {
	                    cr.setProp("ForwardedQueryString", dcb.getForwardedValues().isQueryString());
	                    // ForwardedCookies is null when ForwardedValues carries no cookie
	                    // settings.
	                    cr.setProp("ForwardedCookies", dcb.getForwardedValues().getCookies() != null ? 
	                        dcb.getForwardedValues().getCookies().getForward() : null);
	                }
	            }
	            
	            // Cache Behaviors (Additional behaviors beyond default)
	            if (distribution.getCacheBehaviors() != null) {
	                cr.setProp("CacheBehaviorsQuantity", distribution.getCacheBehaviors().getQuantity());
	            }
	            
	            // Custom Error Responses
	            if (distribution.getCustomErrorResponses() != null) {
	                cr.setProp("CustomErrorResponsesQuantity", distribution.getCustomErrorResponses().getQuantity());
	            }
	            
	            // SSL/TLS Configuration
	            if (distribution.getViewerCertificate() != null) {
	                ViewerCertificate vc = distribution.getViewerCertificate();
	                cr.setProp("ViewerCertCloudFrontDefaultCertificate", vc.isCloudFrontDefaultCertificate());
	                cr.setProp("ViewerCertSSLSupportMethod", vc.getSSLSupportMethod());
	                cr.setProp("ViewerCertMinimumProtocolVersion", vc.getMinimumProtocolVersion());
	                cr.setProp("ViewerCertCertificateSource", vc.getCertificateSource());
	            }
	            
	            // Restrictions (Geo-restriction)
	            if (distribution.getRestrictions() != null && distribution.getRestrictions().getGeoRestriction() != null) {
	                cr.setProp("GeoRestrictionType", distribution.getRestrictions().getGeoRestriction().getRestrictionType());
	                cr.setProp("GeoRestrictionQuantity", distribution.getRestrictions().getGeoRestriction().getQuantity());
	            }

	            // Fetch tags for the distribution
	            // Note: CloudFront tags require ARN and are fetched using ListTagsForResource
	            AmazonCloudFront cloudFrontClientForTags = awsClient.getCloudFront(region);
	            // A failed tag lookup does not stop discovery. RESTAGS is always set, as an empty
	            // map on failure.
	            try {
	                com.amazonaws.services.cloudfront.model.ListTagsForResourceRequest tagRequest = 
	                    new com.amazonaws.services.cloudfront.model.ListTagsForResourceRequest()
	                        .withResource(distribution.getARN());
	                
	                com.amazonaws.services.cloudfront.model.ListTagsForResourceResult tagResult = 
	                    cloudFrontClientForTags.listTagsForResource(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null && tagResult.getTags().getItems() != null) {
	                    for (com.amazonaws.services.cloudfront.model.Tag tag : tagResult.getTags().getItems()) {
	                        // If a key repeats, the later value replaces the earlier one in the
	                        // map.
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for CloudFront Distribution {}: {}", distribution.getId(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }

	            // The distribution summary carries no creation date,
	            // so the last modified time is used as a proxy
	            if (distribution.getLastModifiedTime() != null) {
	                // Milliseconds are turned into whole epoch seconds by integer division, so
	                // 1234567 ms becomes 1234 s.
	                cr.setProp("LastModified", distribution.getLastModifiedTime().getTime() / 1000);
	                cr.setProp("CreatedAt", distribution.getLastModifiedTime().getTime() / 1000);
	                cr.setProp("FirstSeen", distribution.getLastModifiedTime().getTime() / 1000);
	            } else {
	                // With no time from the API, CreatedAt and FirstSeen fall back to the
	                // discovery time. LastModified is left unset in that case.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/cloudfront/home?region=%s#distribution-settings:%s", 
	            		"https://console.aws.amazon.com", region, distribution.getId()));

	            logger.info("Discovered CloudFront Distribution: {}", distribution.getId());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed CloudFront distribution discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds the discovery calls through resourceDiscoveryCalls. Each call runs
	 * discoverRegionCloudfrontDistributions for the "region" parameter of its DiscoveryCall.
	 */
	public List<DiscoveryCall> cloudfrontDistributionDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionCloudfrontDistributions(region);
	        } catch (Exception e) {
	            logger.error("Error in CloudFront distribution discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            // Function cannot throw checked exceptions, so failures are wrapped in
	            // RuntimeException with the region and the original cause.
	            throw new RuntimeException("Error discovering CloudFront distributions for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    return resourceDiscoveryCalls(func);
	}

	/**
	 * Returns one CloudResource per IAM user that has a user name. A null page response makes the
	 * whole call return null, as for CloudFront. Each user costs one ListUserTags call.
	 */
	public List<CloudResource> discoverRegionIamUsers(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated IAM user discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listIamUsers(params)
	        );

	        if (described == null) {
	            logger.warn("No response from listIamUsers for region: {}", region);
	            return null;
	        }

	        List<User> users = (List<User>) described.get("Users");
	        nextToken = (String) described.get("NextToken");

	        for (User user : users) {
	            // The tag lookup and the console link are keyed by user name, so users without one
	            // are skipped.
	            if (user == null || user.getUserName() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.IAM);
	            // The resource id is the IAM UserId, not the user name. RESNAME and UserName both
	            // carry the name.
	            cr.setResourceId(user.getUserId());
	            // Users and roles share ResourceType.IAM, so DISCOVERYTYPE USER or ROLE is what
	            // tells them apart.
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "USER");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, user.getUserName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "UserId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("UserName", user.getUserName());
	            cr.setProp("Path", user.getPath());
	            cr.setProp("Arn", user.getArn());
	            
	            // Fetch tags for the user
	            AmazonIdentityManagement iamClientForTags = awsClient.getIAM(region);
	            // A failed tag lookup leaves an empty RESTAGS map and discovery goes on with the
	            // next user.
	            try {
	                ListUserTagsRequest tagRequest = new ListUserTagsRequest()
	                    .withUserName(user.getUserName());
	                ListUserTagsResult tagResult = iamClientForTags.listUserTags(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null) {
	                    for (com.amazonaws.services.identitymanagement.model.Tag tag : tagResult.getTags()) {
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for IAM User {}: {}", user.getUserName(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }
	            
	            // Set creation timestamp if available
	            if (user.getCreateDate() != null) {
	                // The value is stored in epoch seconds, truncated from milliseconds like the
	                // CloudFront timestamps.
	                cr.setProp("CreatedAt", user.getCreateDate().getTime() / 1000);
	                cr.setProp("FirstSeen", user.getCreateDate().getTime() / 1000);
	            } else {
	                // Without a create date, discovery time stands in, so CreatedAt can be later
	                // than the user's real creation.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/iam/home?#/users/%s", 
	            		"https://console.aws.amazon.com", user.getUserName()));

	            logger.info("Discovered IAM User: {}", user.getUserName());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed IAM user discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds a single DiscoveryCall for IAM users rather than one per region. The caller's region
	 * list is never consulted.
	 */
	public List<DiscoveryCall> iamUserDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionIamUsers(region);
	        } catch (Exception e) {
	            // Function cannot throw checked exceptions, so failures are wrapped in
	            // RuntimeException with the region and the cause.
	            logger.error("Error in IAM user discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            throw new RuntimeException("Error discovering IAM users for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    
	    // IAM is a global service, so only one region (US_EAST_1) is queried
	    List<DiscoveryCall> calls = new ArrayList<>();
	    DiscoveryCall dc = new DiscoveryCall();
	    Map<String, Object> param = new HashMap<>();
	    param.put("region", Regions.US_EAST_1.getName());
	    dc.setFunc(func);
	    dc.setParams(param);
	    calls.add(dc);
	    return calls;
	}

	/**
	 * Returns one CloudResource per IAM role that has a role name. A null page response makes the
	 * whole call return null. Each role costs one ListRoleTags call.
	 */
	public List<CloudResource> discoverRegionIamRoles(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated IAM role discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listIamRoles(params)
	        );

	        if (described == null) {
	            logger.warn("No response from listIamRoles for region: {}", region);
	            return null;
	        }

	        List<Role> roles = (List<Role>) described.get("Roles");
	        nextToken = (String) described.get("NextToken");

	        for (Role role : roles) {
	            // Roles are looked up for tags and linked in the console by name, so nameless
	            // entries are skipped.
	            if (role == null || role.getRoleName() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.IAM);
	            // The resource id is the RoleId. The name goes to RESNAME and RoleName.
	            cr.setResourceId(role.getRoleId());
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ROLE");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, role.getRoleName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "RoleId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("RoleName", role.getRoleName());
	            cr.setProp("Path", role.getPath());
	            cr.setProp("Arn", role.getArn());
	            cr.setProp("MaxSessionDuration", role.getMaxSessionDuration());
	            
	            // Store assume role policy document if present
	            if (role.getAssumeRolePolicyDocument() != null) {
	                // The policy document is stored as the API returned it. The key is absent when
	                // there is none.
	                cr.setProp("AssumeRolePolicyDocument", role.getAssumeRolePolicyDocument());
	            }
	            
	            // Fetch tags for the role
	            AmazonIdentityManagement iamClientForTags = awsClient.getIAM(region);
	            // A failed tag lookup leaves an empty RESTAGS map and does not stop the loop.
	            try {
	                ListRoleTagsRequest tagRequest = new ListRoleTagsRequest()
	                    .withRoleName(role.getRoleName());
	                ListRoleTagsResult tagResult = iamClientForTags.listRoleTags(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null) {
	                    for (com.amazonaws.services.identitymanagement.model.Tag tag : tagResult.getTags()) {
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for IAM Role {}: {}", role.getRoleName(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }
	            
	            // Set creation timestamp if available
	            if (role.getCreateDate() != null) {
	                // The value is stored in epoch seconds by integer division of the millisecond
	                // time.
	                cr.setProp("CreatedAt", role.getCreateDate().getTime() / 1000);
	                cr.setProp("FirstSeen", role.getCreateDate().getTime() / 1000);
	            } else {
	                // Without a create date, discovery time is used for both CreatedAt and
	                // FirstSeen.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/iam/home?#/roles/%s", 
	            		"https://console.aws.amazon.com", role.getRoleName()));

	            logger.info("Discovered IAM Role: {}", role.getRoleName());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed IAM role discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds one DiscoveryCall for IAM roles, fixed to the region below, so roles are listed once
	 * per run.
	 */
	public List<DiscoveryCall> iamRoleDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionIamRoles(region);
	        } catch (Exception e) {
	            logger.error("Error in IAM role discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            // Failures are wrapped in RuntimeException, since the Function cannot throw
	            // checked exceptions.
	            throw new RuntimeException("Error discovering IAM roles for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    
	    // IAM is a global service, so only one region (US_EAST_1) is queried
	    List<DiscoveryCall> calls = new ArrayList<>();
	    DiscoveryCall dc = new DiscoveryCall();
	    Map<String, Object> param = new HashMap<>();
	    param.put("region", Regions.US_EAST_1.getName());
	    dc.setFunc(func);
	    dc.setParams(param);
	    calls.add(dc);
	    return calls;
	} 

  /**
   * Discover all DynamoDB tables in a specific region.
   *
   * @param region AWS region to scan
   * @return List of discovered DynamoDB table CloudResource objects, or null if a page returned no response
   * @throws Exception if AWS API call fails
   */
  public List<CloudResource> discoverRegionDynamoDBTables (String region) throws Exception {

    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated DynamoDB table discovery for region: {}", region);

    Map<String, Object> params = new HashMap<>();
    // At most 100 entries are requested per page.
    params.put("MaxResults", 100);
    params.put("region", region);
    // The AWS client is resolved once per region and reused for every page and record.
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    do {
      // The first page goes out without a NextToken key. Later pages overwrite the same key rather
      // than adding a new one.
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }

      // params is one map reused for every page, and the lambda captures it. Each call, including
      // any made by _retry, therefore sends whichever NextToken was stored last.
      Map<String, Object> describedList = this._retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listDynamoDBTables(params));

      if (describedList == null) {
        logger.warn("No response from listDynamoDBTables for region: {}", region);
        // A missing response aborts the whole region. Tables gathered from earlier pages are
        // dropped and null is returned, which callers must handle separately from an empty list.
        return null;
      }

      List<String> tableNames = (List<String>) describedList.get("TableNames");
      nextToken = (String) describedList.get("NextToken");

      // An empty page still moves on to the next one
      if (tableNames == null || tableNames.isEmpty()) {
        // continue in a do-while jumps to the while condition, so the NextToken read above still
        // decides whether another page is fetched. That read must stay before this check, or an
        // empty page would end discovery early.
        continue;
      }

      // Process each table
      for (String tableName : tableNames) {
        // Null table names are skipped, leaving the rest of the page to be processed.
        if (tableName == null) {
          continue;
        }

        // Prepare parameters for getting detailed information for each individual dynamodb table
        Map<String, Object> describeTableParams = new HashMap<>();
        describeTableParams.put("region", region);
        describeTableParams.put("TableName", tableName);
        Map<String, Object> describedTable = this._retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeDynamoDBTable(describeTableParams));

        // A table with no usable description is skipped on its own. The rest of the page and later
        // pages still run.
        if (describedTable == null || !describedTable.containsKey("Table")) {
          logger.warn("No detailed description for DynamoDB table {}: {}", tableName, region);
          continue;
        }

        TableDescription table = (TableDescription) describedTable.get("Table");

        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());
        cr.setResourceType(CloudResource.ResourceType.DYNAMODB);
        // The table name serves as the resource id, consistent with RESOURCEKEY TableName.
        cr.setResourceId(table.getTableName());
        // TABLE and BACKUP records share ResourceType DYNAMODB, so this property is what tells
        // them apart downstream.
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "TABLE");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, table.getTableName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "TableName");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label,getCloudAccountId());

        // ARN and basic info
        cr.setProp("TableArn", table.getTableArn());
        cr.setProp("TableStatus", table.getTableStatus());
        // Milliseconds become epoch seconds by integer division, truncating the remainder:
        // 1700000000999 ms gives 1700000000. Every timestamp in this class is stored in seconds.
        cr.setProp("CreationDateTime", table.getCreationDateTime().getTime()/1000);

        // Size and item count
        cr.setProp("TableSizeBytes", table.getTableSizeBytes());
        cr.setProp("ItemCount", table.getItemCount());

        // Billing mode
        cr.setProp("BillingModeSummary", table.getBillingModeSummary() != null ? table.getBillingModeSummary().getBillingMode() : null);

        // Provisioned throughput, if present
        if (table.getProvisionedThroughput() != null) {
          cr.setProp("ReadCapacityUnits", table.getProvisionedThroughput().getReadCapacityUnits());
          cr.setProp("WriteCapacityUnits", table.getProvisionedThroughput().getWriteCapacityUnits());
        } else{
          // Capacity keys are always present, holding null when the table has no provisioned
          // throughput. Attribute definitions, key schema, indexes and stream settings below are
          // instead left out entirely when absent.
          cr.setProp("ReadCapacityUnits", null);
          cr.setProp("WriteCapacityUnits", null);
        }
        if (table.getAttributeDefinitions() != null && !table.getAttributeDefinitions().isEmpty()) {
          // SDK objects are copied into plain string maps so the stored property holds only names
          // and types.
          List<Map<String, String>> attrDefs = new ArrayList<>();
          for (AttributeDefinition ad : table.getAttributeDefinitions()) {
            Map<String, String> adMap = new HashMap<>();
            adMap.put("AttributeName", ad.getAttributeName());
            adMap.put("AttributeType", ad.getAttributeType());
            attrDefs.add(adMap);
          }
          cr.setProp("AttributeDefinitions", attrDefs);
        }
        if (table.getKeySchema() != null && !table.getKeySchema().isEmpty()) {
          List<Map<String, String>> keySchema = new ArrayList<>();
          for (KeySchemaElement kse : table.getKeySchema()) {
            Map<String, String> kseMap = new HashMap<>();
            kseMap.put("AttributeName", kse.getAttributeName());
            kseMap.put("KeyType", kse.getKeyType());
            keySchema.add(kseMap);
          }
          cr.setProp("KeySchema", keySchema);
        }
        cr.setProp("TableId", table.getTableId());
        // This is a Boolean and can be null when the table reports no value.
        cr.setProp("DeletionProtectionEnabled", table.getDeletionProtectionEnabled());

        // Global Secondary Indexes (GSI) summary
        if (table.getGlobalSecondaryIndexes() != null && !table.getGlobalSecondaryIndexes().isEmpty()) {
          List<Map<String, Object>> gsiSummary = new ArrayList<>();
          for (GlobalSecondaryIndexDescription gsi : table.getGlobalSecondaryIndexes()) {
            Map<String, Object> gsiMap = new HashMap<>();
            gsiMap.put("IndexName", gsi.getIndexName());
            gsiMap.put("IndexStatus", gsi.getIndexStatus());
            // A GSI map carries capacity keys only when the index reports provisioned throughput.
            // Otherwise it has just name and status.
            if (gsi.getProvisionedThroughput() != null) {
              gsiMap.put("ReadCapacityUnits", gsi.getProvisionedThroughput().getReadCapacityUnits());
              gsiMap.put("WriteCapacityUnits", gsi.getProvisionedThroughput().getWriteCapacityUnits());
            }
            gsiSummary.add(gsiMap);
          }
          cr.setProp("GlobalSecondaryIndexes", gsiSummary);
        }

        // Local Secondary Indexes (LSI) summary
        if (table.getLocalSecondaryIndexes() != null && !table.getLocalSecondaryIndexes().isEmpty()) {
          List<Map<String, Object>> lsiSummary = new ArrayList<>();
          for (LocalSecondaryIndexDescription lsi : table.getLocalSecondaryIndexes()) {
            Map<String, Object> lsiMap = new HashMap<>();
            lsiMap.put("IndexName", lsi.getIndexName());
            lsiSummary.add(lsiMap);
          }
          cr.setProp("LocalSecondaryIndexes", lsiSummary);
        }

        // Stream specification
        if (table.getStreamSpecification() != null) {
          cr.setProp("StreamEnabled", table.getStreamSpecification().getStreamEnabled());
          cr.setProp("StreamViewType", table.getStreamSpecification().getStreamViewType());
        }

        // Fetch tags
        AmazonDynamoDB dynamoDBClientForTags = awsClient.getDynamoDB(region);
        // A tag lookup failure affects only this table. RESTAGS is always set, to an empty map on
        // failure, and discovery goes on with the next table.
        try {
          ListTagsOfResourceRequest tagRequest = new ListTagsOfResourceRequest().withResourceArn(table.getTableArn());

          ListTagsOfResourceResult tagResult = dynamoDBClientForTags.listTagsOfResource(tagRequest);

          Map<String, String> tagMap = new HashMap<>();
          if (tagResult.getTags() != null) {
            for (com.amazonaws.services.dynamodbv2.model.Tag tag : tagResult.getTags()) {
              tagMap.put(tag.getKey(), tag.getValue());
            }
          }
          cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
        } catch (Exception e) {
          logger.warn("Failed to fetch tags for DynamoDB Table {}: {}", table.getTableName(), e.getMessage());
          cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
        }

        // Set creation timestamp
        cr.setProp("CreatedAt", table.getCreationDateTime().getTime()/1000);
        // CreatedAt and FirstSeen both take the table creation time, the same value as
        // CreationDateTime.
        cr.setProp("FirstSeen", table.getCreationDateTime().getTime()/1000);

        // Build cloud console link
        String consoleBaseUrl = "https://console.aws.amazon.com";
        String cloudConsoleLink = String.format("%s/dynamodb/home?region=%s#tables:name=%s", consoleBaseUrl, region, table.getTableName());
        cr.setProp("CloudConsoleLink", cloudConsoleLink);

        logger.info("Discovered DynamoDB Table: {}", table.getTableName());
        results.add(cr);
      }

    } while (nextToken != null);  //  Continue until no more pages

    logger.info("Completed DynamoDB table discovery for region: {}. Total: {}",region, results.size());
    return results;
  }

  /**
   * Build discovery calls for DynamoDB tables.
   *
   * @return List of DiscoveryCall objects
   * @throws Exception if building the calls fails
   */

  public List<DiscoveryCall> dynamodbTableDiscoveryCalls() throws Exception {
    // Function cannot throw checked exceptions, so failures are logged and rethrown unchecked with
    // the region in the message. The region is read from the call's "region" parameter.
    Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) -> {
      try {
        String region = (String) dcall.getParam("region");
        return discoverRegionDynamoDBTables(region);
      } catch (Exception e) {
        logger.error("Error in DynamoDB table discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering DynamoDB tables for region: " + dcall.getParam("region"), e);
      }
    };

    // The lambda gets its region from each DiscoveryCall it is given, not from anything fixed
    // here.
    return resourceDiscoveryCalls(func);
  }

  /**
   * Discover all DynamoDB backups in a specific region.
   *
   * @param region AWS region to scan
   * @return List of discovered DynamoDB backup CloudResource objects, or null if a page returned no response
   * @throws Exception if AWS API call fails
   */
  public List<CloudResource> discoverRegionDynamoDBBackups (String region) throws Exception {

    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated DynamoDB backup discovery for region: {}", region);

    Map<String, Object> params = new HashMap<>();
    // At most 100 backups are requested per page. The map is reused across pages as in table
    // discovery.
    params.put("MaxResults", 100);
    params.put("region", region);
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    do {
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }

      Map<String, Object> described = this._retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listDynamoDBBackups(params));

      if (described == null) {
        logger.warn("No response from listDynamoDBBackups for region: {}", region);
        // As with tables, a missing page discards backups already collected and returns null.
        return null;
      }

      List<BackupSummary> backupSummaries = (List<BackupSummary>) described.get("BackupSummaries");
      nextToken = (String) described.get("NextToken");

      for (BackupSummary backup : backupSummaries) {
        // Backups without an ARN are skipped because the ARN is the value the console link is
        // built from.
        if (backup == null || backup.getBackupArn() == null) {
          continue;
        }

        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());
        cr.setResourceType(CloudResource.ResourceType.DYNAMODB);
        cr.setResourceId(backup.getBackupName());
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "BACKUP");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, backup.getBackupName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "BackupArn");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label,getCloudAccountId());

        // ARN and basic info
        cr.setProp("BackupArn", backup.getBackupArn());
        cr.setProp("BackupName", backup.getBackupName());
        cr.setProp("BackupStatus", backup.getBackupStatus().toString());
        cr.setProp("BackupType", backup.getBackupType().toString());

        // Table reference
        cr.setProp("TableArn", backup.getTableArn());
        cr.setProp("TableName", backup.getTableName());
        cr.setProp("TableId", backup.getTableId());

        if (backup.getBackupCreationDateTime() != null) {
          cr.setProp("CreatedAt", backup.getBackupCreationDateTime().getTime() / 1000);
          cr.setProp("FirstSeen", backup.getBackupCreationDateTime().getTime() / 1000);
        } else {
          // With no creation time, the current time in seconds is used for both, so CreatedAt and
          // FirstSeen still match each other.
          long now = System.currentTimeMillis() / 1000;
          cr.setProp("CreatedAt", now);
          cr.setProp("FirstSeen", now);
        }

        // Expiry date
        if (backup.getBackupExpiryDateTime() != null) {
          // The expiry key is only set when the backup reports an expiry time. Otherwise it is
          // absent rather than null.
          cr.setProp("BackupExpiryDateTime", backup.getBackupExpiryDateTime().getTime() / 1000);
        }

        // Build cloud console link
        String consoleBaseUrl = "https://console.aws.amazon.com";
        String cloudConsoleLink = String.format("%s/dynamodb/home?region=%s#backups:backup=%s", consoleBaseUrl, region, backup.getBackupArn());
        cr.setProp("CloudConsoleLink", cloudConsoleLink);

        logger.info("Discovered DynamoDB Backup: {}", backup.getBackupName());
        results.add(cr);
      }

    } while (nextToken != null);  // Continue until no more pages

    logger.info("Completed DynamoDB backup discovery for region: {}. Total: {}",region,results.size());
    return results;
  }

  /**
   * Build discovery calls for DynamoDB backups.
   *
   * @return List of DiscoveryCall objects
   * @throws Exception if building the calls fails
   */

  public List<DiscoveryCall> dynamodbBackupDiscoveryCalls() throws Exception {
    // Same wrapping as the table discovery: checked failures are rethrown unchecked, naming the
    // region.
    Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) -> {
      try {
        String region = (String) dcall.getParam("region");
        return discoverRegionDynamoDBBackups(region);
      } catch (Exception e) {
        logger.error("Error in DynamoDB backup discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering DynamoDB backups for region: " + dcall.getParam("region"), e);
      }
    };

    return resourceDiscoveryCalls(func);
  }

  /**
   * Discover all CloudWatch metrics in a specific region.
   *
   * @param region AWS region to scan
   * @return List of discovered CloudWatch metric CloudResource objects, or null if a page returned no response
   * @throws Exception if AWS API call fails
   */
  public List<CloudResource> discoverRegionCloudwatchMetrics(String region) throws Exception {

    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated CloudWatch metric discovery for region: {}", region);

    Map<String, Object> params = new HashMap<>();
    // No page size is put here, unlike the other listings, so page size is whatever the client
    // call uses.
    params.put("region", region);
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    do {
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }

      Map<String, Object> described = this._retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listCloudWatchMetrics(params));

      if (described == null) {
        logger.warn("No response from listCloudWatchMetrics for region: {}", region);
        // A missing page discards metrics already collected and returns null.
        return null;
      }

      List<Metric> metrics = (List<Metric>) described.get("Metrics");
      nextToken = (String) described.get("NextToken");
      for (Metric metric : metrics) {
        if (metric == null || metric.metricName() == null) {
          continue;
        }

        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());

        // Unique ID: Namespace:MetricName, followed by :{Dimensions} when there are any
        String metricId = String.format("%s:%s", metric.namespace(), metric.metricName());
        if (metric.dimensions() != null && !metric.dimensions().isEmpty()) {
          // Each dimension becomes name=value, and the pairs are comma-separated inside the braces
          // added below.
          String dimensionsString = metric.dimensions().stream().map(d -> d.name() + "=" + d.value()).collect(Collectors.joining(","));
          metricId = String.format("%s:{%s}", metricId, dimensionsString);
        }

        cr.setResourceId(metricId);
        cr.setResourceType(CloudResource.ResourceType.CLOUDWATCH);
        // METRIC and ALARM records share ResourceType CLOUDWATCH, so this property is what tells
        // them apart.
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "METRIC");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, metric.metricName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "MetricId");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

        // Core metric fields
        cr.setProp("Namespace", metric.namespace());
        cr.setProp("MetricName", metric.metricName());

        // Dimensions
        if (metric.dimensions() != null && !metric.dimensions().isEmpty()) {
          List<Map<String, String>> dimensionsList = new ArrayList<>();
          for (Dimension dim : metric.dimensions()) {
            Map<String, String> dimMap = new HashMap<>();
            dimMap.put("Name", dim.name());
            dimMap.put("Value", dim.value());
            dimensionsList.add(dimMap);
          }
          cr.setProp("Dimensions", dimensionsList);
        }

        // Build cloud console link
        String consoleBaseUrl = "https://console.aws.amazon.com";
        // This link opens the region's metrics page, not the specific metric.
        String cloudConsoleLink = String.format("%s/cloudwatch/home?region=%s#metricsV2:", consoleBaseUrl, region);
        cr.setProp("CloudConsoleLink", cloudConsoleLink);

        logger.info("Discovered CloudWatch Metric: {}", metricId);
        results.add(cr);
      }

    } while (nextToken != null);  //  Continue until no more pages

    logger.info("Completed CloudWatch metric discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

  /**
   * Discover all CloudWatch alarms in a specific region.
   *
   * @param region AWS region to scan
   * @return List of discovered CloudWatch alarm CloudResource objects, or null if a page returned no response
   * @throws Exception if AWS API call fails
   */
  public List<CloudResource> discoverRegionCloudwatchAlarms (String region) throws Exception {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated CloudWatch alarm discovery for region: {}", region);

    Map<String, Object> params = new HashMap<>();
    params.put("MaxResults", 100);
    params.put("region", region);
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    do {
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }

      Map<String, Object> described = this._retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeCloudWatchAlarms(params));

      if (described == null) {
        logger.warn("No response from describeCloudWatchAlarms for region: {}", region);
        // A missing page discards alarms already collected and returns null.
        return null;
      }

      List<MetricAlarm> alarms = (List<MetricAlarm>) described.get("MetricAlarms");
      nextToken = (String) described.get("NextToken");

      for (MetricAlarm alarm : alarms) {
        if (alarm == null || alarm.alarmName() == null) {
          continue;
        }

        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());
        cr.setResourceType(CloudResource.ResourceType.CLOUDWATCH);
        // Alarms are keyed by name, matching RESOURCEKEY AlarmName. CloudWatch requires alarm
        // names to be unique within a region per account.
        cr.setResourceId(alarm.alarmName());
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ALARM");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, alarm.alarmName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "AlarmName");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

        // ARN and identification
        cr.setProp("AlarmArn", alarm.alarmArn());
        cr.setProp("AlarmDescription", alarm.alarmDescription());
        cr.setProp("AlarmName", alarm.alarmName());

        cr.setProp("StateValue", alarm.stateValue().toString());
        cr.setProp("MetricName", alarm.metricName());
        cr.setProp("Namespace", alarm.namespace());
        // Statistic and Unit may be absent on an alarm, so they are guarded to give null instead
        // of calling toString.
        cr.setProp("Statistic", alarm.statistic() != null ? alarm.statistic().toString() : null);
        cr.setProp("Period", alarm.period());
        cr.setProp("Threshold", alarm.threshold());
        cr.setProp("ComparisonOperator", alarm.comparisonOperator().toString());
        cr.setProp("EvaluationPeriods", alarm.evaluationPeriods());
        cr.setProp("ActionsEnabled", alarm.actionsEnabled());
        // Instant timestamps are reduced to epoch seconds to match the DynamoDB timestamps.
        cr.setProp("AlarmConfigurationUpdatedTimestamp", alarm.alarmConfigurationUpdatedTimestamp().getEpochSecond());
        cr.setProp("StateUpdatedTimestamp", alarm.stateUpdatedTimestamp().getEpochSecond());
        cr.setProp("Unit", alarm.unit() != null ? alarm.unit().toString() : null);

        // Dimensions - stored as a list of Name/Value maps
        if (alarm.dimensions() != null && !alarm.dimensions().isEmpty()) {
          List<Map<String, String>> dimensionsList = new ArrayList<>();
          for (Dimension dim : alarm.dimensions()) {
            Map<String, String> dimMap = new HashMap<>();
            dimMap.put("Name", dim.name());
            dimMap.put("Value", dim.value());
            dimensionsList.add(dimMap);
          }
          cr.setProp("Dimensions", dimensionsList);
        }

        // Build cloud console link
        String consoleBaseUrl = "https://console.aws.amazon.com";
        String cloudConsoleLink = String.format("%s/cloudwatch/home?region=%s#alarmsV2:alarm/%s", consoleBaseUrl, region, alarm.alarmName());
        cr.setProp("CloudConsoleLink", cloudConsoleLink);

        logger.info("Discovered CloudWatch Alarm: {}", alarm.alarmName());
        results.add(cr);
      }

    } while (nextToken != null);  // Continue until no more pages

    logger.info("Completed CloudWatch alarm discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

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
				// The name is whatever follows the last ':'; for example, "a:b:c" gives "c".
				String topicName = topicArn.substring(topicArn.lastIndexOf(':') + 1);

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

  /**
   * Discovers all SQS queues in a given AWS region.
   * This method is designed to be called repeatedly by the discovery framework.
   *
   * @param region The AWS region to discover SQS queues in.
   * @return A list of CloudResource objects, or null if the queue listing returns no response.
   * @throws Exception If an error occurs during SQS interaction or after all retries fail.
   */
  public List<CloudResource> discoverRegionSqsQueues(String region) throws Exception {
    List<CloudResource> results = new ArrayList<>();

    String nextToken = null;
    logger.info("Starting paginated SQS queue discovery for region: {}", region);
    Map<String, Object> params = new HashMap<>();
    params.put("MaxResults", 1000); // Number of results per page
    params.put("region", region); // Pass region to params
   

        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
   
    do {
      if (nextToken != null) {
        // The same params map is reused for every page, so each new token replaces the previous
        // one.
        params.put("NextToken", nextToken);
      }
      // A null response abandons the whole region and returns null, dropping queues already
      // collected from earlier pages, so callers must handle null as well as an empty list.
      Map<String, Object> describedList = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listSqsQueues(params));
      
      if (describedList == null) {
        logger.warn("No response from listSqsQueues for region: {}", region);
        return null;
      }
     
      @SuppressWarnings("unchecked")
      List<String> queueUrls = (List<String>) describedList.get("QueueUrls");
      // The token is read before the empty-page check because continue in a do-while jumps
      // straight to the while test. Reading it later would repeat the old token and fetch the same
      // page forever.
      nextToken = (String) describedList.get("NextToken");
      
      if (queueUrls == null || queueUrls.isEmpty()) {
        continue; // Move to next page if any
      }

      for (String queueUrl : queueUrls) {
        if (queueUrl == null) continue;

        // The name is the text after the last slash, so a URL ending in /orders gives "orders". A
        // URL with no slash gives index -1 + 1 = 0, which keeps the whole URL.
        String queueName = queueUrl.substring(queueUrl.lastIndexOf('/') + 1);
        // Describe each queue to get its attributes
      
          Map<String, Object> describeQueueParams = new HashMap<>();
          describeQueueParams.put("region", region); // Pass region to params
          describeQueueParams.put("QueueUrl", queueUrl);
          Map<String, Object> describedAttributes = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).getSqsQueueAttributes(describeQueueParams));
          
          // A queue without attributes is logged and skipped; discovery of the rest of the region
          // carries on.
          if (describedAttributes == null || !describedAttributes.containsKey("Attributes")) {
            logger.warn("No attributes found for SQS queue {}: {}", queueName, region);
            continue;
          }
          
          @SuppressWarnings("unchecked")
          Map<String, String> attributes = (Map<String, String>) describedAttributes.get("Attributes");
          CloudResource cr = new CloudResource();
          cr.setCds(awsClient.getAwsDataSource());
          cr.setResourceType(CloudResource.ResourceType.SQS);
          cr.setResourceId(queueUrl);
          cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "QUEUE");
          cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
          cr.setProp(CloudResource.ResPropName.RESNAME.label, queueName);
          cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "QueueUrl");
          cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
          cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
          cr.setProp("QueueUrl", queueUrl);
          cr.setProp("QueueName", queueName);
          // Attributes missing from the map are stored as null props, not left out.
          cr.setProp("QueueArn", attributes.get(QueueAttributeName.QueueArn.toString()));
          cr.setProp("ApproximateNumberOfMessages", attributes.get(QueueAttributeName.ApproximateNumberOfMessages.toString()));
          cr.setProp("ApproximateNumberOfMessagesNotVisible", attributes.get(QueueAttributeName.ApproximateNumberOfMessagesNotVisible.toString()));
          cr.setProp("ApproximateNumberOfMessagesDelayed", attributes.get(QueueAttributeName.ApproximateNumberOfMessagesDelayed.toString()));
          cr.setProp("VisibilityTimeout", attributes.get(QueueAttributeName.VisibilityTimeout.toString()));
          cr.setProp("MaximumMessageSize", attributes.get(QueueAttributeName.MaximumMessageSize.toString()));
          cr.setProp("MessageRetentionPeriod", attributes.get(QueueAttributeName.MessageRetentionPeriod.toString()));
          cr.setProp("DelaySeconds", attributes.get(QueueAttributeName.DelaySeconds.toString()));
          cr.setProp("ReceiveMessageWaitTimeSeconds", attributes.get(QueueAttributeName.ReceiveMessageWaitTimeSeconds.toString()));
          cr.setProp("RedrivePolicy", attributes.get(QueueAttributeName.RedrivePolicy.toString()));
          cr.setProp("KmsMasterKeyId", attributes.get(QueueAttributeName.KmsMasterKeyId.toString()));
          cr.setProp("KmsDataKeyReusePeriodSeconds", attributes.get(QueueAttributeName.KmsDataKeyReusePeriodSeconds.toString()));
          cr.setProp("FifoQueue", attributes.get(QueueAttributeName.FifoQueue.toString()));
          cr.setProp("ContentBasedDeduplication", attributes.get(QueueAttributeName.ContentBasedDeduplication.toString()));
          cr.setProp("SqsManagedSseEnabled", attributes.get(QueueAttributeName.SqsManagedSseEnabled.toString()));
          cr.setProp("CreatedTimestamp", attributes.get(QueueAttributeName.CreatedTimestamp.toString()));
          cr.setProp("LastModifiedTimestamp", attributes.get(QueueAttributeName.LastModifiedTimestamp.toString()));
          
          try {
            // The timestamp is treated as seconds. Multiplying by 1000 and then dividing leaves it
            // unchanged, e.g. 1700000000 becomes 1700000000000 and then 1700000000 again. A
            // missing attribute makes parseLong throw NumberFormatException, which takes the
            // fallback below.
            long createdTimestampMillis = Long.parseLong(attributes.get(QueueAttributeName.CreatedTimestamp.toString())) * 1000;
            cr.setProp("CreatedAt", createdTimestampMillis / 1000); // Convert to seconds
            cr.setProp("FirstSeen", createdTimestampMillis / 1000); // Convert to seconds
          } catch (NumberFormatException e) {
            logger.warn("Failed to parse CreatedTimestamp for SQS queue {}: {}", queueName, e.getMessage());
            // The fallback uses the current time in seconds, so CreatedAt and FirstSeen are always
            // set.
            long now = System.currentTimeMillis() / 1000;
            cr.setProp("CreatedAt", now);
            cr.setProp("FirstSeen", now);
          }

          cr.setProp("CloudConsoleLink", String.format("%s/sqs/v3/home?region=%s#/queues/%s",
          "https://console.aws.amazon.com", region, queueName));

          logger.info("Discovered SQS Queue: {}", queueName);
          results.add(cr);
      }
    } while (nextToken != null);
    logger.info("Completed SQS queue discovery for region: {}. Total: {}", region, results.size());
    return results;
  }
  
  /**
   * Generates a list of DiscoveryCall objects for SQS queues across all configured AWS regions.
   * Each call encapsulates the logic for discovering SQS queues in a specific region.
   *
   * @return A list of DiscoveryCall objects.
   * @throws Exception If an error occurs during the generation of discovery calls.
   */
  public List<DiscoveryCall> sqsQueueDiscoveryCalls() throws Exception {
    // Function cannot throw checked exceptions, so failures are logged and rethrown unchecked with
    // the region in the message. The region must be in the call's "region" param.
    Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
      try {
        String region = (String) dcall.getParam("region");
        
        return discoverRegionSqsQueues(region);
      } catch (Exception e) {
        logger.error("Error in SQS queue discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering SQS queues for region: " + dcall.getParam("region"), e);
      }
    };
    return resourceDiscoveryCalls(func);
  }
  
  /**
   * Discovers all API Gateway REST APIs in a given AWS region.
   * This method is designed to be called repeatedly by the discovery framework.
   *
   * @param region The AWS region to discover REST APIs in.
   * @return A list of CloudResource objects, or null if the REST API listing returns no response.
   * @throws Exception If an error occurs during API Gateway interaction or after all retries fail.
   */
  public List<CloudResource> discoverRegionApiGatewayRestApis(String region) throws Exception {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;
    logger.info("Starting paginated API Gateway REST API discovery for region: {}", region);
    Map<String, Object> params = new HashMap<>();
    params.put("MaxResults", 1000); // Number of results per page
    params.put("region", region); // Pass region to params
    
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    
    do {
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }
      // Same abort-on-null rule as SQS: earlier pages from this region are discarded.
      Map<String, Object> described = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listApiGatewayRestApis(params));
      
      if (described == null) {
        logger.warn("No response from listApiGatewayRestApis for region: {}", region);
        return null;
      }
      
      @SuppressWarnings("unchecked")
      List<RestApi> restApis = (List<RestApi>) described.get("Items");
      // The next token is read before the items are processed so the loop condition sees this
      // page's value.
      nextToken = (String) described.get("NextToken");
      
      for (RestApi api : restApis) {
        // APIs without an id are skipped, because the id is both the resource id and part of the
        // console link.
        if (api == null || api.getId() == null) continue;
        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());
        cr.setResourceType(CloudResource.ResourceType.API); 
        cr.setResourceId(api.getId());
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "APIGATEWAY");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, api.getName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "RestApiId");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
        cr.setProp("RestApiId", api.getId());
        cr.setProp("Name", api.getName());
        cr.setProp("Description", api.getDescription());
        // The Date is stored as epoch seconds, e.g. 1700000000123 ms becomes 1700000000. A null
        // date stays null here, but CreatedAt below falls back to now.
        cr.setProp("CreatedDate", api.getCreatedDate() != null ? api.getCreatedDate().getTime() / 1000 : null); 
        cr.setProp("Version", api.getVersion());
        cr.setProp("Warnings", api.getWarnings());
        cr.setProp("MinimumCompressionSize", api.getMinimumCompressionSize());
        cr.setProp("ApiKeySource", api.getApiKeySource() != null ? api.getApiKeySource().toString() : null);
        // Endpoint type enums are stored as strings. The value is null when there is no endpoint
        // configuration or it has no types.
        cr.setProp("EndpointConfigurationTypes", api.getEndpointConfiguration() != null && api.getEndpointConfiguration().getTypes() != null ? new ArrayList<>(api.getEndpointConfiguration().getTypes().stream().map(Object::toString).collect(Collectors.toList())) : null);
        cr.setProp("DisableExecuteApiEndpoint", api.getDisableExecuteApiEndpoint());
        cr.setProp("Tags", api.getTags());
        cr.setProp("RootResourceId", api.getRootResourceId());
        // Unlike CreatedDate, CreatedAt and FirstSeen are never null: a missing date falls back to
        // the current time in seconds.
        if(api.getCreatedDate() != null){
          cr.setProp("CreatedAt", api.getCreatedDate().getTime()/1000);
          cr.setProp("FirstSeen", api.getCreatedDate().getTime()/1000);
        }else {
          long now = System.currentTimeMillis() / 1000;
          cr.setProp("CreatedAt", now);
          cr.setProp("FirstSeen", now);
        }

        cr.setProp("CloudConsoleLink", String.format("%s/apigateway/home?region=%s#/restapis/%s/resources",
                "https://console.aws.amazon.com", region, api.getId()));

        logger.info("Discovered API Gateway REST API: {}", api.getName());
        results.add(cr);
      }
    } while (nextToken != null);
    logger.info("Completed API Gateway REST API discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

  /**
   * Generates a list of DiscoveryCall objects for API Gateway REST APIs across all configured AWS regions.
   * Each call encapsulates the logic for discovering REST APIs in a specific region.
   *
   * @return A list of DiscoveryCall objects.
   * @throws Exception If an error occurs during the generation of discovery calls.
   */
  public List<DiscoveryCall> apiGatewayRestApiDiscoveryCalls() throws Exception {
    Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
      try {
        String region = (String) dcall.getParam("region");
        return discoverRegionApiGatewayRestApis(region);
      } catch (Exception e) {
        logger.error("Error in API Gateway REST API discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering API Gateway REST APIs for region: " + dcall.getParam("region"), e);
      }
    };
    return resourceDiscoveryCalls(func);
  }
  
  // Athena Discovery
  
  /**
   * Discovers all Athena Named Queries in a given AWS region.
   * This method is designed to be called repeatedly by the discovery framework.
   *
   * @param region The AWS region to discover Athena Named Queries in.
   * @return A list of CloudResource objects, or null if the named query listing returns no response.
   * @throws Exception If an error occurs during Athena interaction or after all retries fail.
   */
  public List<CloudResource> discoverRegionAthenaNamedQueries(String region) throws Exception {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;
    
    logger.info("Starting paginated Athena named query discovery for region: {}", region);
    Map<String, Object> params = new HashMap<>();
    // Athena pages are much smaller than the other listings, since ListNamedQueries accepts at
    // most 50 results per page.
    params.put("MaxResults", 50); // Number of results per page
    params.put("region", region); // Pass region to params

    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    do {
      if (nextToken != null) {
        params.put("NextToken", nextToken);
      }
      Map<String, Object> describedList = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listAthenaNamedQueries(params));
      
      if (describedList == null) {
        logger.warn("No response from listAthenaNamedQueries for region: {}", region);
        return null;
      }

      @SuppressWarnings("unchecked")
      List<String> namedQueryIds = (List<String>) describedList.get("NamedQueryIds");
      // As in the SQS loop, the token must be read before the empty-page continue, or the same
      // page would be requested again.
      nextToken = (String) describedList.get("NextToken");

      if (namedQueryIds == null || namedQueryIds.isEmpty()) {
        continue; // Move to next page if any
      }

      for (String queryId : namedQueryIds) {
        if (queryId == null) continue;

        // Get details for each named query
        Map<String, Object> getQueryDetailsParams = new HashMap<>();
        getQueryDetailsParams.put("region", region); // Pass region to params
        getQueryDetailsParams.put("QueryId", queryId);
        Map<String, Object> describedDetails = _retry(() -> ((AwsCostSavingCloudClientImpl) costSavingCloudClient).getAthenaNamedQueryDetails(getQueryDetailsParams));
        
        // A query with no details is logged and skipped rather than ending the region.
        if (describedDetails == null || !describedDetails.containsKey("NamedQuery")) {
          logger.warn("No detailed description for Athena Named Query {}: {}", queryId, region);
          continue;
        }
        
        NamedQuery namedQuery = (NamedQuery) describedDetails.get("NamedQuery");
        CloudResource cr = new CloudResource();
        cr.setCds(awsClient.getAwsDataSource());
        cr.setResourceType(CloudResource.ResourceType.ATHENA_NAMED_QUERY); // Use ATHENA_NAMED_QUERY type
        // The resource id comes from the returned NamedQuery, not from the queryId used in the
        // request.
        cr.setResourceId(namedQuery.getNamedQueryId());
        cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ATHENA");
        cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
        cr.setProp(CloudResource.ResPropName.RESNAME.label, namedQuery.getName());
        cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "NamedQueryId");
        cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
        cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
        cr.setProp("QueryId", namedQuery.getNamedQueryId());
        cr.setProp("Name", namedQuery.getName());
        cr.setProp("Description", namedQuery.getDescription());
        cr.setProp("Database", namedQuery.getDatabase());
        cr.setProp("QueryString", namedQuery.getQueryString());
        cr.setProp("WorkGroup", namedQuery.getWorkGroup());

        cr.setProp("CloudConsoleLink", String.format("%s/athena/home?region=%s#query-editor:queryId=%s",
                "https://console.aws.amazon.com", region, namedQuery.getNamedQueryId()));

        logger.info("Discovered Athena Named Query: {}", namedQuery.getName());
        results.add(cr);
      }
    } while (nextToken != null);
    logger.info("Completed Athena named query discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

  /**
   * Generates a list of DiscoveryCall objects for Athena Named Queries, one per region
   * in which a trial Athena call succeeds; other regions are skipped.
   *
   * @return A list of DiscoveryCall objects.
   * @throws Exception If the regions cannot be listed.
   */
  public List<DiscoveryCall> athenaNamedQueryDiscoveryCalls() throws Exception {
    Function<DiscoveryCall, List<CloudResource>> func = dcall -> {
      try {
        String region = (String) dcall.getParam("region");
        return discoverRegionAthenaNamedQueries(region);
      } catch (Exception e) {
        logger.error("Error in Athena named query discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering Athena named queries for region: " + dcall.getParam("region"), e);
      }
    };

    // Unlike the SQS and API Gateway calls, these calls are built here so that each region can be
    // probed first.
    List<DiscoveryCall> calls = new ArrayList<>();
    // A failure to list regions propagates to the caller. Failures for a single region are only
    // logged below.
    List<String> allRegions = listRegions();
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    for (String region : allRegions) {
      try {
        // Check if AthenaClient can be initialized for the region
        AmazonAthena athenaClient = awsClient.getAthena(region);
        // The one-result probe checks that Athena answers in this region. Any exception, whether
        // from creating the client or from the call, drops only that region.
        athenaClient.listNamedQueries(new ListNamedQueriesRequest().withMaxResults(1));
        DiscoveryCall dc = new DiscoveryCall();
        Map<String,Object> param = new HashMap<>();
        param.put("region", region);
        dc.setFunc(func);
        dc.setParams(param);
        calls.add(dc);
      } catch (Exception e) {
        logger.warn("Skipping region {} for Athena named query discovery calls: {}", region, e.getMessage());
      }
    }
    return calls;
  }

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

  /**
   * Discover ECR repositories within a region with pagination.
   * Uses pattern: _retry -> cloudClient.describeEcrRepositories
   */
  public List<CloudResource> discoverRegionEcrRepositories(String region) throws Exception
  {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated ECR repository discovery for region: {}", region);

    Map<String, Object> params = new HashMap<>();
    params.put("MaxResults", 1000);
    params.put("region", region);

    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    do
    {
      if (nextToken != null)
      {
        // The same params map is reused for every page, so this overwrites the previous token; the
        // _retry lambda reads the map when it runs, so retries resend the current token.
        params.put("NextToken", nextToken);
      }

      Map<String, Object> described = _retry(() -> ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient)
        .describeEcrRepositories(params));

      if (described == null)
      {
        logger.warn("No response from describeEcrRepositories for region: {}", region);
        // A null page response makes the whole region return null rather than a list, and
        // resources already gathered from earlier pages are dropped with it.
        return null;
      }

      @SuppressWarnings("unchecked")
      List<Repository> repositories = (List<Repository>) described.get("Repositories");
      // A null or absent token ends the do-while loop; the first page is always requested because
      // the loop body runs before the check.
      nextToken = (String) described.get("NextToken");

      for (Repository repo : repositories)
      {
        // Entries without an ARN are skipped because the ARN becomes the resource id.
        if (repo != null && repo.getRepositoryArn() != null)
        {
          CloudResource cr = new CloudResource();
          cr.setCds(awsClient.getAwsDataSource());
          cr.setResourceType(CloudResource.ResourceType.ECR);
          cr.setResourceId(repo.getRepositoryArn());
          cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ECR");
          cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
          cr.setProp(CloudResource.ResPropName.RESNAME.label, repo.getRepositoryName());
          cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "RepositoryArn");
          cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
          cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

          cr.setProp("RepositoryName", repo.getRepositoryName());
          cr.setProp("RepositoryUri", repo.getRepositoryUri());
          cr.setProp("RepositoryArn", repo.getRepositoryArn());
          cr.setProp("RegistryId", repo.getRegistryId());
          cr.setProp("ImageTagMutability", repo.getImageTagMutability());
          cr.setProp("ImageScanningConfiguration",
            repo.getImageScanningConfiguration() != null ? repo.getImageScanningConfiguration().getScanOnPush() : null);
          cr.setProp("EncryptionConfiguration",
            repo.getEncryptionConfiguration() != null ? repo.getEncryptionConfiguration().getEncryptionType() : null);

          // Fetch tags
          AmazonECR ecrClientForTags = awsClient.getECR(region);
          // Tag lookup is a single attempt outside _retry; any failure leaves an empty tag map and
          // the repository is still reported.
          try
          {
            com.amazonaws.services.ecr.model.ListTagsForResourceRequest tagRequest =
              new com.amazonaws.services.ecr.model.ListTagsForResourceRequest()
                .withResourceArn(repo.getRepositoryArn());

            com.amazonaws.services.ecr.model.ListTagsForResourceResult tagResult =
              ecrClientForTags.listTagsForResource(tagRequest);

            Map<String, String> tagMap = new HashMap<>();
            if (tagResult.getTags() != null)
            {
              for (com.amazonaws.services.ecr.model.Tag tag : tagResult.getTags())
              {
                tagMap.put(tag.getKey(), tag.getValue());
              }
            }
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
          } catch (Exception e)
          {
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
          }

          // Set timestamps
          if (repo.getCreatedAt() != null)
          {
            // Millisecond timestamps are stored as whole epoch seconds by integer division, so
            // 5_999 ms becomes 5.
            cr.setProp("CreatedAt", repo.getCreatedAt().getTime() / 1000L);
            cr.setProp("FirstSeen", repo.getCreatedAt().getTime() / 1000L);
          }
          else
          {
            // Without a creation time both fields take the current time, so they can differ
            // between runs for the same repository.
            long now = System.currentTimeMillis() / 1000L;
            cr.setProp("CreatedAt", now);
            cr.setProp("FirstSeen", now);
          }

          // The path takes the repository name before the region, matching the argument order
          // here.
          cr.setProp("CloudConsoleLink", String.format("%s/ecr/repositories/%s/%s/",
            "https://console.aws.amazon.com", repo.getRepositoryName(), region));

          logger.info("Discovered ECR Repository: {}", repo.getRepositoryName());
          results.add(cr);
        }
      }
    } while (nextToken != null);

    logger.info("Completed ECR repository discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

  /**
   * Generate discovery calls for ECR repositories across all regions.
   */
  public List<DiscoveryCall> ecrRepositoryDiscoveryCalls() throws Exception
  {
    // Function cannot throw checked exceptions, so failures are logged and rethrown as
    // RuntimeException with the region in the message.
    Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) ->
    {
      try
      {
        String regionName = (String) dcall.getParam("region");
        return discoverRegionEcrRepositories(regionName);
      } catch (Exception e)
      {
        logger.error("Error in ECR repository discovery call for region {}: {}", dcall.getParam("region"), e.getMessage(), e);
        throw new RuntimeException("Error discovering ECR repositories for region: " + dcall.getParam("region"), e);
      }
    };

    List<DiscoveryCall> calls = new ArrayList<>();
    List<String> allRegions = listRegions();
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    for (String region : allRegions)
    {
      try
      {
        AmazonECR ecrClient = awsClient.getECR(region);
        // This probe only decides whether the region gets a call; its result is discarded, and any
        // exception such as a disabled region or missing permission skips the region with a
        // warning.
        ecrClient.describeRepositories(new DescribeRepositoriesRequest().withMaxResults(1000));

        // All calls share one func instance; the region is read from each call's params when it
        // runs.
        DiscoveryCall dc = new DiscoveryCall();
        Map<String, Object> param = new HashMap<>();
        param.put("region", region);
        dc.setFunc(func);
        dc.setParams(param);
        calls.add(dc);

      } catch (Exception e)
      {
        logger.warn("Skipping region {} for ECR repository discovery calls: {}", region, e.getMessage());
      }
    }

    return calls;
  }

  /**
   * Discover CodePipelines within a region with pagination.
   * Uses pattern: _retry -> cloudClient.listCodePipelines
   */
  public List<CloudResource> discoverRegionCodePipelines(String region) throws Exception
  {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated CodePipeline discovery for region: {}", region);

    Map<String, Object> listParams = new HashMap<>();
    listParams.put("region", region);
    listParams.put("MaxResults", 1000);

    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    do
    {
      if (nextToken != null)
      {
        listParams.put("NextToken", nextToken);
      }

      Map<String, Object> listResult = _retry(() -> ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient)
        .listCodePipelines(listParams));
      if (listResult == null)
      {
        logger.warn("No response from listCodePipelines for region: {}", region);
        // A null list response returns null for the region, discarding pipelines built from
        // earlier pages.
        return null;
      }

      @SuppressWarnings("unchecked")
      List<PipelineSummary> pipelines = (List<PipelineSummary>) listResult.get("Pipelines");
      nextToken = (String) listResult.get("NextToken");

      for (PipelineSummary summary : pipelines)
      {
        if (summary != null && summary.getName() != null)
        {
          Map<String, Object> getParams = new HashMap<>();
          getParams.put("region", region);
          getParams.put("name", summary.getName());

          // Get full pipeline details: _retry -> cloudClient.getCodePipeline
          Map<String, Object> getResult = _retry(() -> ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient).getCodePipeline(getParams));
          // A pipeline whose detail fetch gives null is skipped, and the remaining pipelines are
          // still processed.
          if (getResult == null)
          {
            continue;
          }

          PipelineDeclaration pipeline = (PipelineDeclaration) getResult.get("Pipeline");
          PipelineMetadata metadata = (PipelineMetadata) getResult.get("Metadata");

          // The ARN comes from the detail metadata, not the summary, because the resource id and
          // tag lookup both need it.
          String pipelineArn = metadata.getPipelineArn();

          CloudResource cr = new CloudResource();
          cr.setCds(awsClient.getAwsDataSource());
          cr.setResourceType(CloudResource.ResourceType.CODEPIPELINE);
          cr.setResourceId(pipelineArn);
          cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "CODEPIPELINE");
          cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
          cr.setProp(CloudResource.ResPropName.RESNAME.label, summary.getName());
          cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "PipelineArn");
          cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
          cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

          // The version is taken from the list summary, not from the fetched declaration.
          cr.setProp("PipelineVersion", summary.getVersion());
          cr.setProp("RoleArn", pipeline.getRoleArn());

          // Artifact Store
          if (pipeline.getArtifactStore() != null)
          {
            Map<String, Object> artifactStoreMap = new HashMap<>();
            artifactStoreMap.put("type", pipeline.getArtifactStore().getType());
            artifactStoreMap.put("location", pipeline.getArtifactStore().getLocation());
            cr.setProp("ArtifactStore", artifactStoreMap);
          }

          // Stages
          if (pipeline.getStages() != null)
          {
            List<Map<String, Object>> stageList = new ArrayList<>();
            for (StageDeclaration stage : pipeline.getStages())
            {
              Map<String, Object> stageMap = new HashMap<>();
              stageMap.put("name", stage.getName());

              List<Map<String, Object>> actionList = new ArrayList<>();
              for (ActionDeclaration action : stage.getActions())
              {
                Map<String, Object> actionMap = new HashMap<>();
                actionMap.put("name", action.getName());

                if (action.getActionTypeId() != null)
                {
                  Map<String, String> actionTypeIdMap = new HashMap<>();
                  ActionTypeId typeId = action.getActionTypeId();
                  actionTypeIdMap.put("category", typeId.getCategory());
                  actionTypeIdMap.put("owner", typeId.getOwner());
                  actionTypeIdMap.put("provider", typeId.getProvider());
                  actionTypeIdMap.put("version", typeId.getVersion());
                  actionMap.put("actionTypeId", actionTypeIdMap);
                }

                // runOrder is kept so the stored structure preserves action ordering within a
                // stage; actions sharing a runOrder run in parallel in CodePipeline.
                actionMap.put("runOrder", action.getRunOrder());
                actionList.add(actionMap);
              }

              stageMap.put("actions", actionList);
              stageList.add(stageMap);
            }
            cr.setProp("Stages", stageList);
          }

          // Fetch tags: cloudClient.listTagsForCodePipeline
          Map<String, Object> tagParams = new HashMap<>();
          tagParams.put("region", region);
          tagParams.put("resourceArn", pipelineArn);
          try
          {
            // Unlike the list and detail calls, the tag fetch is not wrapped in _retry; a failure
            // is logged and leaves an empty tag map.
            Map<String, Object> tagResult = ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient).listTagsForCodePipeline(tagParams);
            @SuppressWarnings("unchecked")
            List<com.amazonaws.services.codepipeline.model.Tag> tags =
              (List<com.amazonaws.services.codepipeline.model.Tag>) tagResult.get("Tags");
            Map<String, String> tagMap = new HashMap<>();
            if (tags != null)
            {
              tags.forEach(t -> tagMap.put(t.getKey(), t.getValue()));
            }
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
          } catch (Exception e)
          {
            logger.warn("Failed to fetch tags for CodePipeline {}: {}", summary.getName(), e.getMessage());
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
          }

          // Timestamps
          if (metadata.getCreated() != null)
          {
            cr.setProp("CreatedAt", metadata.getCreated().getTime() / 1000L);
          }
          if (metadata.getUpdated() != null)
          {
            cr.setProp("UpdatedAt", metadata.getUpdated().getTime() / 1000L);
          }

          String link = String.format(
            "https://%s.console.aws.amazon.com/codesuite/codepipeline/pipelines/%s/view?region=%s",
            region, summary.getName(), region);
          cr.setProp("CloudConsoleLink", link);

          logger.info("Discovered CodePipeline: {}", summary.getName());
          results.add(cr);
        }
      }
    } while (nextToken != null);

    logger.info("Completed CodePipeline discovery for region: {}. Total: {}", region, results.size());
    return results;
  }


  /**
   * Generate discovery calls for CodePipelines across all regions.
   */
  public List<DiscoveryCall> codepipelineDiscoveryCalls() throws Exception
  {
    // Checked exceptions from discovery are wrapped so the lambda fits Function; this variant
    // rethrows without logging.
    Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) ->
    {
      try
      {
        String regionName = (String) dcall.getParam("region");
        return discoverRegionCodePipelines(regionName);
      } catch (Exception e)
      {
        throw new RuntimeException("Error discovering CodePipelines for region: " + dcall.getParam("region"), e);
      }
    };

    List<DiscoveryCall> calls = new ArrayList<>();
    List<String> allRegions = listRegions();
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    for (String region : allRegions)
    {
      try
      {
        // A one-item page keeps the reachability probe cheap; its result is ignored.
        awsClient.getCodePipeline(region).listPipelines(
          new ListPipelinesRequest().withMaxResults(1));

        DiscoveryCall dc = new DiscoveryCall();
        Map<String, Object> param = new HashMap<>();
        param.put("region", region);
        dc.setFunc(func);
        dc.setParams(param);
        calls.add(dc);

      } catch (Exception e)
      {
        logger.warn("Skipping region {} for CodePipeline discovery: {}", region, e.getMessage());
      }
    }

    return calls;
  }


  // ======================== Amazon WorkSpaces (Instances) Discovery ========================

  /**
   * Discover Amazon WorkSpaces (instances) within a region with pagination.
   * Uses pattern: _retry -> cloudClient.describeWorkspaces
   */
  public List<CloudResource> discoverRegionWorkspaces(String region) throws Exception
  {
    List<CloudResource> results = new ArrayList<>();
    String nextToken = null;

    logger.info("Starting paginated Amazon WorkSpaces discovery for region: {}", region);

    Map<String, Object> listParams = new HashMap<>();
    listParams.put("region", region);
    // WorkSpaces caps a DescribeWorkspaces page at 25 items, so larger regions need several pages.
    listParams.put("Limit", 25);

    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    do
    {
      if (nextToken != null)
      {
        listParams.put("NextToken", nextToken);
      }

      Map<String, Object> listResult = _retry(() -> ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient)
        .describeWorkspaces(listParams));
      if (listResult == null)
      {
        logger.warn("No response from describeWorkspaces for region: {}", region);
        // A null page response returns null for the region, discarding WorkSpaces collected from
        // earlier pages.
        return null;
      }

      @SuppressWarnings("unchecked")
      List<Workspace> workspaces = (List<Workspace>) listResult.get("Workspaces");
      nextToken = (String) listResult.get("NextToken");

      for (Workspace ws : workspaces)
      {
        // WorkSpaces without an id are skipped because the id is the resource id and the tag
        // lookup key.
        if (ws != null && ws.getWorkspaceId() != null)
        {
          CloudResource cr = new CloudResource();
          cr.setCds(awsClient.getAwsDataSource());
          cr.setResourceType(CloudResource.ResourceType.WORKSPACE);
          cr.setResourceId(ws.getWorkspaceId());
          cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "WORKSPACES");
          cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
          // The display name is the assigned user name, not a workspace name.
          cr.setProp(CloudResource.ResPropName.RESNAME.label, ws.getUserName());
          cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "WorkspaceId");
          cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
          cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

          // WorkSpace details
          cr.setProp("UserName", ws.getUserName());
          cr.setProp("ComputerName", ws.getComputerName());
          cr.setProp("IpAddress", ws.getIpAddress());
          cr.setProp("State", ws.getState());
          cr.setProp("BundleId", ws.getBundleId());
          cr.setProp("DirectoryId", ws.getDirectoryId());
          cr.setProp("RootVolumeEncryptionEnabled", ws.getRootVolumeEncryptionEnabled());
          cr.setProp("UserVolumeEncryptionEnabled", ws.getUserVolumeEncryptionEnabled());

          if (ws.getWorkspaceProperties() != null)
          {
            WorkspaceProperties props = ws.getWorkspaceProperties();
            cr.setProp("RunningMode", props.getRunningMode());
            cr.setProp("ComputeTypeName", props.getComputeTypeName());
          }

          // Fetch tags: _retry -> cloudClient.describeWorkspaceTags
          try
          {
            Map<String, Object> tagParams = new HashMap<>();
            tagParams.put("region", region);
            tagParams.put("ResourceId", ws.getWorkspaceId());
            // Tag lookup goes through _retry; if it still fails or its result causes an exception,
            // the tags are set to an empty map and the WorkSpace is still reported.
            Map<String, Object> tagResult = _retry(() -> ((com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl) costSavingCloudClient)
              .describeWorkspaceTags(tagParams));
            @SuppressWarnings("unchecked")
            List<com.amazonaws.services.workspaces.model.Tag> tags = (List<com.amazonaws.services.workspaces.model.Tag>) tagResult.get("TagList");
            Map<String, String> tagMap = new HashMap<>();
            if (tags != null)
            {
              for (com.amazonaws.services.workspaces.model.Tag tag : tags)
              {
                tagMap.put(tag.getKey(), tag.getValue());
              }
            }
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
          } catch (Exception e)
          {
            cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
          }

          // The region appears twice, once in the host and once as the query parameter, then the
          // id goes into the fragment.
          String link = String.format(
            "https://%s.console.aws.amazon.com/workspaces/home?region=%s#wsp-details/%s",
            region, region, ws.getWorkspaceId());
          cr.setProp("CloudConsoleLink", link);

          logger.info("Discovered Amazon WorkSpace: {}", ws.getWorkspaceId());
          results.add(cr);
        }
      }
    } while (nextToken != null);

    logger.info("Completed Amazon WorkSpaces discovery for region: {}. Total: {}", region, results.size());
    return results;
  }

  /**
   * Generate discovery calls for Amazon WorkSpaces across all regions.
   */
  public List<DiscoveryCall> workspacesDiscoveryCalls() throws Exception
  {
    Function<DiscoveryCall, List<CloudResource>> func = (DiscoveryCall dcall) ->
    {
      try
      {
        String regionName = (String) dcall.getParam("region");
        return discoverRegionWorkspaces(regionName);
      } catch (Exception e)
      {
        throw new RuntimeException("Error discovering WorkSpaces for region: " + dcall.getParam("region"), e);
      }
    };

    List<DiscoveryCall> calls = new ArrayList<>();
    List<String> allRegions = listRegions();
    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();

    for (String region : allRegions)
    {
      try
      {
        // Validate by making a test call
        awsClient.getWorkSpaces(region).describeWorkspaces(
          new DescribeWorkspacesRequest().withLimit(1));

        // Only regions whose probe succeeded reach this point; each one gets its own call with its
        // region in params.
        DiscoveryCall dc = new DiscoveryCall();
        Map<String, Object> param = new HashMap<>();
        param.put("region", region);
        dc.setFunc(func);
        dc.setParams(param);
        calls.add(dc);

      } catch (Exception e)
      {
        logger.warn("Skipping region {} for WorkSpaces discovery: {}", region, e.getMessage());
      }
    }

    return calls;
  }
    
    public List<CloudResource> discoverRegionGlueJobs(String region) throws Exception {
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
    
        logger.info("Starting paginated AWS Glue Job discovery for region: {}", region);
    
        // This map is reused for every page. Region and MaxResults stay fixed, and NextToken is
        // overwritten once a token has been returned.
        Map<String, Object> listParams = new HashMap<>();
        listParams.put("region", region);
        listParams.put("MaxResults", 1000);
    
        // Assumes the wrapped client is an AwsCloudClient; the list calls below likewise cast
        // costSavingCloudClient to AwsCostSavingCloudClientImpl.
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    
        do {
            if (nextToken != null) {
                listParams.put("NextToken", nextToken);
            }
    
            // List Glue jobs
            Map<String, Object> listResult = _retry(() ->
                    ((AwsCostSavingCloudClientImpl) costSavingCloudClient).getGlueJobs(listParams)
            );
    
            // A missing page response abandons the whole region: the method returns null, not an
            // empty list, and drops every job already gathered from earlier pages.
            if (listResult == null) {
                logger.warn("No response from getGlueJobs for region: {}", region);
                return null;
            }
    
            List<Job> jobs = (List) listResult.get("Jobs");
            // Paging stops when the response carries no NextToken or a null one.
            nextToken = (String) listResult.get("NextToken");
    
            for (Job job : jobs) {
                // The name is needed to build both the ARN and the console link, so nameless jobs
                // are skipped.
                if (job == null || job.getName() == null) {
                    continue;
                }
    
                // Construct the Job ARN
                String jobArn = String.format("arn:aws:glue:%s:%s:job/%s", region, getCloudAccountId(), job.getName());
    
                CloudResource cr = new CloudResource();
                cr.setCds(awsClient.getAwsDataSource());
                cr.setResourceType(CloudResource.ResourceType.GLUE);
                // The resource id is the built ARN, for example region us-east-1, account
                // 123456789012 and job etl give arn:aws:glue:us-east-1:123456789012:job/etl.
                cr.setResourceId(jobArn);
                cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "GLUE");
                cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                cr.setProp(CloudResource.ResPropName.RESNAME.label, job.getName());
                // Names which property kind serves as the resource id for this type.
                cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "JobArn");
                cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                cr.setProp("Role", job.getRole());
                cr.setProp("MaxCapacity", job.getMaxCapacity());
                cr.setProp("WorkerType", job.getWorkerType());
                cr.setProp("NumberOfWorkers", job.getNumberOfWorkers());
                cr.setProp("GlueVersion", job.getGlueVersion());
                cr.setProp("MaxRetries", job.getMaxRetries());
                cr.setProp("Timeout", job.getTimeout());
                cr.setProp("JobMode", job.getJobMode());
                // The MaxConcurrentRuns key is left absent, rather than set to null, when the job
                // has no execution property.
                if (job.getExecutionProperty() != null) { cr.setProp("MaxConcurrentRuns", job.getExecutionProperty().getMaxConcurrentRuns()); }
                
                // The command is stored as a plain map of its three fields rather than as the SDK
                // object.
                if (job.getCommand() != null) {
                    JobCommand cmd = job.getCommand();
                    Map<String, Object> commandMap = new HashMap<>();
                    commandMap.put("Name", cmd.getName());
                    commandMap.put("ScriptLocation", cmd.getScriptLocation());
                    commandMap.put("PythonVersion", cmd.getPythonVersion());
                    cr.setProp("Command", commandMap);
                }
    
                // Fetch tags
                try {
                    // Any exception in this block, including a null tagResult, leaves RESTAGS as
                    // an empty map, so a tag failure never drops the job itself.
                    Map<String, Object> tagParams = new HashMap<>();
                    tagParams.put("region", region);
                    tagParams.put("ResourceArn", jobArn);
    
                    Map<String, Object> tagResult = _retry(() ->
                            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).getGlueJobTags(tagParams)
                    );
    
                    // Glue tags are stored exactly as returned, while state machines and streams
                    // turn a Tag list into a key-to-value map.
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagResult.get("Tags"));
                } catch (Exception e) {
                    logger.warn("Failed to fetch tags for Glue Job {}: {}", job.getName(), e.getMessage());
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
                }
    
                // Timestamps are stored as whole epoch seconds; for example 1700000000123 ms
                // becomes 1700000000, and the milliseconds are truncated.
                if (job.getCreatedOn() != null) { cr.setProp("CreatedAt", job.getCreatedOn().getTime() / 1000); }
                if (job.getLastModifiedOn() != null) { cr.setProp("UpdatedAt", job.getLastModifiedOn().getTime() / 1000); }
                
                // The region appears twice, as the console host prefix and as the query parameter,
                // and the job name is inserted as is.
                String link = String.format("https://%s.console.aws.amazon.com/gluestudio/home?region=%s#/v2/job/%s/details", region, region, job.getName());
                cr.setProp("CloudConsoleLink", link);
    
                logger.info("Discovered AWS Glue Job: {}", job.getName());
                results.add(cr);
            }
    
        } while (nextToken != null);
    
        logger.info("Completed AWS Glue Job discovery for region: {}. Total: {}", region, results.size());
        return results;
    }
    
    /**
     * Builds one DiscoveryCall per region that answers a Glue probe. Every call shares the same
     * function and differs only in its "region" param; regions that fail the probe get a warning
     * and no call.
     */
    public List<DiscoveryCall> glueJobDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionGlueJobs(region);
            } catch (Exception e) {
                // Function cannot throw checked exceptions, so failures are rethrown unchecked
                // with the region named in the message.
                throw new RuntimeException("Error discovering Glue Jobs for region: " + dcall.getParam("region"), e);
            }
        };
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        for (String region : allRegions) {
            // Quick check if Glue service is available in this region
            try {
                // Only whether this one-item probe throws matters; the result is discarded. It
                // bypasses _retry, so a single failure skips the region for the whole run.
                awsClient.getGlue(region).getJobs(new GetJobsRequest().withMaxResults(1));
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } catch (Exception e) {
                logger.warn("Skipping region {} for Glue Job discovery: {}", region, e.getMessage());
            }
        }
        return calls;
    }
    
    // ==========================
    // STEP FUNCTIONS DISCOVERY
    // ==========================
    
    public List<CloudResource> discoverRegionStateMachines(String region) throws Exception {
        // Same paging and abort rules as Glue discovery. Each state machine needs a separate
        // describe call, so the cost is one extra request per item.
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
    
        logger.info("Starting paginated Step Functions State Machine discovery for region: {}", region);
    
        Map<String, Object> listParams = new HashMap<>();
        listParams.put("region", region);
        listParams.put("MaxResults", 100);
    
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    
        do {
            if (nextToken != null) {
                listParams.put("NextToken", nextToken);
            }
    
            // List state machines
            Map<String, Object> listResult = _retry(() ->
                    ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listStateMachines(listParams)
            );
    
            if (listResult == null) {
                logger.warn("No response from listStateMachines for region: {}", region);
                return null;
            }
    
            List<StateMachineListItem> stateMachines = (List) listResult.get("StateMachines");
            nextToken = (String) listResult.get("NextToken");
    
            for (StateMachineListItem sm : stateMachines) {
                if (sm == null || sm.getStateMachineArn() == null) {
                    continue;
                }
    
                // Describe state machine for details
                Map<String, Object> describeParams = new HashMap<>();
                describeParams.put("region", region);
                describeParams.put("stateMachineArn", sm.getStateMachineArn());
    
                Map<String, Object> describeResultMap = _retry(() ->
                        ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeStateMachine(describeParams)
                );
    
                // Without a describe response the state machine is skipped entirely. By contrast,
                // tag failures only empty the tags.
                if (describeResultMap == null) {
                    continue;
                }
    
                // Type, role, status and definition come from the describe result, while name and
                // creation date come from the list item.
                DescribeStateMachineResult smDetails = (DescribeStateMachineResult) describeResultMap.get("StateMachine");
    
                CloudResource cr = new CloudResource();
                cr.setCds(awsClient.getAwsDataSource());
                cr.setResourceType(CloudResource.ResourceType.STATE_MACHINE);
                cr.setResourceId(sm.getStateMachineArn());
                cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "STEPFUNCTIONS");
                cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                cr.setProp(CloudResource.ResPropName.RESNAME.label, sm.getName());
                cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "StateMachineArn");
                cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                cr.setProp("Type", smDetails.getType());
                cr.setProp("RoleArn", smDetails.getRoleArn());
                cr.setProp("Status", smDetails.getStatus());
                cr.setProp("Definition", smDetails.getDefinition());
                // Logging and tracing keys are added only when the service returns those
                // configurations.
                if(smDetails.getLoggingConfiguration() != null) {
                    LoggingConfiguration logConfig = smDetails.getLoggingConfiguration();
                    Map<String, Object> logConfigMap = new HashMap<>();
                    logConfigMap.put("level", logConfig.getLevel());
                    logConfigMap.put("includeExecutionData", logConfig.getIncludeExecutionData());
                    cr.setProp("LoggingConfiguration", logConfigMap);
                }
                if( smDetails.getTracingConfiguration() != null) {
                    TracingConfiguration traceConfig = smDetails.getTracingConfiguration();
                    Map<String, Object> traceConfigMap = new HashMap<>();
                    traceConfigMap.put("enabled", traceConfig.getEnabled());
                    cr.setProp("TracingConfiguration", traceConfigMap);
                }

                // Fetch tags
                try {
                    Map<String, Object> tagParams = new HashMap<>();
                    tagParams.put("region", region);
                    // The Step Functions tag call takes "resourceArn", not the "ResourceArn" key
                    // used for Glue.
                    tagParams.put("resourceArn", sm.getStateMachineArn());
    
                    Map<String, Object> tagResult = _retry(() ->
                            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listTagsForStateMachine(tagParams)
                    );
    
                    // Duplicate tag keys collapse into one entry, and the last value wins.
                    List<com.amazonaws.services.stepfunctions.model.Tag> tags = (List) tagResult.get("Tags");
                    Map<String, String> tagMap = new HashMap<>();
                    if (tags != null) {
                        tags.forEach(tag -> tagMap.put(tag.getKey(), tag.getValue()));
                    }
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
                } catch (Exception e) {
                    logger.warn("Failed to fetch tags for State Machine {}: {}", sm.getName(), e.getMessage());
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
                }
    
                // The creation date is taken from the list item, so it does not depend on the
                // describe call.
                if (sm.getCreationDate() != null) { cr.setProp("CreatedAt", sm.getCreationDate().getTime() / 1000); }
                
                // The console link embeds the full state machine ARN rather than the name.
                String link = String.format("https://%s.console.aws.amazon.com/states/home?region=%s#/statemachines/view/%s", region, region, sm.getStateMachineArn());
                cr.setProp("CloudConsoleLink", link);
    
                logger.info("Discovered Step Functions State Machine: {}", sm.getName());
                results.add(cr);
            }
    
        } while (nextToken != null);
    
        logger.info("Completed Step Functions State Machine discovery for region: {}. Total: {}", region, results.size());
        return results;
    }
    
    /**
     * Same per-region probe and wrapping rules as glueJobDiscoveryCalls, applied to Step
     * Functions.
     */
    public List<DiscoveryCall> stateMachineDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionStateMachines(region);
            } catch (Exception e) {
                throw new RuntimeException("Error discovering State Machines for region: " + dcall.getParam("region"), e);
            }
        };
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        for (String region : allRegions) {
            // Quick check if Step Functions service is available in this region
            try {
                // A throw here removes the region from state machine discovery for this run.
                awsClient.getStepFunctions(region).listStateMachines(new ListStateMachinesRequest().withMaxResults(1));
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } catch (Exception e) {
                logger.warn("Skipping region {} for State Machine discovery: {}", region, e.getMessage());
            }
        }
        return calls;
    }
    
    // ==========================
    // KINESIS STREAMS DISCOVERY
    // ==========================
    
    public List<CloudResource> discoverRegionKinesisStreams(String region) throws Exception {
        // Same paging and abort rules as the other types. The list call returns only stream names,
        // so each stream is described once to get its ARN and settings.
        List<CloudResource> results = new ArrayList<>();
        String nextToken = null;
    
        logger.info("Starting paginated Kinesis Stream discovery for region: {}", region);
    
        Map<String, Object> listParams = new HashMap<>();
        listParams.put("region", region);
        listParams.put("MaxResults", 100);
    
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
    
        do {
            if (nextToken != null) {
                listParams.put("NextToken", nextToken);
            }
    
            // List Kinesis streams
            Map<String, Object> listResult = _retry(() ->
                    ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listKinesisStreams(listParams)
            );
    
            if (listResult == null) {
                logger.warn("No response from listKinesisStreams for region: {}", region);
                return null;
            }
    
            List<String> streamNames = (List) listResult.get("StreamNames");
            nextToken = (String) listResult.get("NextToken");
    
            for (String streamName : streamNames) {
                if (streamName == null) {
                    continue;
                }
    
                // Describe stream summary
                Map<String, Object> describeParams = new HashMap<>();
                describeParams.put("region", region);
                describeParams.put("streamName", streamName);
    
                Map<String, Object> describeResultMap = _retry(() ->
                        ((AwsCostSavingCloudClientImpl) costSavingCloudClient).describeKinesisStreamSummary(describeParams)
                );
    
                // Streams without a summary response are skipped, not reported half-filled.
                if (describeResultMap == null) {
                    continue;
                }
    
                StreamDescriptionSummary summary = (StreamDescriptionSummary) describeResultMap.get("StreamDescriptionSummary");
    
                CloudResource cr = new CloudResource();
                cr.setCds(awsClient.getAwsDataSource());
                cr.setResourceType(CloudResource.ResourceType.KINESIS);
                // The ARN comes from the summary, while the name comes from the list; RESOURCEKEY
                // below marks StreamARN as the id.
                cr.setResourceId(summary.getStreamARN());
                cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "KINESIS");
                cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
                cr.setProp(CloudResource.ResPropName.RESNAME.label, streamName);
                cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "StreamARN");
                cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
                cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());
                cr.setProp("Status", summary.getStreamStatus());
                cr.setProp("RetentionPeriodHours", summary.getRetentionPeriodHours());
                cr.setProp("OpenShardCount", summary.getOpenShardCount());
                cr.setProp("ConsumerCount", summary.getConsumerCount());
                cr.setProp("EncryptionType", summary.getEncryptionType());
                if(summary.getEnhancedMonitoring() != null) {
                    List<Map<String, Object>> metricsList = new ArrayList<>();
                    // Each EnhancedMetrics entry is reduced to its shard-level metric list, one
                    // map per entry and in the same order.
                    for (EnhancedMetrics metric : summary.getEnhancedMonitoring()) {
                        Map<String, Object> metricMap = new HashMap<>();
                        metricMap.put("shardLevelMetrics", metric.getShardLevelMetrics());
                        metricsList.add(metricMap);
                    }
                    cr.setProp("EnhancedMonitoring", metricsList);
                }

                // Fetch tags
                try {
                    Map<String, Object> tagParams = new HashMap<>();
                    tagParams.put("region", region);
                    // Kinesis tags are looked up by stream name, unlike the ARN used for the other
                    // two types.
                    tagParams.put("streamName", streamName);
    
                    Map<String, Object> tagResult = _retry(() ->
                            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listTagsForKinesisStream(tagParams)
                    );
    
                    List<com.amazonaws.services.kinesis.model.Tag> tags = (List) tagResult.get("Tags");
                    Map<String, String> tagMap = new HashMap<>();
                    if (tags != null) {
                        tags.forEach(tag -> tagMap.put(tag.getKey(), tag.getValue()));
                    }
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
                } catch (Exception e) {
                    logger.warn("Failed to fetch tags for Kinesis Stream {}: {}", streamName, e.getMessage());
                    cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<>());
                }
    
                // Converted to whole epoch seconds in the same way as the Glue and state machine
                // timestamps.
                if (summary.getStreamCreationTimestamp() != null) { cr.setProp("CreatedAt", summary.getStreamCreationTimestamp().getTime() / 1000); }
                
                String link = String.format("https://%s.console.aws.amazon.com/kinesis/home?region=%s#/streams/details/%s/details", region, region, streamName);
                cr.setProp("CloudConsoleLink", link);
    
                logger.info("Discovered Kinesis Stream: {}", streamName);
                results.add(cr);
            }
    
        } while (nextToken != null);
    
        logger.info("Completed Kinesis Stream discovery for region: {}. Total: {}", region, results.size());
        return results;
    }
    
    /**
     * Same per-region probe and wrapping rules as the other call builders, applied to Kinesis.
     */
    public List<DiscoveryCall> kinesisStreamDiscoveryCalls() throws Exception {
        Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
            try {
                String region = (String) dcall.getParam("region");
                return discoverRegionKinesisStreams(region);
            } catch (Exception e) {
                throw new RuntimeException("Error discovering Kinesis Streams for region: " + dcall.getParam("region"), e);
            }
        };
        List<DiscoveryCall> calls = new ArrayList<>();
        List<String> allRegions = listRegions();
        AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
        
        for (String region : allRegions) {
            // Quick check if Kinesis service is available in this region
            try {
                // The probe uses withLimit because ListStreamsRequest has no MaxResults setter.
                awsClient.getKinesis(region).listStreams(new ListStreamsRequest().withLimit(1));
                DiscoveryCall dc = new DiscoveryCall();
                Map<String, Object> param = new HashMap<>();
                param.put("region", region);
                dc.setFunc(func);
                dc.setParams(param);
                calls.add(dc);
            } catch (Exception e) {
                logger.warn("Skipping region {} for Kinesis Stream discovery: {}", region, e.getMessage());
            }
        }
        return calls;
    }
	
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

                        // Restricting the health query to this instance means an entry in any
                        // state other than unused shows it is in use in the group.
                        DescribeTargetHealthRequest healthRequest = DescribeTargetHealthRequest.builder()
                                .targetGroupArn(targetGroupArn)
                                .targets(TargetDescription.builder().id(instanceId).build())
                                .build();

                        try {
                            DescribeTargetHealthResponse healthResponse = elbv2Client.describeTargetHealth(healthRequest);
                            
                            if (healthResponse.hasTargetHealthDescriptions() && healthResponse.targetHealthDescriptions().stream()
                                    .anyMatch(d -> d.targetHealth() == null || d.targetHealth().state() != TargetHealthStateEnum.UNUSED)) {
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
     * Returns "recommended_pricePerHour" (the price key of every cloud) as the average of up to 5
     * Spot price records from the last 3 days, plus the SKU under "SpotSku". A price of 0.0 means
     * no price was found.
     */
    public Map<String, Object> getSpotPricePerHour(String instanceType, String region, String operatingSystem, String serviceCode ) {
        Map<String, Object> result = new HashMap<>();
        if (instanceType == null || region == null || operatingSystem == null) {
            logger.warn("Cannot get Spot price. Input parameters are null.");
            result.put("SpotSku", null);
            result.put("recommended_pricePerHour", 0.0);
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
        PricingClient pricingClient = null;
        try {
            // The Price List API is served from only a few regions, us-east-1 among them, so this
            // client does not follow the region being priced. It signs with the data source's keys.
            pricingClient = PricingClient.builder().region(software.amazon.awssdk.regions.Region.US_EAST_1)
                    .credentialsProvider(awsCloudClient.getAwsCredentialsProvider()).build();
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
        } finally {
            if (pricingClient != null) {
                pricingClient.close();
            }
        }
        
        result.put("SpotSku", sku);
        result.put("recommended_pricePerHour", avgPrice);

        return result;
    }

}
