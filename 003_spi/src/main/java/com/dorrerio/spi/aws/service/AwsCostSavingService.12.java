package com.dorrerio.spi.aws.service;
import com.amazonaws.services.glue.model.GetJobsRequest;
import com.amazonaws.services.glue.model.Job;
import com.amazonaws.services.glue.model.JobCommand;
import com.amazonaws.services.kinesis.model.EnhancedMetrics;
import com.amazonaws.services.kinesis.model.ListStreamsRequest;
import com.amazonaws.services.kinesis.model.StreamDescriptionSummary;
import com.amazonaws.services.stepfunctions.model.DescribeStateMachineResult;
import com.amazonaws.services.stepfunctions.model.ListStateMachinesRequest;
import com.amazonaws.services.stepfunctions.model.LoggingConfiguration;
import com.amazonaws.services.stepfunctions.model.StateMachineListItem;
import com.amazonaws.services.stepfunctions.model.TracingConfiguration;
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

public class AwsCostSavingService implements CostSavingService, VMEvaluationService {
    private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

    private CostSavingCloudClient costSavingCloudClient;
    /**
     * Supplies the account segment of the Glue job ARNs. The other two types take their ARN from
     * the service response.
     */
    private  String accountId;
    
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
                String jobArn = String.format("arn:aws:glue:%s:%s:job/%s", region, accountId, job.getName());
    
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
    
    
}
