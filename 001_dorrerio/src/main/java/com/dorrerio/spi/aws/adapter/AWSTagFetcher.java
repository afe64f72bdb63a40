/*
 * Keeps a per-account cache of AWS resource tags in the AwsTagCache collection and queries it.
 * fetchAndSaveTag checks the first cached document's lastUpdated and, when it is missing or older
 * than ten minutes, runs one fetchTagsForRegion task per configured region through the shared
 * ConcurrentTaskExecutor, then replaces the account's documents with the successful results.
 * fetchTagsForRegion pages through the Resource Groups Tagging API and turns each tagged resource
 * into a Document. fetchResourceBasedOnTagsFromDB refreshes the cache the same way, then queries
 * it by tag and groups the matching ARNs by resource type.
 */
package com.dorrerio.spi.aws.adapter;

import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.adapter.ConcurrentTaskExecutor;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.tsdb.dto.common.GTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.resourcegroupstaggingapi.ResourceGroupsTaggingApiClient;
import software.amazon.awssdk.services.resourcegroupstaggingapi.model.GetResourcesRequest;
import software.amazon.awssdk.services.resourcegroupstaggingapi.model.GetResourcesResponse;
import software.amazon.awssdk.services.resourcegroupstaggingapi.model.InternalServiceException;
import software.amazon.awssdk.services.resourcegroupstaggingapi.model.ResourceTagMapping;
import software.amazon.awssdk.services.resourcegroupstaggingapi.model.ThrottledException;

public class AWSTagFetcher
{
  private static Logger logger = LogManager.getLogger(AWSTagFetcher.class);

  /**
   * Freshness window of 600,000 ms: a cache written 5 minutes ago (300,000 ms) is reused, while
   * one written 11 minutes ago is fetched again.
   */
  public static final long CACHE_UPDATION_INTERVAL = 10 * 60 * 1000; // 10 mins
   public static CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

  public static void fetchAndSaveTag(AwsDataSource awsDataSource)
  {
    JSONObject filter = new JSONObject();
    filter.put("accountName", awsDataSource.getName());

    // Only the first matching document's lastUpdated decides freshness; each document gets its own
    // timestamp while its page is processed, so timestamps within one fetch differ slightly.
    JSONArray matchedDocs = crudRepository.findByFilter("AwsTagCache", filter.toJSONString(), null);

    if (matchedDocs != null && !matchedDocs.isEmpty())
    {
      JSONObject document = (JSONObject) matchedDocs.get(0);
      Long lastUpdatedEpoch = (Long) document.get("lastUpdated");

      long currentEpochMillis = System.currentTimeMillis(); // Current epoch time in milliseconds
      if (lastUpdatedEpoch != null && (currentEpochMillis - lastUpdatedEpoch) < CACHE_UPDATION_INTERVAL)
      {
        logger.info("AWS tag data is fresh. Skipping fetch.");
        return;
      }
    }

    // Data is outdated or doesn't exist; proceed with fetch and insert
    AwsBasicCredentials awsBasicCredentials = AwsBasicCredentials.create(awsDataSource.getAwsKey().getAccessKey(), awsDataSource.getAwsKey().getSecretKey());
    ConcurrentTaskExecutor executor = ConcurrentTaskExecutor.getInstance();

    List<Callable<List<Document>>> regionTagFetchTasks = new ArrayList<>();
    for (String region : awsDataSource.getRegions())
    {
      regionTagFetchTasks.add(() -> fetchTagsForRegion(awsBasicCredentials, awsDataSource, region));
    }

    List<ConcurrentTaskExecutor.Result<List<Document>>> taskResults = executor.runTasks(regionTagFetchTasks);

    // Results that are not a success are dropped, so a failed region simply contributes no
    // documents.
    List<Document> allTagDocuments = taskResults.stream().filter(ConcurrentTaskExecutor.Result::isSuccess).flatMap(result -> result.getResult().stream()).collect(Collectors.toList());

    // Delete old tag records and insert new ones
    crudRepository.deleteByFilter("AwsTagCache", filter.toJSONString(), null);

    // The account's old documents are already deleted at this point, so if every region returned
    // nothing the account has no cached documents and the next call fetches again.
    if (!allTagDocuments.isEmpty())
    {
      crudRepository.insertManyDocuments("AwsTagCache", allTagDocuments, null);
    }
  }

  /**
   * Fetches tag data from AWS Resource Groups Tagging API for a given region.
   * This method creates a ResourceGroupsTaggingApiClient for the specified region and fetches resource tags using
   * pagination. It processes each resource tag mapping and builds a Document object containing
   * the resource's ARN, resource type, account name, service, tags, and the last updated timestamp.
   * Throttling and internal service errors are retried with exponential backoff.
   * 
   * @param awsBasicCredentials The AWS credentials used for authentication
   * @param awsDataSource The data source containing AWS configuration and account information
   * @param region The AWS region from which to fetch tags
   * @return List<Document> A list of MongoDB Documents containing tag information, or an empty list if no tags
   *         are found or an error occurs
   */
  private static List<Document> fetchTagsForRegion(AwsBasicCredentials awsBasicCredentials, AwsDataSource awsDataSource, String region)
  {
    List<Document> documents = new ArrayList<>();

    // One client per region, built after passing the builder through AwsCloudClient.withEndpoint
    // with the data source, and closed by try-with-resources.
    try (ResourceGroupsTaggingApiClient taggingClient = AwsCloudClient.withEndpoint(ResourceGroupsTaggingApiClient.builder().region(Region.of(region)).credentialsProvider(StaticCredentialsProvider.create(awsBasicCredentials)), awsDataSource).build())
    {

      String nextToken = null;
      int retryCount = 0;
      int maxRetries = 3;

      // The loop repeats while a retry is pending or the last page returned a non-empty pagination
      // token; a retry keeps the unchanged nextToken, so the same page is requested again.
      do
      {
        try
        {
          GetResourcesRequest.Builder requestBuilder = GetResourcesRequest.builder();
          if (nextToken != null)
          {
            requestBuilder.paginationToken(nextToken);
          }

          GetResourcesResponse response = taggingClient.getResources(requestBuilder.build());
          nextToken = response.paginationToken();
          // A successful page resets the counter, so the three-retry limit counts consecutive
          // failures on one page.
          retryCount = 0;

          for (ResourceTagMapping resourceTagMapping : response.resourceTagMappingList())
          {
            if (!resourceTagMapping.tags().isEmpty())
            {
              Document document = new Document().append("arn", resourceTagMapping.resourceARN()).append("resourceType", getResourceTypeFromARN(resourceTagMapping.resourceARN())).append("accountName", awsDataSource.getName())
                  .append("services", extractResourceType(resourceTagMapping.resourceARN())).append("lastUpdated", System.currentTimeMillis())
                  .append("tags", resourceTagMapping.tags().stream().map(tag -> new Document("key", tag.key()).append("value", tag.value())).collect(Collectors.toList()));

              documents.add(document);
            }
          }
        }
        catch (ThrottledException | InternalServiceException e)
        {
          retryCount++;
          if (retryCount > maxRetries)
          {
            break;
          }
          // Backoff is 2^retryCount seconds, giving waits of 2 s, 4 s and 8 s; a fourth
          // consecutive failure breaks out and keeps the documents gathered from earlier pages.
          Thread.sleep((int) Math.pow(2, retryCount) * 1000);
        }
      } while (retryCount > 0 || (nextToken != null && !nextToken.isEmpty()));
    }
    catch (Exception e)
    {
      // Any other API error, or an interrupt during the sleep, ends this region's fetch here;
      // documents already collected are still returned.
      logger.error("Exception occurred while fetching tags for region: " + region, e);
    }
    return documents;
  }

  private static String extractResourceType(String resourceARN)
  {
    String[] arnParts = resourceARN.split(":");
    // The third colon field is the service, e.g. "ec2" in arn:aws:ec2:us-east-1:111:instance/i-1;
    // ARNs with fewer than three fields yield "Unknown".
    return arnParts.length > 2 ? arnParts[2] : "Unknown"; // ARN service part
  }

  public static String getResourceTypeFromARN(String arn)
  {
    if (arn == null || arn.isEmpty())
    {
      return "N.A.";
    }
    String[] arndata = arn.split(":");
    // Takes the part before the first slash in the last colon field, so instance/i-1 gives
    // "instance"; a last field with no slash gives "N.A.".
    if (arndata[arndata.length - 1].contains("/"))
    {
      return arndata[arndata.length - 1].split("/")[0];
    }
    return "N.A.";
  }

  /**
   * Runs the parser on one sample ARN whose last field has no slash and discards the result.
   */
  public static void main(String[] args) throws IOException
  {
    String arn = "arn:aws:s3:::logs-backup-2025";
    getResourceTypeFromARN(arn);
  }

  
  /**
   * Refreshes the account's cache when stale, then returns resource names grouped by resource type
   * for resources that match every tag in tags.
   */
  public static Map<String, List<String>> fetchResourceBasedOnTagsFromDB(List<GTag> tags, AwsDataSource awsDataSource)
  {

    // lastupdated check
    JSONObject filter = new JSONObject();
    filter.put("accountName", awsDataSource.getName());

    JSONArray matchedDocs = crudRepository.findByFilter("AwsTagCache", filter.toJSONString(), null);

    if (matchedDocs != null && !matchedDocs.isEmpty())
    {
      JSONObject document = (JSONObject) matchedDocs.get(0);
      Long lastUpdatedEpoch = (Long) document.get("lastUpdated");

      long currentEpochMillis = System.currentTimeMillis(); // Current epoch time in milliseconds
      // This repeats the freshness check inside fetchAndSaveTag; either branch leaves the cache
      // current unless the fetch fails.
      if (lastUpdatedEpoch != null && (currentEpochMillis - lastUpdatedEpoch) < CACHE_UPDATION_INTERVAL)
      {
        logger.info("AWS tag data is fresh. Skipping fetch.");
      }
      else
      {
        fetchAndSaveTag(awsDataSource);
      }
    }
    else
    {
      fetchAndSaveTag(awsDataSource);
    }

    // Convert tags to query format
    Map<String, List<String>> resource = new HashMap<>();
    List<String> tagConditions = tags.stream().map(tag -> {
      String key = tag.getKey();
      // A tag value may list alternatives separated by '|': key env with value prod|dev becomes an
      // $elemMatch on key env with value $in ["prod", "dev"].
      List<String> values = Arrays.asList(tag.getValue().split("\\|")); // Split values

      // Convert List<String> to JSON-like format
      String inValuesJsonArray = values.stream().map(val -> "\"" + JSONValue.escape(val) + "\"").collect(Collectors.joining(", ", "[", "]"));

      return String.format("{ \"tags\": { \"$elemMatch\": { \"key\": \"%s\", \"value\": { \"$in\": %s } } } }", JSONValue.escape(key), inValuesJsonArray);
    }).collect(Collectors.toList());

    // The tag conditions sit in one $and with the account name, so a resource must carry every
    // requested key with one of its listed values; keys, values and the account name are
    // JSON-escaped.
    String filterData = String.format("{ \"$and\": [ { \"accountName\": \"%s\" }, %s ] }", JSONValue.escape(awsDataSource.getName()), String.join(",", tagConditions));

    JSONArray jsonArr = crudRepository.findByFilter("AwsTagCache", filterData, null);

    if (jsonArr.size() != 0)
    {
      String arn = null;

      for (Object obj : jsonArr)
      {

        try
        {
          JSONObject jsonObject = (JSONObject) obj;

          if (!jsonObject.containsKey("arn"))
            continue;
          arn = (String) jsonObject.get("arn");

          String[] arnDetails = arn.split(":");
          String resourceInfo = arnDetails[arnDetails.length - 1];
          if (resourceInfo.contains("/"))
          {
            // Only the segment right after the first slash is kept: instance/i-1 stores i-1 under
            // instance, and a/b/c stores b under a; a last field with no slash goes under N.A. as
            // a whole.
            resource.computeIfAbsent(resourceInfo.split("/")[0], k -> new ArrayList<>()).add(resourceInfo.split("/")[1]);
          }
          else
          {
            resource.computeIfAbsent("N.A.", k -> new ArrayList<>()).add(resourceInfo);
          }
        }
        catch (Exception e)
        {
          // A malformed entry is logged and skipped, and the remaining entries still fill the map.
          logger.error("Error while fetching resource based on tags from DB -->", e);
        }
      }
    }
    return resource;
  }

}
