/*
 * Builds, caches and tears down AWS SDK clients for one data source, and checks that its
 * credentials work. Each getter looks up a client by region, or by service and region, in a
 * ConcurrentHashMap and builds it on first use through buildV1 or buildV2, which both apply the
 * data source's static access key and optional custom endpoint. authentication is the entry point:
 * it installs the data source and loads keys from a credentials file when that mechanism is
 * selected. Then, per operation type, it clears the caches and probes STS, S3 and CloudWatch to
 * produce a ConnectionStatus. Clients read awsDataSource only when built, so cached ones keep the
 * old key until CREATE, UPDATE or DELETE clears them.
 */
package com.dorrerio.spi.aws.client;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.apigateway.AmazonApiGateway;
import com.amazonaws.services.apigateway.AmazonApiGatewayClientBuilder;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.AmazonAthenaClientBuilder;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder;
import com.amazonaws.services.cloudfront.AmazonCloudFront;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClientBuilder;
import com.amazonaws.services.codebuild.AWSCodeBuild;
import com.amazonaws.services.codebuild.AWSCodeBuildClientBuilder;
import com.amazonaws.services.codepipeline.AWSCodePipeline;
import com.amazonaws.services.codepipeline.AWSCodePipelineClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.AmazonECRClientBuilder;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.AmazonECSClientBuilder;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.AmazonEKSClientBuilder;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.AmazonElastiCacheClientBuilder;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClientBuilder;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClientBuilder;
import com.amazonaws.services.glue.AWSGlue;
import com.amazonaws.services.glue.AWSGlueClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.redshift.AmazonRedshift;
import com.amazonaws.services.redshift.AmazonRedshiftClientBuilder;
import com.amazonaws.services.route53.AmazonRoute53;
import com.amazonaws.services.route53.AmazonRoute53ClientBuilder;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.stepfunctions.AWSStepFunctions;
import com.amazonaws.services.stepfunctions.AWSStepFunctionsClientBuilder;
import com.amazonaws.services.workspaces.AmazonWorkspaces;
import com.amazonaws.services.workspaces.AmazonWorkspacesClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.aws.model.AwsKey;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.spi.dto.ConnectionStatus;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.autoscaling.AutoScalingClient;
import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;

/**
 * Subclasses supply the data source through the protected constructor, and every client built here
 * reads its key and endpoint from that data source at build time.
 */
public abstract class AwsCloudClient {
	
	private static Logger logger = LogManager.getLogger(AwsCloudClient.class);
    /**
     * Replaced by authentication on each call, so getters called afterwards build new clients from
     * the new value while cached clients stay as they were built.
     */
    private AwsDataSource awsDataSource;
    /**
     * Keyed by region name such as "us-east-1"; entries are built lazily by the getters and
     * emptied by shutdownAll.
     */
    private Map<String, AmazonEC2> amazonEC2 = new ConcurrentHashMap<>();
    private Map<String, AmazonS3> amazonS3 = new ConcurrentHashMap<>();
    private Map<String, AWSSecurityTokenService> amazonSTS = new ConcurrentHashMap<>();
    /**
     * Holds the CloudWatch clients whose region passed, or skipped, the probe in
     * createMissingCloudWatchClient; a non-empty map is what that method treats as a successful
     * connection.
     */
    private Map<String, CloudWatchAsyncClient> cloudWatch = new ConcurrentHashMap<>();
    /**
     * The clients of the other services, keyed by service and region.
     */
    private Map<String, Object> clients = new ConcurrentHashMap<>();

    /**
     * No client is built here; the first getter call does that.
     */
    protected AwsCloudClient(AwsDataSource awsDataSource) {
        this.awsDataSource = awsDataSource;
    }

    public AwsDataSource getAwsDataSource() {
        return awsDataSource;
    }

    public AWSSecurityTokenService getSTS() {
        // Falls back to us-east-1, the same key as getSTS("us-east-1"), so both calls return one
        // shared client.
        return getSTS(Regions.US_EAST_1.getName()); // default region
    }

    public AWSSecurityTokenService getSTS(String region) {
        // computeIfAbsent on a ConcurrentHashMap runs the build at most once per region even under
        // concurrent calls; other callers for that region wait and then get the same instance.
        return amazonSTS.computeIfAbsent(region, k -> getSTSClient(region));
    }

    public AmazonEC2 getEC2() {
        return getEC2(Regions.US_EAST_1.getName()); // default region
    }

    public AmazonEC2 getEC2(String region) {
        return amazonEC2.computeIfAbsent(region, k -> getEC2Client(region));
    }

    public AmazonS3 getS3() {
        return getS3(Regions.US_EAST_1.getName()); // default region
    }

    public AmazonS3 getS3(String region) {
        return amazonS3.computeIfAbsent(region, k -> getS3Client(region));
    }

    public CloudWatchAsyncClient getCloudWatch() {
        return getCloudWatch(Regions.US_EAST_1.getName()); // default region
    }

    public CloudWatchAsyncClient getCloudWatch(String region) {
        return cloudWatch.computeIfAbsent(region, k -> getCloudWatchClient(region));
    }

    /**
     * Returns the live cache rather than a copy, so callers see later additions and removals, and
     * any change they make alters what getCloudWatch returns.
     */
    public Map<String, CloudWatchAsyncClient> getCloudWatchMap(){
    	return cloudWatch;
    }
    
    private AWSSecurityTokenService getSTSClient(String region) {
        return buildV1(AWSSecurityTokenServiceClientBuilder.standard(), region);
    }

    private AmazonEC2 getEC2Client(String region) {
        return buildV1(AmazonEC2ClientBuilder.standard(), region);
    }

    /**
     * With an endpoint set, buckets are addressed in the path, not in the host name.
     */
    private AmazonS3 getS3Client(String region) {
        return buildV1(AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(hasEndpoint(awsDataSource)), region);
    }

    private CloudWatchAsyncClient getCloudWatchClient(String region) {
        // This SDK v2 async client gets the endpoint override through buildV2 but not the timeout
        // and retry settings of getClientConfiguration, which only buildV1 applies.
        return buildV2(CloudWatchAsyncClient.builder(), region);
    }

    public AmazonRDS getRDS(String region) {
        // Cached in the shared clients map under "rds|<region>", e.g. "rds|eu-west-1", so each
        // region has its own RDS client.
        return client("rds", region, r -> buildV1(AmazonRDSClientBuilder.standard(), r));
    }

    public AmazonElastiCache getElastiCache(String region) {
        return client("elasticache", region, r -> buildV1(AmazonElastiCacheClientBuilder.standard(), r));
    }

    public AWSLambda getLambda(String region) {
        return client("lambda", region, r -> buildV1(AWSLambdaClientBuilder.standard(), r));
    }

    public AmazonRedshift getRedshift(String region) {
        return client("redshift", region, r -> buildV1(AmazonRedshiftClientBuilder.standard(), r));
    }

    public AmazonCloudFront getCloudFront(String region) {
        return client("cloudfront", region, r -> buildV1(AmazonCloudFrontClientBuilder.standard(), r));
    }

    public AmazonIdentityManagement getIAM(String region) {
        return client("iam", region, r -> buildV1(AmazonIdentityManagementClientBuilder.standard(), r));
    }

    public AmazonDynamoDB getDynamoDB(String region) {
        return client("dynamodb", region, r -> buildV1(AmazonDynamoDBClientBuilder.standard(), r));
    }

    public AmazonElasticLoadBalancing getElasticLoadBalancing(String region) {
        return client("elasticloadbalancing", region, r -> buildV1(AmazonElasticLoadBalancingClientBuilder.standard(), r));
    }

    /**
     * The key "elasticloadbalancingv2" differs from the classic "elasticloadbalancing" key, which
     * matters because both types share the clients map and its unchecked cast.
     */
    public com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing getElasticLoadBalancingV2(String region) {
        return client("elasticloadbalancingv2", region, r -> buildV1(com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder.standard(), r));
    }

    public AmazonSNS getSNS(String region) {
        return client("sns", region, r -> buildV1(AmazonSNSClientBuilder.standard(), r));
    }

    public AmazonSQS getSQS(String region) {
        return client("sqs", region, r -> buildV1(AmazonSQSClientBuilder.standard(), r));
    }

    public AmazonApiGateway getApiGateway(String region) {
        return client("apigateway", region, r -> buildV1(AmazonApiGatewayClientBuilder.standard(), r));
    }

    public AmazonAthena getAthena(String region) {
        return client("athena", region, r -> buildV1(AmazonAthenaClientBuilder.standard(), r));
    }

    public AWSElasticBeanstalk getElasticBeanstalk(String region) {
        return client("elasticbeanstalk", region, r -> buildV1(AWSElasticBeanstalkClientBuilder.standard(), r));
    }

    public AmazonCloudFormation getCloudFormation(String region) {
        return client("cloudformation", region, r -> buildV1(AmazonCloudFormationClientBuilder.standard(), r));
    }

    public AWSCodeBuild getCodeBuild(String region) {
        return client("codebuild", region, r -> buildV1(AWSCodeBuildClientBuilder.standard(), r));
    }

    public AmazonECR getECR(String region) {
        return client("ecr", region, r -> buildV1(AmazonECRClientBuilder.standard(), r));
    }

    public AWSCodePipeline getCodePipeline(String region) {
        return client("codepipeline", region, r -> buildV1(AWSCodePipelineClientBuilder.standard(), r));
    }

    public AmazonWorkspaces getWorkSpaces(String region) {
        return client("workspaces", region, r -> buildV1(AmazonWorkspacesClientBuilder.standard(), r));
    }

    public AWSGlue getGlue(String region) {
        return client("glue", region, r -> buildV1(AWSGlueClientBuilder.standard(), r));
    }

    public AWSStepFunctions getStepFunctions(String region) {
        return client("stepfunctions", region, r -> buildV1(AWSStepFunctionsClientBuilder.standard(), r));
    }

    public AmazonKinesis getKinesis(String region) {
        return client("kinesis", region, r -> buildV1(AmazonKinesisClientBuilder.standard(), r));
    }

    public AmazonECS getECS(String region) {
        return client("ecs", region, r -> buildV1(AmazonECSClientBuilder.standard(), r));
    }

    public AmazonEKS getEKS(String region) {
        return client("eks", region, r -> buildV1(AmazonEKSClientBuilder.standard(), r));
    }

    /**
     * Route 53 is global; its client is built for us-east-1.
     */
    public AmazonRoute53 getRoute53() {
        // Every call uses the key "route53|us-east-1", so an instance holds at most one Route 53
        // client.
        return client("route53", Regions.US_EAST_1.getName(), r -> buildV1(AmazonRoute53ClientBuilder.standard(), r));
    }

    public Ec2Client getV2Ec2Client(String region) {
        // The "v2" prefix keeps SDK v2 keys apart from SDK v1 keys of the same service in the
        // shared map, so the cast in client gets back the type that was stored.
        return client("v2ec2", region, r -> buildV2(Ec2Client.builder(), r));
    }

    public AutoScalingClient getV2AutoScalingClient(String region) {
        return client("v2autoscaling", region, r -> buildV2(AutoScalingClient.builder(), r));
    }

    public ElasticLoadBalancingV2Client getV2ElbClient(String region) {
        return client("v2elb", region, r -> buildV2(ElasticLoadBalancingV2Client.builder(), r));
    }

    @SuppressWarnings("unchecked")
    private <T> T client(String service, String region, Function<String, T> builder) {
        // The key is the service string, a pipe and the region. The cast is unchecked, so each
        // service string must be used with only one client type, or the caller fails with
        // ClassCastException when it uses the result. The builder function receives the region,
        // not the composed key.
        return (T) clients.computeIfAbsent(service + "|" + region, k -> builder.apply(region));
    }

    /**
     * An SDK v1 client with the static key; with an endpoint set it is sent there, signed for the
     * region, instead of to the region's AWS host.
     */
    private <B extends AwsClientBuilder<B, T>, T> T buildV1(B builder, String region) {
        // The SDK v1 builder rejects a client that has both a region and an endpoint
        // configuration, so exactly one of the two is set; with an endpoint, the region given to
        // EndpointConfiguration is the signing region.
        if (hasEndpoint(awsDataSource)) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(awsDataSource.getEndpoint(), region));
        } else {
            builder.withRegion(region);
        }
        // A new credentials object and client configuration are made per client, so a key change
        // in awsDataSource affects only clients built after it.
        return builder.withCredentials(new AWSStaticCredentialsProvider(getBasicAWSCredentials()))
                .withClientConfiguration(getClientConfiguration())
                .build();
    }

    private <B extends software.amazon.awssdk.awscore.client.builder.AwsClientBuilder<B, T>, T> T buildV2(B builder, String region) {
        // Unlike v1, the v2 builder accepts both a region and an endpoint override, so the region
        // is always set and withEndpoint adds the override only when one is configured.
        return withEndpoint(builder.region(Region.of(region)).credentialsProvider(getAwsCredentialsProvider()), awsDataSource).build();
    }

    private static boolean hasEndpoint(AwsDataSource awsDataSource) {
        // Null and the empty string both mean no custom endpoint, in which case the region's
        // default AWS host is used.
        return awsDataSource.getEndpoint() != null && !awsDataSource.getEndpoint().isEmpty();
    }

    /**
     * Points an SDK v2 client builder at the data source's endpoint when one is set.
     */
    public static <B extends SdkClientBuilder<B, ?>> B withEndpoint(B builder, AwsDataSource awsDataSource) {
        // URI.create throws IllegalArgumentException for an endpoint string that is not a valid
        // URI, which surfaces when the client is built.
        return hasEndpoint(awsDataSource) ? builder.endpointOverride(URI.create(awsDataSource.getEndpoint())) : builder;
    }

    private BasicAWSCredentials getBasicAWSCredentials() {
        // The data source must carry an AwsKey before any v1 client is built, or this dereference
        // throws NullPointerException.
        String accessKeyId = awsDataSource.getAwsKey().getAccessKey();
        String secretAccessKey = awsDataSource.getAwsKey().getSecretKey();

        return new BasicAWSCredentials(accessKeyId, secretAccessKey);
    }

    public AwsCredentialsProvider getAwsCredentialsProvider() {
        // A new provider is made on each call from the current key, and buildV2 calls this, so v2
        // clients built after a key change use the new key.
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(awsDataSource.getAwsKey().getAccessKey(),
                awsDataSource.getAwsKey().getSecretKey()));
    }

    private ClientConfiguration getClientConfiguration() {
        ClientConfiguration clientConfig = new ClientConfiguration();
        // That is 20 seconds to open a connection and up to 3 retries after the first failed
        // attempt, so one call can be tried at most 4 times.
        clientConfig.setConnectionTimeout(20000);
        clientConfig.setMaxErrorRetry(3);

        return clientConfig;
    }

    public DataSourceOpResponse authentication(DataSource dataSource, OperationType operationType) {

        String accessKeyId, secretAccessKey;
        // The cast throws ClassCastException for any other DataSource subtype. The field is
        // replaced before any check, so even a call that then fails leaves the new data source in
        // place for later getters.
        awsDataSource =  (AwsDataSource) dataSource;
        DataSourceOpResponse response = new DataSourceOpResponse();

        // Only with "credential_file" is the key read from disk; any other mechanism relies on the
        // AwsKey already set on the data source.
        if(awsDataSource.getSelectAuthMechanismOpt().equals("credential_file"))
        {
            // The file is looked up by name in a .aws folder under the work path, e.g. work path
            // /w and file name cred give /w/.aws/cred.
            String filepath = CommonUtil.getWorkPath() + "/.aws/" + awsDataSource.getCredentialFile().getFileName();
            logger.info("filePath : {}, dataSource.getFileName: {}",filepath,awsDataSource.getCredentialFile().getFileName());
            Properties credentials = new Properties();
            try {
                // Both paths are made absolute and normalized before comparing, so ".." segments
                // are resolved first. A file name "../x" gives /w/.aws/../x, normalized to /w/x,
                // which does not start with /w/.aws and is rejected. Path.startsWith compares
                // whole name elements, so /w/.awsx is rejected too.
                Path baseDir = Paths.get(CommonUtil.getWorkPath() + "/.aws").toAbsolutePath().normalize();
                Path credentialPath = Paths.get(filepath).toAbsolutePath().normalize();
                if (!credentialPath.startsWith(baseDir)) {
                    throw new IllegalArgumentException("Credential file must be located inside " + baseDir);
                }
                try (FileInputStream inputStream = new FileInputStream(new File(credentialPath.toString()))) {
                    credentials.load(inputStream);
                }
            }catch (Exception e){
                // Any failure, a rejected path, a missing file or a read error, ends the call with
                // a status from handleException. These are not AwsServiceException, so the code is
                // 500 and the message is the exception's own.
                logger.error("Error: AWS credentials file not found at /home/.aws: {}", e.getMessage(), e);
                ConnectionStatus connectionStatus = new ConnectionStatus();
                handleException(e, connectionStatus);
                response.setConnectionStatus(connectionStatus);
                return response;
            }
            // Properties reads key=value lines, so a profile header such as [default] becomes a
            // key of its own and is ignored here. When several profiles repeat a key, the last one
            // in the file wins, and a missing key yields null, which is stored in the new AwsKey.
            accessKeyId = credentials.getProperty("aws_access_key_id");
            secretAccessKey = credentials.getProperty("aws_secret_access_key");

            logger.info("accessKeyId :{}",accessKeyId);

            AwsKey awsKey = new AwsKey();
            awsKey.setAccessKey(accessKeyId);
            awsKey.setSecretKey(secretAccessKey);
            awsDataSource.setAwsKey(awsKey);
        }


        // CREATE and UPDATE drop all cached clients so they are rebuilt with the current key.
        // NOOP reuses cached ones and builds only missing regions.
        switch (operationType) {
            case CREATE, UPDATE -> {
                // Clearing runs before the probe, so the 201 or 401 result depends only on
                // CloudWatch clients built during this call.
                shutdownAll(cloudWatch, amazonSTS, amazonEC2, amazonS3, clients);
                return createMissingCloudWatchClient(operationType);
            }
            case DELETE -> {
                // Closes everything and returns 200 without any AWS call; the data source stays
                // set, so a later getter builds fresh clients again.
                shutdownAll(cloudWatch, amazonSTS, amazonEC2, amazonS3, clients);
                ConnectionStatus connectionStatus = createCloudClientDeletedStatus();
                response.setConnectionStatus(connectionStatus);
                return response;
            }
            case NOOP -> {
                // Cached CloudWatch clients are reused and probed again. Entries for regions no
                // longer in the list stay in the map, and they still count toward the non-empty
                // check.
                return createMissingCloudWatchClient(operationType);
            }
            default -> {
                // Reached for any operation type other than the four handled, and returns 400
                // without touching the caches.
                ConnectionStatus connectionStatus = createNotValidOpTypeStatus("please do CREATE/UPDATE/DELETE.");
                response.setConnectionStatus(connectionStatus);
                return response;
            }
        }
    }

    /**
     * SDK v1 clients are shut down and the others closed. remove(key, client) drops the entry only
     * if it still maps to this client. An entry whose close fails is still removed.
     */
    @SafeVarargs
    private void shutdownAll(Map<String, ?>... caches)
    {
        for (Map<String, ?> cache : caches) {
            // ConcurrentHashMap iteration is weakly consistent and tolerates removal during
            // forEach, so each entry can be removed as it is visited.
            cache.forEach((key, client) -> {
                try {
                    // Objects that are neither kind are removed from the cache without being
                    // closed.
                    if (client instanceof AmazonWebServiceClient) {
                        ((AmazonWebServiceClient) client).shutdown();
                    } else if (client instanceof AutoCloseable) {
                        ((AutoCloseable) client).close();
                    }
                } catch (Exception e) {
                    logger.error("Failed to close client {}", key, e);
                }
                cache.remove(key, client);
            });
        }
    }

    private DataSourceOpResponse createMissingCloudWatchClient(OperationType operationType)
    {
        DataSourceOpResponse response = new DataSourceOpResponse();
        ConnectionStatus connectionStatus = new ConnectionStatus();

        try
        {
            // The STS and S3 checks run only when cost management is configured and use the
            // us-east-1 clients. Any exception from them skips the region loop and goes to the
            // outer catch.
            if(awsDataSource.getAwsCloudCostManagemetConfiguration() != null)
            {
                AWSSecurityTokenService stsClient = getSTS();
                GetCallerIdentityRequest identityRequest = new GetCallerIdentityRequest();
                // GetCallerIdentity needs no IAM permissions, so a failure here points to the key
                // or the connection rather than to a missing policy.
                stsClient.getCallerIdentity(identityRequest);

                // getBucketLocation on the export bucket fails when the bucket is missing or the
                // key lacks access to it, which ends the whole check through the outer catch.
                AmazonS3 s3Client = getS3();

                // Call getBucketLocation
                s3Client.getBucketLocation(awsDataSource.getAwsCloudCostManagemetConfiguration().getExportAWSS3BucketName());
            }

            List<String> regions = awsDataSource.getRegions();
            // An absent or empty region list returns 400 before any CloudWatch client is built.
            if (regions == null || regions.isEmpty())
            {
                connectionStatus = createNotValidOpTypeStatus("please provide alteast one valid region");
                response.setConnectionStatus(connectionStatus);
                return response;
            }

            for(int idx=0;idx<regions.size();idx++)
            {
                String region = regions.get(idx);
                CloudWatchAsyncClient cloudWatchAsyncClient = getCloudWatch(region);
                // CloudWatch is probed only when the proxy, or any of its host, port, user name or
                // password, is null. With all four set, each region's client is built but not
                // checked here.
                if (awsDataSource.getProxy() == null || awsDataSource.getProxy().getProxyhost() == null || awsDataSource.getProxy().getProxyPort() == null || awsDataSource.getProxy().getProxyUserName() == null || awsDataSource.getProxy().getProxyPassword() == null) {
                    try {
                        // join blocks until the async call finishes and wraps any failure in
                        // CompletionException, so regions are probed one after another.
                        CompletableFuture<ListMetricsResponse> listMetricRes = cloudWatchAsyncClient.listMetrics();
                        listMetricRes.join();
                    } catch (CompletionException ce) {
                        Throwable cause = ce.getCause();
                        // AwsServiceException or generic network exceptions
                        logger.error("CloudWatch listMetrics failed for region {}: {}", region, cause.getMessage(), cause);

                        // The failed region's client is dropped from the cache so it does not
                        // count toward success; remove(region, client) leaves the entry alone if
                        // it no longer maps to this client.
                        cloudWatch.remove(region,cloudWatchAsyncClient);
                    } catch (Exception e) {
                        logger.error("Unexpected error during listMetrics for region {}", region, e);
                        cloudWatch.remove(region,cloudWatchAsyncClient);
                    }
                }
            }

            // One cached CloudWatch client is enough: with regions a and b, if a's probe fails and
            // b's passes, the result is still 201.
            if(!cloudWatch.isEmpty())
            {
                connectionStatus = createAuthenticatedStatus(operationType);
            }
            else
            {
                connectionStatus = createUnauthorizedUnknownReasonStatus();
            }
        }
        catch (Exception e)
        {
            // Exceptions from the SDK v1 STS and S3 clients are not AwsServiceException, the SDK
            // v2 type, so they map to 500 with the exception's message.
            handleException(e, connectionStatus);
        }
        response.setConnectionStatus(connectionStatus);
        return response;
    }

    private ConnectionStatus createAuthenticatedStatus(OperationType operationType) {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        logger.info("inside the createAuthenticatedStatus method");
        System.out.println("inside the createAuthenticatedStatus method");
        // UPDATE changes only the wording; CREATE and NOOP share the other branch, and all three
        // get code 201.
        if(operationType==OperationType.UPDATE){
        connectionStatus.setDetailedMsg("Connection with AWS CloudWatch using the provided name { " + awsDataSource.getName() + " } Authenticated with the Updated Cridentials.");
            connectionStatus.setMsg("AWS connection Updated.");
        }else {
            connectionStatus.setDetailedMsg("Connection with AWS CloudWatch using the provided name { " + awsDataSource.getName() + " } Authenticated.");
            connectionStatus.setMsg("AWS connection established.");
        }
        connectionStatus.setCode(201);
        connectionStatus.setHttpCode(201);
        return connectionStatus;
    }

    private ConnectionStatus createCloudClientDeletedStatus() {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        logger.info("inside the createCloudClientDeletedStatus method");
        connectionStatus.setDetailedMsg("Connection with AWS CloudWatch is closed.");
        connectionStatus.setCode(200);
        connectionStatus.setMsg("AWS connection Closed.");
        connectionStatus.setHttpCode(200);
        return connectionStatus;
    }

    private ConnectionStatus createNotValidOpTypeStatus(String message) {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        logger.info("inside the createNotValidOpTypeStatus method");
        // Also used for an empty region list, so a 400 here may mean either a wrong operation type
        // or missing regions.
        connectionStatus.setDetailedMsg("Not a valid Operation, " + message);
        connectionStatus.setCode(400);
        connectionStatus.setMsg("Not a valid Operation.");
        connectionStatus.setHttpCode(400);
        return connectionStatus;
    }

    private ConnectionStatus createUnauthorizedUnknownReasonStatus() {
        ConnectionStatus connectionStatus = new ConnectionStatus();
        logger.info("inside the createUnauthorizedUnknownReasonStatus method");
        connectionStatus.setDetailedMsg("Unauthorized access due to unknown reasons.");
        connectionStatus.setCode(401);
        connectionStatus.setMsg("Unauthorized access to AWS resources.");
        connectionStatus.setHttpCode(401);
        return connectionStatus;
    }

    private void handleException(Exception e, ConnectionStatus connectionStatus) {
        logger.info("Error in making the connection: " + e.getMessage());
        int statusCode = getHttpStatusCode(e);
        // For AwsServiceException the error message from the AWS response details is used; any
        // other exception uses getMessage, which may be null.
        String errorMessage = (e instanceof AwsServiceException) ?
                ((AwsServiceException) e).awsErrorDetails().errorMessage() : e.getMessage();

        connectionStatus.setCode(statusCode);
        connectionStatus.setHttpCode(statusCode);
        connectionStatus.setMsg(errorMessage);
        connectionStatus.setDetailedMsg(errorMessage);
    }

    private int getHttpStatusCode(Exception e) {
        if (e instanceof AwsServiceException) {
            AwsServiceException awsServiceException = (AwsServiceException) e;
            // The HTTP status of the failed AWS response becomes both code and httpCode, e.g. a
            // 403 response gives 403.
            return awsServiceException.awsErrorDetails().sdkHttpResponse().statusCode();
        }
        // Any exception without an AWS response, such as a file or network error, maps to 500.
        return 500;
    }

}
