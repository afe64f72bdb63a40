package com.dorrerio.spi.aws.service;

import com.amazonaws.services.apigateway.model.RestApi;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.model.ListNamedQueriesRequest;
import com.amazonaws.services.athena.model.NamedQuery;
import com.amazonaws.services.sqs.model.QueueAttributeName;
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
 * Discovers SQS queues, API Gateway REST APIs and Athena named queries region by region and turns
 * each into a CloudResource for the discovery framework.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {

  private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
  /**
   * Must be set before any discovery method runs, and every call here casts it to
   * AwsCostSavingCloudClientImpl; any other implementation fails with ClassCastException.
   */
  private CostSavingCloudClient costSavingCloudClient;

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
  
}
