/*
 * Wraps a set of AWS SDK calls behind one map-in, map-out interface for cost-saving analysis. Most
 * methods follow the same steps: read a region, a continuation token and sometimes a page size
 * from the params map; get a region-bound service client from the shared AwsCloudClient; send one
 * request; and return the result list with the service's own continuation value stored under the
 * key NextToken. Callers page through a listing by passing each returned NextToken back in until
 * it comes back null; describeInstanceTypes is the one method that loops internally. Pricing
 * lookups and committed-use plans and reports go to helper clients created in the constructor,
 * which also authenticates before any call is made. CloudWatch calls use the v2 asynchronous
 * client and block on the result, while every other service uses a v1 synchronous client.
 */
package com.dorrerio.spi.aws.client.impl;

import com.amazonaws.services.apigateway.AmazonApiGateway;
import com.amazonaws.services.apigateway.model.GetRestApisRequest;
import com.amazonaws.services.apigateway.model.GetRestApisResult;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.model.GetNamedQueryRequest;
import com.amazonaws.services.athena.model.GetNamedQueryResult;
import com.amazonaws.services.athena.model.ListNamedQueriesRequest;
import com.amazonaws.services.athena.model.ListNamedQueriesResult;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksResult;
import com.amazonaws.services.cloudfront.AmazonCloudFront;
import com.amazonaws.services.cloudfront.model.ListDistributionsRequest;
import com.amazonaws.services.cloudfront.model.ListDistributionsResult;
import com.amazonaws.services.codebuild.AWSCodeBuild;
import com.amazonaws.services.codebuild.model.ListProjectsRequest;
import com.amazonaws.services.codebuild.model.ListProjectsResult;
import com.amazonaws.services.codepipeline.AWSCodePipeline;
import com.amazonaws.services.codepipeline.model.GetPipelineRequest;
import com.amazonaws.services.codepipeline.model.GetPipelineResult;
import com.amazonaws.services.codepipeline.model.ListPipelinesRequest;
import com.amazonaws.services.codepipeline.model.ListPipelinesResult;
import com.amazonaws.services.codepipeline.model.ListTagsForResourceRequest;
import com.amazonaws.services.codepipeline.model.ListTagsForResourceResult;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ListBackupsRequest;
import com.amazonaws.services.dynamodbv2.model.ListBackupsResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeAddressesRequest;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeNatGatewaysRequest;
import com.amazonaws.services.ec2.model.DescribeNatGatewaysResult;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DescribeVpcsRequest;
import com.amazonaws.services.ec2.model.DescribeVpcsResult;
import com.amazonaws.services.ec2.model.InstanceTypeInfo;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.model.DescribeRepositoriesRequest;
import com.amazonaws.services.ecr.model.DescribeRepositoriesResult;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.model.DescribeTasksRequest;
import com.amazonaws.services.ecs.model.DescribeTasksResult;
import com.amazonaws.services.ecs.model.ListClustersRequest;
import com.amazonaws.services.ecs.model.ListClustersResult;
import com.amazonaws.services.ecs.model.ListTasksRequest;
import com.amazonaws.services.ecs.model.ListTasksResult;
import com.amazonaws.services.ecs.model.TaskField;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.DescribeClusterRequest;
import com.amazonaws.services.eks.model.DescribeClusterResult;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.model.DescribeCacheClustersRequest;
import com.amazonaws.services.elasticache.model.DescribeCacheClustersResult;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsResult;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.glue.AWSGlue;
import com.amazonaws.services.glue.model.GetJobsRequest;
import com.amazonaws.services.glue.model.GetJobsResult;
import com.amazonaws.services.glue.model.GetTagsRequest;
import com.amazonaws.services.glue.model.GetTagsResult;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.ListRolesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.DescribeStreamSummaryRequest;
import com.amazonaws.services.kinesis.model.DescribeStreamSummaryResult;
import com.amazonaws.services.kinesis.model.ListStreamsRequest;
import com.amazonaws.services.kinesis.model.ListStreamsResult;
import com.amazonaws.services.kinesis.model.ListTagsForStreamRequest;
import com.amazonaws.services.kinesis.model.ListTagsForStreamResult;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.ListFunctionsRequest;
import com.amazonaws.services.lambda.model.ListFunctionsResult;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;
import com.amazonaws.services.redshift.AmazonRedshift;
import com.amazonaws.services.redshift.model.DescribeClustersRequest;
import com.amazonaws.services.redshift.model.DescribeClustersResult;
import com.amazonaws.services.route53.AmazonRoute53;
import com.amazonaws.services.route53.model.ListHostedZonesRequest;
import com.amazonaws.services.route53.model.ListHostedZonesResult;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketTaggingConfiguration;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusRequest;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusResult;
import com.amazonaws.services.s3.model.GetPublicAccessBlockRequest;
import com.amazonaws.services.s3.model.GetPublicAccessBlockResult;
import com.amazonaws.services.s3.model.TagSet;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.GetTopicAttributesRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.stepfunctions.AWSStepFunctions;
import com.amazonaws.services.stepfunctions.model.DescribeStateMachineRequest;
import com.amazonaws.services.stepfunctions.model.DescribeStateMachineResult;
import com.amazonaws.services.stepfunctions.model.ListStateMachinesRequest;
import com.amazonaws.services.stepfunctions.model.ListStateMachinesResult;
import com.amazonaws.services.workspaces.AmazonWorkspaces;
import com.amazonaws.services.workspaces.model.DescribeTagsRequest;
import com.amazonaws.services.workspaces.model.DescribeTagsResult;
import com.amazonaws.services.workspaces.model.DescribeWorkspacesRequest;
import com.amazonaws.services.workspaces.model.DescribeWorkspacesResult;
import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.DiskResources;
import com.dorrerio.ccm.model.InstanceType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmsRequest;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmsResponse;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;

public class AwsCostSavingCloudClientImpl implements CostSavingCloudClient
{
  /**
   * Source of every region-bound service client used below. Only the first constructor sets it,
   * and each resource method asks it for a fresh client on every call instead of keeping one here.
   */
  private AwsCloudClient awsCloudClient;
  /**
   * Both constructors set this, so fetchPricingData and fetchPricingBySku work no matter how the
   * instance was built.
   */
  private AwsPricingClient awspc;
  /**
   * Built from the same cloud client as awsCloudClient; fetchReports forwards its arguments here
   * unchanged.
   */
  private AwsCommittedUseReportCloudClientImpl commitedUseReportClient;
  /**
   * Built from the same cloud client; fetchPlans forwards the region here.
   */
  private AwsCommitedUsePlanCloudClientImpl commitedUsePlanClient;


  /**
   * The argument is cast to AwsCloudClient, so passing any other CloudClient implementation throws
   * ClassCastException before any field except this one is set. The helpers receive the uncast
   * argument.
   */
  public AwsCostSavingCloudClientImpl(CloudClient awsCloudClient)
  {
    this.awsCloudClient = (AwsCloudClient) awsCloudClient;
    awspc = new AwsPricingClient();
    this.commitedUseReportClient = new AwsCommittedUseReportCloudClientImpl(awsCloudClient);
    this.commitedUsePlanClient = new AwsCommitedUsePlanCloudClientImpl(awsCloudClient);
    // Runs last because getAuthentication reads awsCloudClient, which must already be assigned.
    // The check uses the client's own AWS data source with a NOOP operation, and the returned
    // response is not kept, so only an exception thrown by authentication stops construction.
    getAuthentication(this.awsCloudClient.getAwsDataSource(), OperationType.NOOP);
  }

  /**
   * Sets only the pricing client. awsCloudClient and both committed-use helpers stay null, so only
   * the two pricing methods and getDataSourceType can run on an instance built this way; methods
   * that use the other fields throw NullPointerException.
   */
  public AwsCostSavingCloudClientImpl(AwsPricingClient awspc)
  {
    this.awspc = awspc;
  }

  public DataSourceType getDataSourceType()
  {
    return DataSourceType.AWS;
  }

  @Override
  public CloudClient getCloudClient()
  {
    return (CloudClient) awsCloudClient;
  }

  @Override
  public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType)
  {
    // Passes the caller's data source straight through, so it may differ from the one the
    // constructor authenticated against.
    return awsCloudClient.authentication(dataSource, operationType);
  }

  /**
   * Reads region and NextToken with String casts, so a value of another type throws
   * ClassCastException. MaxResults is not read, which means the page size is the service default.
   * The VPC list is returned under the lowercase key vpclist, unlike the capitalised keys used
   * elsewhere.
   */
  @Override
  public Map<String, Object> describeVpcs(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonEC2 ec2Client = awsCloudClient.getEC2(region);

    DescribeVpcsRequest request = new DescribeVpcsRequest();

    // A null token leaves the request unpaged, so the first call with no NextToken starts at the
    // beginning of the listing.
    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    DescribeVpcsResult result = ec2Client.describeVpcs(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("vpclist", result.getVpcs());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * Unlike the cast-based methods, NextToken and region are read through toString(), so any object
   * type is accepted. A missing region key throws NullPointerException when the client is looked
   * up. MaxResults must be an Integer, because it is cast.
   */
  @Override
  public Map<String, Object> describeInstances(Map<String, Object> params)
  {

    DescribeInstancesRequest request = new DescribeInstancesRequest();

    Map<String, Object> resultMap = new HashMap<>();

    if (params.containsKey("MaxResults"))
    {
      request.setMaxResults((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.setNextToken(params.get("NextToken").toString());
    }

    // Returns whole reservations, each of which may hold several instances; the caller flattens
    // them if it needs per-instance rows.
    DescribeInstancesResult result = awsCloudClient.getEC2(params.get("region").toString()).describeInstances(request);

    resultMap.put("Reservations", result.getReservations());
    resultMap.put("NextToken", result.getNextToken());

    return resultMap;
  }

  /**
   * Maps the generic parameter names onto RDS terms: MaxResults becomes MaxRecords and NextToken
   * becomes Marker. The reply's Marker is stored back under NextToken, so the caller's paging loop
   * is the same one used for EC2.
   */
  @Override
  public Map<String, Object> describeRdsInstances(Map<String, Object> params)
  {

    Map<String, Object> resultMap = new HashMap<>();

    DescribeDBInstancesRequest request = new DescribeDBInstancesRequest();

    if (params.containsKey("MaxResults"))
    {
      // The with-style setter changes this same request object, so ignoring its return value is
      // enough.
      request.withMaxRecords((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.setMarker(params.get("NextToken").toString());
    }

    String region = params.get("region").toString();
    AmazonRDS rdsClient = awsCloudClient.getRDS(region);

    DescribeDBInstancesResult result = rdsClient.describeDBInstances(request);

    resultMap.put("DBInstances", result.getDBInstances());
    resultMap.put("NextToken", result.getMarker());

    return resultMap;
  }

  /**
   * Uses the same Marker-for-NextToken translation as describeRdsInstances, applied to DB
   * snapshots of the region given in params.
   */
  @Override
  public Map<String, Object> describeRdsSnapshots(Map<String, Object> params)
  {

    Map<String, Object> resultMap = new HashMap<>();

    DescribeDBSnapshotsRequest request = new DescribeDBSnapshotsRequest();

    if (params.containsKey("MaxResults"))
    {
      request.withMaxRecords((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.setMarker(params.get("NextToken").toString());
    }

    String region = params.get("region").toString();
    AmazonRDS rdsClient = awsCloudClient.getRDS(region);

    DescribeDBSnapshotsResult result = rdsClient.describeDBSnapshots(request);
    resultMap.put("DBSnapshots", result.getDBSnapshots());
    resultMap.put("NextToken", result.getMarker());

    return resultMap;
  }

  @Override
  public Map<String, Object> describeVolumes(Map<String, Object> params)
  {

    DescribeVolumesRequest request = new DescribeVolumesRequest();

    if (params.containsKey("MaxResults"))
    {
      request.setMaxResults((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.setNextToken(params.get("NextToken").toString());
    }

    DescribeVolumesResult result = awsCloudClient.getEC2(params.get("region").toString()).describeVolumes(request);

    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("Volumes", result.getVolumes());
    resultMap.put("NextToken", result.getNextToken());

    return resultMap;
  }
  
  @Override
  public Map<String, Object> describeSnapshots(Map<String, Object> params)
  {

    Map<String, Object> resultMap = new HashMap<>();

    DescribeSnapshotsRequest request = new DescribeSnapshotsRequest();

    // Restricts the listing to snapshots owned by the calling account; without it EC2 also returns
    // public snapshots and snapshots shared by other accounts, and the listing becomes much
    // larger.
    request.withOwnerIds("self");
    // One page of at most 1000 is fetched per call. NextToken from params continues a listing and
    // the next page's NextToken is put in the result; MaxResults from params is not read.
    request.setMaxResults(1000);
    if (params.containsKey("NextToken"))
    {
      request.setNextToken(params.get("NextToken").toString());
    }
    DescribeSnapshotsResult result = awsCloudClient.getEC2(params.get("region").toString()).describeSnapshots(request);

    resultMap.put("Snapshots", result.getSnapshots());
    resultMap.put("NextToken", result.getNextToken());

    return resultMap;
  }

  /**
   * Fetches the EC2 instance types of one region as InstanceType objects. Each object carries
   * service EC2, the region, the type name, and every field of the SDK's InstanceTypeInfo
   * converted by Jackson into an attribute map. With an instanceType param (one name as a String,
   * or a List of names) a single filtered request is made. Without it, the whole catalogue is read
   * in pages of 100 until NextToken comes back null. Entries that fail conversion are written to
   * stderr and skipped, so the list can be shorter than the service reply.
   */
  @Override
  public List<InstanceType> describeInstanceTypes(Map<String, Object> params)
  {
    List<InstanceType> allInstances = new ArrayList<>();
    String region = params.get("region").toString();

    // 1. Check for Filters and extract the type name
    Object instanceTypeObj = params.get("instanceType");
    // The call counts as filtered whenever the key has a non-null value. A value that is neither a
    // String nor a List still takes the single-request path but adds no type names, so only one
    // unfiltered page is returned.
    boolean isFiltered = (instanceTypeObj != null);

    String nextToken = null;
    // One mapper is created per call and reused for every entry on every page.
    ObjectMapper objectMapper = new ObjectMapper();

    do
    {
      DescribeInstanceTypesRequest request = new DescribeInstanceTypesRequest();

      if (isFiltered)
      {
        // 2. Setup filter only if required
        if (instanceTypeObj instanceof String)
        {
          request.withInstanceTypes(instanceTypeObj.toString());
        } else if (instanceTypeObj instanceof List)
        {
          // The cast is unchecked: the list's elements are not checked to be Strings until the SDK
          // serialises them.
          request.withInstanceTypes((List<String>) instanceTypeObj);
        }
      } else
      {
        // 3. Setup Pagination for the whole account
        request.withMaxResults(100).withNextToken(nextToken);
      }

      DescribeInstanceTypesResult result = awsCloudClient.getEC2(region).describeInstanceTypes(request);

      for (InstanceTypeInfo info : result.getInstanceTypes())
      {
        try
        {
          // convertValue turns the bean's getters into map keys, and nested SDK objects such as
          // processor or memory info become nested maps and lists. This is why the catch is per
          // entry.
          Map<String, Object> allAttributes = objectMapper.convertValue(info, Map.class);

          InstanceType type = new InstanceType();
          type.setService("EC2");
          type.setRegion(region);
          type.setInstanceTypeName(info.getInstanceType());
          type.setAttributes(allAttributes);

          allInstances.add(type);

        } catch (Exception e)
        {
          // Catching per entry keeps one entry that fails conversion from dropping the rest of the
          // region's results; the failure is only printed.
          System.err.println("Failed to map InstanceTypeInfo for " + info.getInstanceType() + " :" + e.getMessage());
        }
      }

      // 4. A filtered request is answered in a single call, no pagination
      if (isFiltered)
      {
        // Breaking before the token is read means a filtered call never loops, even if the reply
        // carries a token.
        break;
      }

      nextToken = result.getNextToken();
    } while (nextToken != null);

    return allInstances;
  }

  /**
   * Applies the RDS-style translation to ElastiCache: MaxResults becomes MaxRecords, NextToken
   * becomes Marker, and the reply's Marker comes back as NextToken.
   */
  public Map<String, Object> describeCacheClusters(Map<String, Object> params)
  {

    Map<String, Object> resultMap = new HashMap<>();

    DescribeCacheClustersRequest request = new DescribeCacheClustersRequest();

    if (params.containsKey("MaxResults"))
    {
      request.withMaxRecords((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.withMarker(params.get("NextToken").toString());
    }

    String region = params.get("region").toString();
    AmazonElastiCache elastiCacheClient = awsCloudClient.getElastiCache(region);

    DescribeCacheClustersResult result = elastiCacheClient.describeCacheClusters(request);

    resultMap.put("CacheClusters", result.getCacheClusters());
    resultMap.put("NextToken", result.getMarker());

    return resultMap;
  }

  /**
   * Lambda names its fields differently from the others: the page size is MaxItems and the
   * outgoing token is Marker, but the reply's token is NextMarker. Each is mapped onto the generic
   * MaxResults and NextToken keys.
   */
  public Map<String, Object> describeLambdaFunctions(Map<String, Object> params)
  {

    Map<String, Object> resultMap = new HashMap<>();

    ListFunctionsRequest request = new ListFunctionsRequest();

    if (params.containsKey("MaxResults"))
    {
      request.setMaxItems((Integer) params.get("MaxResults"));
    }

    if (params.containsKey("NextToken"))
    {
      request.setMarker(params.get("NextToken").toString());
    }

    String region = params.get("region").toString();
    AWSLambda lambdaClient = awsCloudClient.getLambda(region);

    ListFunctionsResult result = lambdaClient.listFunctions(request);

    resultMap.put("Functions", result.getFunctions());
    resultMap.put("NextToken", result.getNextMarker());

    return resultMap;
  }

  /**
   * Both paging values are optional. A missing or null value is skipped, so the default page size
   * and the first page apply. A present value must already be an Integer or a String, because of
   * the casts.
   */
  public Map<String, Object> describeNatGateways(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    Integer maxResults = (Integer) params.get("MaxResults");

    AmazonEC2 ec2Client = awsCloudClient.getEC2(region);

    DescribeNatGatewaysRequest request = new DescribeNatGatewaysRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    DescribeNatGatewaysResult result = ec2Client.describeNatGateways(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("NatGateways", result.getNatGateways());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * Accepts only a token; MaxResults is not read, so subnet pages use the service default size.
   */
  public Map<String, Object> describeSubnets(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonEC2 ec2Client = awsCloudClient.getEC2(region);

    DescribeSubnetsRequest request = new DescribeSubnetsRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    DescribeSubnetsResult result = ec2Client.describeSubnets(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Subnets", result.getSubnets());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;

  }

  /**
   * The Redshift Marker is exposed to callers as NextToken in both directions. A null MaxResults
   * leaves the service default page size.
   */
  public Map<String, Object> describeRedshiftClusters(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String marker = (String) params.get("NextToken");
    Integer maxRecords = (Integer) params.get("MaxResults");

    AmazonRedshift redshiftClient = awsCloudClient.getRedshift(region);

    DescribeClustersRequest request = new DescribeClustersRequest();

    if (marker != null)
    {
      request.setMarker(marker);
    }

    if (maxRecords != null)
    {
      request.setMaxRecords(maxRecords);
    }

    DescribeClustersResult result = redshiftClient.describeClusters(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Clusters", result.getClusters());
    responseMap.put("NextToken", result.getMarker());

    return responseMap;
  }

  /**
   * CloudFront wraps results in a DistributionList, so both the items and the next marker are read
   * from it.
   */
  public Map<String, Object> listCloudFrontDistributions(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String marker = (String) params.get("NextToken");
    Integer maxItems = (Integer) params.get("MaxResults");

    AmazonCloudFront cfClient = awsCloudClient.getCloudFront(region);

    ListDistributionsRequest request = new ListDistributionsRequest();

    if (marker != null)
    {
      request.setMarker(marker);
    }

    if (maxItems != null)
    {
      // The CloudFront request takes the page size as a String, so the Integer param is converted.
      // For example, 50 becomes "50". The value is read again from params rather than from
      // maxItems, but it is the same object.
      String maxItemsS = String.valueOf(params.get("MaxResults"));
      request.setMaxItems(maxItemsS);
    }

    ListDistributionsResult result = cfClient.listDistributions(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Distributions", result.getDistributionList().getItems());
    responseMap.put("NextToken", result.getDistributionList().getNextMarker());

    return responseMap;
  }

  /**
   * IAM is a global service; the region is only forwarded to getIAM to obtain a client. MaxResults
   * maps to MaxItems and NextToken to Marker.
   */
  public Map<String, Object> listIamUsers(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String marker = (String) params.get("NextToken");
    Integer maxItems = (Integer) params.get("MaxResults");

    AmazonIdentityManagement iamClient = awsCloudClient.getIAM(region);

    ListUsersRequest request = new ListUsersRequest();

    if (marker != null)
    {
      request.setMarker(marker);
    }

    if (maxItems != null)
    {
      request.setMaxItems(maxItems);
    }

    ListUsersResult result = iamClient.listUsers(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Users", result.getUsers());
    // IAM returns a Marker only when the listing is truncated, so a null NextToken here marks the
    // last page.
    responseMap.put("NextToken", result.getMarker());

    return responseMap;
  }

  /**
   * Pages through roles the same way listIamUsers pages through users, with the Marker returned as
   * NextToken.
   */
  public Map<String, Object> listIamRoles(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String marker = (String) params.get("NextToken");
    Integer maxItems = (Integer) params.get("MaxResults");

    AmazonIdentityManagement iamClient = awsCloudClient.getIAM(region);

    ListRolesRequest request = new ListRolesRequest();

    if (marker != null)
    {
      request.setMarker(marker);
    }

    if (maxItems != null)
    {
      request.setMaxItems(maxItems);
    }

    ListRolesResult result = iamClient.listRoles(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Roles", result.getRoles());
    responseMap.put("NextToken", result.getMarker());

    return responseMap;
  }

  /**
   * DynamoDB pages table names by name rather than by an opaque token. For example, if a page ends
   * at "orders", the caller passes "orders" back as NextToken, it becomes ExclusiveStartTableName,
   * and the next page starts after that table.
   */
  public Map<String, Object> listDynamoDBTables(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String exclusiveStartTableName = (String) params.get("NextToken");
    Integer limit = (Integer) params.get("MaxResults");

    AmazonDynamoDB dbClient = awsCloudClient.getDynamoDB(region);

    ListTablesRequest request = new ListTablesRequest();

    if (exclusiveStartTableName != null)
    {
      request.setExclusiveStartTableName(exclusiveStartTableName);
    }

    if (limit != null)
    {
      request.setLimit(limit);
    }

    ListTablesResult result = dbClient.listTables(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("TableNames", result.getTableNames());
    // LastEvaluatedTableName is absent on the final page, so NextToken becomes null there and the
    // caller's loop stops.
    responseMap.put("NextToken", result.getLastEvaluatedTableName());

    return responseMap;
  }

  /**
   * Reads one table's full description by the TableName key; there is no paging, and only the
   * table description is copied into the map.
   */
  public Map<String, Object> describeDynamoDBTable(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String tableName = (String) params.get("TableName");

    AmazonDynamoDB dbClient = awsCloudClient.getDynamoDB(region);

    DescribeTableRequest request = new DescribeTableRequest().withTableName(tableName);

    DescribeTableResult result = dbClient.describeTable(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Table", result.getTable());

    return responseMap;
  }

  /**
   * Backups are paged by ARN: the last backup ARN of one page becomes ExclusiveStartBackupArn for
   * the next, in the same way listDynamoDBTables uses table names.
   */
  public Map<String, Object> listDynamoDBBackups(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String exclusiveStartBackupArn = (String) params.get("NextToken");
    Integer limit = (Integer) params.get("MaxResults");

    AmazonDynamoDB dbClient = awsCloudClient.getDynamoDB(region);

    ListBackupsRequest request = new ListBackupsRequest();

    if (exclusiveStartBackupArn != null)
    {
      request.setExclusiveStartBackupArn(exclusiveStartBackupArn);
    }

    if (limit != null)
    {
      request.setLimit(limit);
    }

    ListBackupsResult result = dbClient.listBackups(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("BackupSummaries", result.getBackupSummaries());
    responseMap.put("NextToken", result.getLastEvaluatedBackupArn());

    return responseMap;
  }

  /**
   * Uses the v2 CloudWatch client, whose requests are immutable and built through a builder.
   * MaxResults is not read. join() blocks the calling thread until the reply arrives, and a failed
   * call surfaces as an unchecked CompletionException wrapping the service error.
   */
  public Map<String, Object> listCloudWatchMetrics(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    Map<String, Object> resultMap = new HashMap<>();
    ListMetricsRequest.Builder requestBuilder = ListMetricsRequest.builder();

    String nextToken = (String) params.get("NextToken");
    if (nextToken != null)
    {
      requestBuilder.nextToken(nextToken);
    }

    CloudWatchAsyncClient cwClient = awsCloudClient.getCloudWatch(region);
    ListMetricsResponse result = cwClient.listMetrics(requestBuilder.build()).join();

    resultMap.put("Metrics", result.metrics());
    resultMap.put("NextToken", result.nextToken());

    return resultMap;
  }

  /**
   * Accepts both a token and a page size, and blocks on join like listCloudWatchMetrics. Only the
   * metric-alarm list of the reply is copied into the map.
   */
  public Map<String, Object> describeCloudWatchAlarms(Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();
    String region = (String) params.get("region");
    DescribeAlarmsRequest.Builder requestBuilder = DescribeAlarmsRequest.builder();

    String nextToken = (String) params.get("NextToken");
    Integer maxRecords = (Integer) params.get("MaxResults");

    if (nextToken != null)
    {
      requestBuilder.nextToken(nextToken);
    }

    if (maxRecords != null)
    {
      requestBuilder.maxRecords(maxRecords);
    }

    CloudWatchAsyncClient cwClient = awsCloudClient.getCloudWatch(region);
    DescribeAlarmsResponse result = cwClient.describeAlarms(requestBuilder.build()).join();

    resultMap.put("MetricAlarms", result.metricAlarms());
    resultMap.put("NextToken", result.nextToken());

    return resultMap;
  }

  /**
   * The classic load balancer API calls its page size PageSize and uses a Marker as the token;
   * both are mapped from the generic keys, and NextMarker returns as NextToken.
   */
  public Map<String, Object> describeClassicLoadBalancers(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AmazonElasticLoadBalancing elbClient = awsCloudClient.getElasticLoadBalancing(region);

    DescribeLoadBalancersRequest request = new DescribeLoadBalancersRequest();

    if (nextToken != null)
    {
      request.setMarker(nextToken);
    }

    if (maxResults != null)
    {
      request.setPageSize(maxResults);
    }

    DescribeLoadBalancersResult result = elbClient.describeLoadBalancers(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("LoadBalancerDescriptions", result.getLoadBalancerDescriptions());
    responseMap.put("NextToken", result.getNextMarker());

    return responseMap;
  }

  /**
   * The v2 load balancer types are written with full package names because the classic service's
   * classes with the same simple names are imported.
   */
  public Map<String, Object> describeV2LoadBalancers(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing elbv2Client = awsCloudClient.getElasticLoadBalancingV2(region);

    com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest request = new com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest();

    if (nextToken != null)
    {
      request.setMarker(nextToken);
    }

    if (maxResults != null)
    {
      request.setPageSize(maxResults);
    }

    com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersResult result = elbv2Client.describeLoadBalancers(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("LoadBalancers", result.getLoadBalancers());
    responseMap.put("NextToken", result.getNextMarker());

    return responseMap;
  }

  /**
   * SNS topic listing takes no page size here; only the token is passed in both directions.
   */
  public Map<String, Object> listSnsTopics(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonSNS snsClient = awsCloudClient.getSNS(region);

    ListTopicsRequest request = new ListTopicsRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    ListTopicsResult result = snsClient.listTopics(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Topics", result.getTopics());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * Needs a TopicArn param and returns the topic's attribute map; there is no paging.
   */
  public Map<String, Object> getSnsTopicAttributes(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String topicArn = (String) params.get("TopicArn");

    AmazonSNS snsClient = awsCloudClient.getSNS(region);

    GetTopicAttributesRequest request = new GetTopicAttributesRequest()
            .withTopicArn(topicArn);

    GetTopicAttributesResult result = snsClient.getTopicAttributes(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Attributes", result.getAttributes());

    return responseMap;
  }

  /**
   * Returns queue URLs only. Details come from getSqsQueueAttributes, which takes one URL per
   * call.
   */
  public Map<String, Object> listSqsQueues(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AmazonSQS sqsClient = awsCloudClient.getSQS(region);

    ListQueuesRequest request = new ListQueuesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    ListQueuesResult result = sqsClient.listQueues(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("QueueUrls", result.getQueueUrls());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> getSqsQueueAttributes(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String queueUrl = (String) params.get("QueueUrl");

    AmazonSQS sqsClient = awsCloudClient.getSQS(region);

    // QueueAttributeName.All asks SQS for every attribute of the queue instead of a chosen subset.
    GetQueueAttributesRequest request = new GetQueueAttributesRequest()
            .withQueueUrl(queueUrl)
            .withAttributeNames(QueueAttributeName.All);

    GetQueueAttributesResult result = sqsClient.getQueueAttributes(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Attributes", result.getAttributes());

    return responseMap;
  }

  /**
   * API Gateway calls its token Position and its page size Limit; the reply's Position comes back
   * as NextToken.
   */
  public Map<String, Object> listApiGatewayRestApis(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String position = (String) params.get("NextToken");
    Integer limit = (Integer) params.get("MaxResults");

    AmazonApiGateway apiGatewayClient = awsCloudClient.getApiGateway(region);

    GetRestApisRequest request = new GetRestApisRequest();

    if (position != null)
    {
      request.setPosition(position);
    }

    if (limit != null)
    {
      request.setLimit(limit);
    }

    GetRestApisResult result = apiGatewayClient.getRestApis(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Items", result.getItems());
    responseMap.put("NextToken", result.getPosition());

    return responseMap;
  }

  /**
   * Athena lists only named-query IDs here; each ID has to be passed to getAthenaNamedQueryDetails
   * to get the query itself.
   */
  public Map<String, Object> listAthenaNamedQueries(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AmazonAthena athenaClient = awsCloudClient.getAthena(region);

    ListNamedQueriesRequest request = new ListNamedQueriesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    ListNamedQueriesResult result = athenaClient.listNamedQueries(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("NamedQueryIds", result.getNamedQueryIds());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> getAthenaNamedQueryDetails(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // The ID is read under the key QueryId and sent as the NamedQueryId of the request.
    String queryId = (String) params.get("QueryId");

    AmazonAthena athenaClient = awsCloudClient.getAthena(region);

    GetNamedQueryRequest request = new GetNamedQueryRequest()
            .withNamedQueryId(queryId);

    GetNamedQueryResult result = athenaClient.getNamedQuery(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("NamedQuery", result.getNamedQuery());

    return responseMap;
  }

  /**
   * Elastic Beanstalk environments are paged with NextToken and a MaxRecords size taken from
   * MaxResults.
   */
  public Map<String, Object> describeElasticBeanstalkEnvironments(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxRecords = (Integer) params.get("MaxResults");

    AWSElasticBeanstalk ebClient = awsCloudClient.getElasticBeanstalk(region);

    DescribeEnvironmentsRequest request = new DescribeEnvironmentsRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxRecords != null)
    {
      request.setMaxRecords(maxRecords);
    }

    DescribeEnvironmentsResult result = ebClient.describeEnvironments(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Environments", result.getEnvironments());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * CloudFormation stacks are paged by token only; no page size is set.
   */
  public Map<String, Object> describeCloudFormationStacks(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonCloudFormation cfClient = awsCloudClient.getCloudFormation(region);

    DescribeStacksRequest request = new DescribeStacksRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    DescribeStacksResult result = cfClient.describeStacks(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Stacks", result.getStacks());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * CodeBuild returns project names only; they are stored under ProjectNames, although the SDK
   * getter is getProjects.
   */
  public Map<String, Object> listCodeBuildProjects(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AWSCodeBuild cbClient = awsCloudClient.getCodeBuild(region);

    ListProjectsRequest request = new ListProjectsRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    ListProjectsResult result = cbClient.listProjects(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("ProjectNames", result.getProjects());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * ECR repositories use the common NextToken and MaxResults names directly, so no translation is
   * needed.
   */
  public Map<String, Object> describeEcrRepositories(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AmazonECR ecrClient = awsCloudClient.getECR(region);

    DescribeRepositoriesRequest request = new DescribeRepositoriesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    DescribeRepositoriesResult result = ecrClient.describeRepositories(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Repositories", result.getRepositories());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  /**
   * Returns pipeline summaries. Full definitions come from getCodePipeline and tags from
   * listTagsForCodePipeline, each of which takes one pipeline per call.
   */
  public Map<String, Object> listCodePipelines(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AWSCodePipeline codePipelineClient = awsCloudClient.getCodePipeline(region);

    ListPipelinesRequest request = new ListPipelinesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    ListPipelinesResult result = codePipelineClient.listPipelines(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Pipelines", result.getPipelines());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> getCodePipeline(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // The pipeline name is read under the lowercase key name.
    String name = (String) params.get("name");

    AWSCodePipeline codePipelineClient = awsCloudClient.getCodePipeline(region);

    GetPipelineRequest request = new GetPipelineRequest().withName(name);

    GetPipelineResult result = codePipelineClient.getPipeline(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Pipeline", result.getPipeline());
    responseMap.put("Metadata", result.getMetadata());

    return responseMap;
  }

  public Map<String, Object> listTagsForCodePipeline(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // The ARN key here is lowercase resourceArn, while getGlueJobTags reads ResourceArn; callers
    // must use the exact spelling for each method.
    String resourceArn = (String) params.get("resourceArn");

    AWSCodePipeline codePipelineClient = awsCloudClient.getCodePipeline(region);

    ListTagsForResourceRequest request = new ListTagsForResourceRequest().
            withResourceArn(resourceArn);

    ListTagsForResourceResult result = codePipelineClient.listTagsForResource(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tags", result.getTags());

    return responseMap;
  }

  /**
   * Unlike the other listing methods, the page size is read from the key Limit, not MaxResults.
   */
  public Map<String, Object> describeWorkspaces(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer limit = (Integer) params.get("Limit");

    AmazonWorkspaces workspacesClient = awsCloudClient.getWorkSpaces(region);

    DescribeWorkspacesRequest request = new DescribeWorkspacesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (limit != null)
    {
      request.setLimit(limit);
    }

    DescribeWorkspacesResult result = workspacesClient.describeWorkspaces(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Workspaces", result.getWorkspaces());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> describeWorkspaceTags(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // Tags are looked up by the key ResourceId, which holds a single WorkSpaces resource ID.
    String resourceId = (String) params.get("ResourceId");

    AmazonWorkspaces workspacesClient = awsCloudClient.getWorkSpaces(region);

    DescribeTagsRequest request = new DescribeTagsRequest().
            withResourceId(resourceId);

    DescribeTagsResult result = workspacesClient.describeTags(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("TagList", result.getTagList());

    return responseMap;
  }

  /**
   * Glue jobs are paged with the common NextToken and MaxResults names.
   */
  public Map<String, Object> getGlueJobs(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AWSGlue glueClient = awsCloudClient.getGlue(region);

    GetJobsRequest request = new GetJobsRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    GetJobsResult result = glueClient.getJobs(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Jobs", result.getJobs());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> getGlueJobTags(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String resourceArn = (String) params.get("ResourceArn");

    AWSGlue glueClient = awsCloudClient.getGlue(region);

    GetTagsRequest request = new GetTagsRequest().
            withResourceArn(resourceArn);

    GetTagsResult result = glueClient.getTags(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tags", result.getTags());

    return responseMap;
  }

  /**
   * State machines are paged with the common token and page-size names.
   */
  public Map<String, Object> listStateMachines(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");
    Integer maxResults = (Integer) params.get("MaxResults");

    AWSStepFunctions sfnClient = awsCloudClient.getStepFunctions(region);

    ListStateMachinesRequest request = new ListStateMachinesRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    if (maxResults != null)
    {
      request.setMaxResults(maxResults);
    }

    ListStateMachinesResult result = sfnClient.listStateMachines(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("StateMachines", result.getStateMachines());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> describeStateMachine(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String stateMachineArn = (String) params.get("stateMachineArn");

    AWSStepFunctions sfnClient = awsCloudClient.getStepFunctions(region);

    DescribeStateMachineRequest request = new DescribeStateMachineRequest().
            withStateMachineArn(stateMachineArn);

    DescribeStateMachineResult result = sfnClient.describeStateMachine(request);

    Map<String, Object> responseMap = new HashMap<>();
    // The whole DescribeStateMachineResult is stored, not a part of it, so callers read the
    // definition, role and status from that object.
    responseMap.put("StateMachine", result);

    return responseMap;
  }

  public Map<String, Object> listTagsForStateMachine(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String resourceArn = (String) params.get("resourceArn");

    AWSStepFunctions sfnClient = awsCloudClient.getStepFunctions(region);

    // The Step Functions tag types are written with full package names because the CodePipeline
    // classes with the same simple names are imported.
    com.amazonaws.services.stepfunctions.model.ListTagsForResourceRequest request = new com.amazonaws.services.stepfunctions.model.ListTagsForResourceRequest().
            withResourceArn(resourceArn);

    com.amazonaws.services.stepfunctions.model.ListTagsForResourceResult result = sfnClient.listTagsForResource(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tags", result.getTags());

    return responseMap;
  }

  /**
   * Kinesis stream listing has no opaque token: when HasMoreStreams is true, the last stream name
   * on the page is returned as NextToken and sent back as ExclusiveStartStreamName. For example, a
   * page ["a","b","c"] with more streams yields NextToken "c", and the next call resumes after
   * "c"; when no more streams remain, NextToken is null.
   */
  public Map<String, Object> listKinesisStreams(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String exclusiveStartStreamName = (String) params.get("NextToken");
    Integer limit = (Integer) params.get("MaxResults");

    AmazonKinesis kinesisClient = awsCloudClient.getKinesis(region);

    ListStreamsRequest request = new ListStreamsRequest();

    if (exclusiveStartStreamName != null)
    {
      request.setExclusiveStartStreamName(exclusiveStartStreamName);
    }

    if (limit != null)
    {
      request.setLimit(limit);
    }

    ListStreamsResult result = kinesisClient.listStreams(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("StreamNames", result.getStreamNames());
    responseMap.put("NextToken", result.getHasMoreStreams()
            ? result.getStreamNames().get(result.getStreamNames().size() - 1) : null);

    return responseMap;
  }

  public Map<String, Object> describeKinesisStreamSummary(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // The stream name is read under the lowercase key streamName, the same key
    // listTagsForKinesisStream uses.
    String streamName = (String) params.get("streamName");

    AmazonKinesis kinesisClient = awsCloudClient.getKinesis(region);

    DescribeStreamSummaryRequest request = new DescribeStreamSummaryRequest().
            withStreamName(streamName);

    DescribeStreamSummaryResult result = kinesisClient.describeStreamSummary(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("StreamDescriptionSummary", result.getStreamDescriptionSummary());

    return responseMap;
  }

  public Map<String, Object> listTagsForKinesisStream(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String streamName = (String) params.get("streamName");

    AmazonKinesis kinesisClient = awsCloudClient.getKinesis(region);

    ListTagsForStreamRequest request = new ListTagsForStreamRequest().
            withStreamName(streamName);

    ListTagsForStreamResult result = kinesisClient.listTagsForStream(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tags", result.getTags());

    return responseMap;
  }

  /**
   * Route 53 is global, so the client is obtained without a region and any region param is
   * ignored. MaxResults is cast to String here because the request takes the count as text, so an
   * Integer value throws ClassCastException.
   */
  public Map<String, Object> listRoute53HostedZones(Map<String, Object> params)
  {

    String marker = (String) params.get("NextToken");
    String maxItems = (String) params.get("MaxResults");

    AmazonRoute53 route53Client = awsCloudClient.getRoute53();

    ListHostedZonesRequest request = new ListHostedZonesRequest();

    if (marker != null)
    {
      request.setMarker(marker);
    }

    if (maxItems != null)
    {
      request.setMaxItems(maxItems);
    }

    ListHostedZonesResult result = route53Client.listHostedZones(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("HostedZones", result.getHostedZones());
    responseMap.put("NextToken", result.getNextMarker());

    return responseMap;
  }

  public Map<String, Object> listTagsForRoute53Resource(Map<String, Object> params)
  {

    String resourceId = (String) params.get("resourceId");
    AmazonRoute53 route53Client = awsCloudClient.getRoute53();

    // The resource type is fixed to hostedzone, so resourceId must be a hosted-zone ID; tags for
    // other Route 53 resource types cannot be read through this method.
    com.amazonaws.services.route53.model.ListTagsForResourceRequest request = new com.amazonaws.services.route53.model.ListTagsForResourceRequest().
            withResourceType("hostedzone").
            withResourceId(resourceId);

    com.amazonaws.services.route53.model.ListTagsForResourceResult result = route53Client.listTagsForResource(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tags", result.getResourceTagSet().getTags());

    return responseMap;
  }

  /**
   * ECS cluster listing returns ARNs only, stored under the lowercase key clusterArns.
   */
  public Map<String, Object> listEcsClusters(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonECS ecsClient = awsCloudClient.getECS(region);

    ListClustersRequest request = new ListClustersRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    ListClustersResult result = ecsClient.listClusters(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("clusterArns", result.getClusterArns());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> listEcsTasks(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String cluster = (String) params.get("cluster");
    String nextToken = (String) params.get("NextToken");
    String launchType = (String) params.get("launchType"); 
    
    AmazonECS ecsClient = awsCloudClient.getECS(region);
    
    // cluster and launchType are passed even when absent; a null value leaves that filter unset,
    // and without a cluster ECS lists tasks of the account's default cluster.
    ListTasksRequest request = new ListTasksRequest().
            withCluster(cluster).withLaunchType(launchType);
    
    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }
    
    ListTasksResult result = ecsClient.listTasks(request);
    
    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("taskArns", result.getTaskArns());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> describeEcsTasks(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    String cluster = (String) params.get("cluster");
    // The task list is an unchecked cast from params. ECS accepts at most 100 task IDs or ARNs per
    // DescribeTasks call, so a longer list has to be split before it reaches this method.
    List<String> tasks = (List<String>) params.get("tasks");

    AmazonECS ecsClient = awsCloudClient.getECS(region);

    DescribeTasksRequest request = new DescribeTasksRequest().
            withCluster(cluster).
            withTasks(tasks).
            withInclude(TaskField.TAGS);

    DescribeTasksResult result = ecsClient.describeTasks(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("Tasks", result.getTasks());

    return responseMap;
  }

  /**
   * EKS returns cluster names only; the types are fully qualified because the ECS ListClusters
   * classes are imported under the same simple names.
   */
  public Map<String, Object> listEksClusters(Map<String, Object> params)
  {

    String region = (String) params.get("region");
    String nextToken = (String) params.get("NextToken");

    AmazonEKS eksClient = awsCloudClient.getEKS(region);

    com.amazonaws.services.eks.model.ListClustersRequest request = new com.amazonaws.services.eks.model.ListClustersRequest();

    if (nextToken != null)
    {
      request.setNextToken(nextToken);
    }

    com.amazonaws.services.eks.model.ListClustersResult result = eksClient.listClusters(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("clusters", result.getClusters());
    responseMap.put("NextToken", result.getNextToken());

    return responseMap;
  }

  public Map<String, Object> describeEksCluster(Map<String, Object> params)
  {
    String region = (String) params.get("region");
    // Read under clusterName and sent as the cluster's name; the result is the single cluster
    // under key cluster.
    String clusterName = (String) params.get("clusterName");

    AmazonEKS eksClient = awsCloudClient.getEKS(region);

    DescribeClusterRequest request = new DescribeClusterRequest().
            withName(clusterName);

    DescribeClusterResult result = eksClient.describeCluster(request);

    Map<String, Object> responseMap = new HashMap<>();
    responseMap.put("cluster", result.getCluster());

    return responseMap;
  }

  /**
   * Bucket name and region come from the keys name and region, both read with toString(). An S3
   * error, such as a bucket without a public access block configuration, propagates to the caller,
   * because nothing is caught here.
   */
  @Override
  public Map<String, Object> getPublicAccessBlock(Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();
    com.amazonaws.services.s3.model.GetPublicAccessBlockRequest request = new GetPublicAccessBlockRequest().withBucketName(params.get("name").toString());
    GetPublicAccessBlockResult response = awsCloudClient.getS3(params.get("region").toString()).getPublicAccessBlock(request);

    resultMap.put("PublicAccessBlockConfiguration", response.getPublicAccessBlockConfiguration());

    return resultMap;
  }
  
  @Override
  public Map<String, Object> getBucketPolicyStatus(Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();

    // An S3 error, such as a bucket without a policy, is turned into a map with only an Error
    // entry holding the message. Callers must check which of PolicyStatus or Error is present.
    try
    {
      GetBucketPolicyStatusRequest request = new GetBucketPolicyStatusRequest().withBucketName(params.get("name").toString());
      GetBucketPolicyStatusResult result = awsCloudClient.getS3(params.get("region").toString()).getBucketPolicyStatus(request);

      resultMap.put("PolicyStatus", result.getPolicyStatus());
      
    }
    catch (AmazonS3Exception e)
    {
      resultMap.put("Error", e.getMessage());
    }

    return resultMap;
  }
  
  @Override
  public Map<String, Object> getBucketAcl(Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();
    
    // The grant list is copied out of the ACL; the owner held in the same ACL is not put in the
    // map.
    AccessControlList acl = awsCloudClient.getS3(params.get("region").toString()).getBucketAcl(params.get("name").toString());

    resultMap.put("Grants", acl.getGrantsAsList());

    return resultMap;
  }
  
  @Override
  public Map<String, Object> getBucketLocation(String params)
  {
    Map<String, Object> resultMap = new HashMap<>();
     // Takes the bucket name as a plain String and uses the region-less client, so it can be
     // called before the bucket's region is known, for example to learn which region to pass to
     // the other bucket methods.
     String bucketRegion = awsCloudClient.getS3().getBucketLocation(params);
     
      resultMap.put("BucketName", params);
      resultMap.put("LocationConstraint", bucketRegion);
      
    return resultMap;
  }
  
  @Override
  public Map<String, Object> getBucketTagging(Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();

    BucketTaggingConfiguration bucketTaggingConfiguration = awsCloudClient.getS3(params.get("region").toString()).getBucketTaggingConfiguration(params.get("name").toString());
    // A null tagging configuration becomes an empty list, so TagSet is present in the result
    // whether or not the bucket has tags.
    List<TagSet> tagSet = bucketTaggingConfiguration == null ? new ArrayList<>() : bucketTaggingConfiguration.getAllTagSets();
    resultMap.put("TagSet", tagSet);
    return resultMap;
  }
  
  @Override
  public Map<String, Object> describeAddresses(Map<String, Object> params)
  {
    DescribeAddressesRequest request = new DescribeAddressesRequest();
    // One call with no token or page size reads all addresses of the region.
    DescribeAddressesResult result = awsCloudClient.getEC2(params.get("region").toString()).describeAddresses(request);
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("Addresses", result.getAddresses());
    return resultMap;
  }
  
  @Override
  public Map<String, Object> describeInstancesByIds(List<String> instanceIds, Map<String, Object> params)
  {
    Map<String, Object> resultMap = new HashMap<>();

    // Looks up only the given instance IDs in one request; no paging params are read, and the
    // results stay grouped by reservation as in describeInstances.
    DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(instanceIds);

    DescribeInstancesResult response = awsCloudClient.getEC2(params.get("region").toString()).describeInstances(request);
      
    List<Reservation> reservations = response.getReservations();
    resultMap.put("Reservations", reservations);
    return resultMap;
  }
  
  @Override
  public Map<String, Object> listBuckets()
  {
      Map<String, Object> resultMap = new HashMap<>();
      
      // Any exception is printed and returned as an Error entry instead of Buckets, so a failed
      // listing yields a one-key map rather than an exception.
      try
      {
        // The listing comes from the region-less S3 client and covers every bucket of the account;
        // regions are looked up per bucket with getBucketLocation.
        resultMap.put("Buckets", awsCloudClient.getS3().listBuckets());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        resultMap.put("Error", "Failed to list buckets: " + e.getMessage());
      }
      
    
    return resultMap;
  }

  @Override
  public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource, Map<String, String> attributeMap) throws Exception
  {
    // Forwards directly to the pricing client; exceptions from it propagate unchanged.
    return awspc.fetchPricingData(cloudDataSource, attributeMap);
  }

  @Override
  public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku) throws Exception
  {
    return awspc.fetchPricingBySku(cloudDataSource, serviceCode, sku);
  }

  @Override
  public Object listRegions()
  {
    return null;
  }

  @Override
  public Object listZones(String regionName)
  {
    return null;
  }

  @Override
  public Object listDisks(String currentZone)
  {
    return null;
  }

  @Override
  public Map<String, Object> describeSqlInstances(Map<String, Object> params)
  {
    return null;
  }

  @Override
  public Map<String, Object> describeSqlBackups(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeBigQueryDatasets(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeCloudFunctions(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeRedisInstances(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeCdnBackendServices(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeGkeClusters(Map<String, Object> params)
  {
    return null;
  }
  
  @Override
  public Map<String, Object> describeGkeNodePools(Map<String, Object> params)
  {
    return null;
  }
  
  public List<CommittedUsePlan> fetchPlans(String region) throws Exception
  {
    // Forwards to the plan helper. On an instance built with the pricing-only constructor, that
    // helper is null.
    return commitedUsePlanClient.fetchPlans(region);
  }

  public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String region, String dataSource) throws Exception
  {
    // The date range, region and data-source string are passed to the report helper unchanged,
    // with no checks made here.
    return commitedUseReportClient.fetchReports(startDate, endDate, region, dataSource);
  }
  
  public CommittedUsePlan getPlan(String planId) throws Exception
  {
    return null;
  }

  public CommittedUsePlan createPlan(Map<String, Object> planDetails) throws Exception
  {
    return null;
  }

  public CommittedUsePlan updatePlan(String planId, Map<String, Object> updateDetails) throws Exception
  {
    return null;
  }

  public List<DiskResources> getAllResourceSkus(Map<String, Object> params)
  {
    return null;
  }

}
