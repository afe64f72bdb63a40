package com.dorrerio.spi.aws.service;
import com.amazonaws.services.codepipeline.model.ActionDeclaration;
import com.amazonaws.services.codepipeline.model.ActionTypeId;
import com.amazonaws.services.codepipeline.model.ListPipelinesRequest;
import com.amazonaws.services.codepipeline.model.PipelineDeclaration;
import com.amazonaws.services.codepipeline.model.PipelineMetadata;
import com.amazonaws.services.codepipeline.model.PipelineSummary;
import com.amazonaws.services.codepipeline.model.StageDeclaration;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.model.DescribeRepositoriesRequest;
import com.amazonaws.services.ecr.model.Repository;
import com.amazonaws.services.workspaces.model.DescribeWorkspacesRequest;
import com.amazonaws.services.workspaces.model.Workspace;
import com.amazonaws.services.workspaces.model.WorkspaceProperties;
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

/**
 * CostSavingService implementation for AWS.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService
{
  private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
  /**
   * Every discovery method casts this field to AwsCostSavingCloudClientImpl and its
   * getCloudClient() result to AwsCloudClient, so any other client implementation fails with
   * ClassCastException on the first call.
   */
  private CostSavingCloudClient costSavingCloudClient;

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

}
