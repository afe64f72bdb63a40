/*
 * Serves CloudWatch metric hierarchy and metric data, plus tag keys and values, for one AWS
 * account reached through the wrapped MetricCloudClient. The client's cloud client is cast to
 * AwsCloudClient to get the AwsDataSource, whose name scopes the lookups in AwsTagCache. Metric
 * calls run a request handler, the query and a response handler in turn and catch every exception,
 * returning the DTO created at the start so callers get an empty result rather than an exception.
 */
package com.dorrerio.spi.aws.adapter;

import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.common.util.CloudDataSourceUtils;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.handler.MetricDataReqHandler;
import com.dorrerio.spi.aws.handler.MetricDataResHandler;
import com.dorrerio.spi.aws.handler.MetricHierarchyResHandler;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import software.amazon.awssdk.services.cloudwatch.model.CloudWatchException;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;

public class AwsAdapter
{
  private static final Logger logger = LogManager.getLogger(com.dorrerio.spi.aws.adapter.AwsAdapter.class);
  private final MetricCloudClient metricCloudClient;
 

  public static CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
  
  /**
   * Construction requires getCloudClient() to be an AwsCloudClient, otherwise the cast throws; it
   * also runs a synchronous tag-cache refresh, which fetches from AWS across all configured
   * regions when the cache is stale.
   */
  public AwsAdapter(MetricCloudClient metricCloudClient)
  {
    this.metricCloudClient = metricCloudClient;
    //prepare the tag cache and save it to DB
    AWSTagFetcher.fetchAndSaveTag(((AwsCloudClient) this.metricCloudClient.getCloudClient()).getAwsDataSource());
  }

  public HierarchicalResponseDTO getCloudMetricHierarchy(HierarchicalRequestDTO reqDTO)
  {
    HierarchicalResponseDTO hierarchicalDataDTO = new HierarchicalResponseDTO();
    List<HierarchicalNodeDTO> nodeList = new ArrayList<>();
    try
    {
      logger.debug("Hierarchy Request DTO: {}", reqDTO);
      // Both maps are generated on the shared client for the request's subject, attributes and
      // namespace before the handler builds nodes from that same client.
      metricCloudClient.generateDimMap(reqDTO.getSubject(), reqDTO.getmAttr(), reqDTO.getNamespace());
      metricCloudClient.generateResponseMap(reqDTO.getSubject(), reqDTO.getmAttr(), reqDTO.getNamespace(),reqDTO.getAccountName());
      MetricHierarchyResHandler res = new MetricHierarchyResHandler();
      nodeList = res.generateNodeList(metricCloudClient, reqDTO);
      // The hierarchy is set only on success; after any exception the returned DTO is the fresh
      // one with no hierarchy assigned.
      hierarchicalDataDTO.setHierarchy(nodeList);
      logger.trace("hierarchicalDataDTO :{}", hierarchicalDataDTO);
    }
    catch (CloudWatchException e)
    {
      logger.error("CloudWatchException: ", e.getMessage(), e);
    }
    catch (Exception e)
    {
      logger.error("Exception: ", e.getMessage(), e);
    }
    return hierarchicalDataDTO;
  }

  public DataResponseDTO getCloudMetricData(DataContextRequestDTO dataCtxReq)
  {
    DataResponseDTO dataResponseObject = new DataResponseDTO();
    try
    {
      logger.info("Data Req Dto: {}" + dataCtxReq);
      MetricDataReqHandler reqHandler = new MetricDataReqHandler();
      GetMetricDataRequest awsRequest = reqHandler.createRequest(metricCloudClient, dataCtxReq);
      GetMetricDataResponse awsResponse = reqHandler.executeQuery(metricCloudClient, awsRequest, dataCtxReq.getDataCtx().getAccountName());
      if (logger.isDebugEnabled())
      {
        logger.info("GetMetricDataRequest awsResponse: {}", awsResponse);
      }
      MetricDataResHandler resHandler = new MetricDataResHandler();
      // A failure while building, running or converting the query leaves dataResponseObject as the
      // empty DTO created above.
      dataResponseObject = resHandler.createResponse(awsResponse, dataCtxReq);
    }
    catch (Exception e)
    {
      logger.error("Exception in getCloudMetricData() -->", e);
    }
    return dataResponseObject;
  }

  /**
   * Overload that takes the query window st to et, viewBy, tag groups and namespaces directly; it
   * runs the same create, execute and convert steps and returns an empty GetMetricDataResponseDTO
   * on failure.
   */
  public GetMetricDataResponseDTO getCloudMetricData(String region, long st, long et, int viewBy, List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String cpmName)
  {
    GetMetricDataResponseDTO getMetricDataResponseDTO = new GetMetricDataResponseDTO();

    try
    {
      MetricDataReqHandler reqHandler = new MetricDataReqHandler();
      GetMetricDataRequest awsRequest = reqHandler.createRequest(metricCloudClient,region, st, et, viewBy, tags, nameSpaceList,accountName, cpmName );
      GetMetricDataResponse awsResponse = reqHandler.executeQuery(metricCloudClient, awsRequest, accountName);

      MetricDataResHandler resHandler = new MetricDataResHandler();
      getMetricDataResponseDTO = resHandler.createResponse(awsResponse, cpmName, tags, nameSpaceList, accountName, region);
      if (logger.isDebugEnabled())
      {
        logger.debug("GetMetricDataRequest awsResponse: {}", awsResponse);
      }
    }
    catch (Exception e)
    {
      logger.error("failed to get awsResponse:  ", e.getMessage(), "  ", e);
    }
    return getMetricDataResponseDTO;
  }

  public List<String> getTagKeys(List<MAttrCtx> mAttr)
  {
    // refresh the tag cache in DB if it is stale
    AwsDataSource awsDataSource = ((AwsCloudClient)metricCloudClient.getCloudClient()).getAwsDataSource();
    // Refreshes the cache only when it is stale under AWSTagFetcher's ten-minute rule, so the key
    // lookup below reads current data.
    AWSTagFetcher.fetchAndSaveTag(awsDataSource);
    String services = CloudDataSourceUtils.getAttributeValue(mAttr,"services");
    // Matches documents by exact account name and services string, both trimmed and JSON-escaped;
    // services is the services attribute from mAttr, compared with the service field stored for
    // each ARN.
    String filterJson = "{\"accountName\":\"" + JSONValue.escape(awsDataSource.getName().trim()) + "\" , \"services\":\"" + JSONValue.escape(services.trim()) + "\"}";
    JSONArray jsonArray = crudRepository.findByFilter("AwsTagCache", filterJson, null);
    List<String> allTags = new ArrayList<>();
    for (Object obj : jsonArray)
    {
      JSONObject jsonObject = (JSONObject) obj;
      JSONArray tags = (JSONArray) jsonObject.get("tags");
      for (Object tagObj : tags)
      {
        JSONObject tag = (JSONObject) tagObj;
        allTags.add((String) tag.get("key"));
      }
    }
    // Keys are gathered from every matching resource, then de-duplicated and sorted: resources
    // tagged [env, team] and [env] give [env, team].
    return allTags.stream().distinct().sorted().collect(Collectors.toList());
  }
  
  /**
   * Uses the same filter as getTagKeys but reads the cache without refreshing it first, so it
   * returns whatever was last stored.
   */
  public List<String> getTagValues(List<MAttrCtx> mAttr, String tagKey)
  {
    AwsDataSource awsDataSource = ((AwsCloudClient)metricCloudClient.getCloudClient()).getAwsDataSource();
    String services = CloudDataSourceUtils.getAttributeValue(mAttr,"services");
    String filterJson = "{\"accountName\":\"" + JSONValue.escape(awsDataSource.getName().trim()) + "\" , \"services\":\"" + JSONValue.escape(services.trim()) + "\"}";
    JSONArray jsonArray = crudRepository.findByFilter("AwsTagCache", filterJson, null);
    List<String> allTagsValues = new ArrayList<>();

    for (Object obj : jsonArray)
    {
      JSONObject jsonObject = (JSONObject) obj;
      JSONArray tags = (JSONArray) jsonObject.get("tags");

      for (Object tagObj : tags)
      {
        JSONObject tag = (JSONObject) tagObj;

        // Only values of entries whose key equals tagKey exactly are kept, then de-duplicated and
        // sorted.
        if (tag.get("key").equals(tagKey))
        {
          allTagsValues.add((String) tag.get("value"));
        }
      }
    }
    return allTagsValues.stream().distinct().sorted().collect(Collectors.toList());
  }
}
