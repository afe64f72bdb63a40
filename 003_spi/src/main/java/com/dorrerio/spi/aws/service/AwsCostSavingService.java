package com.dorrerio.spi.aws.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.client.impl.AwsCloudClientImpl;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.PricingService;
import com.dorrerio.spi.service.VMEvaluationService;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AWS cost-saving service: holds the AWS clients and pricing service, handles
 * authentication, and offers discovery entry points that run discovery calls
 * and collect the resulting cloud resources.
 */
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

}
