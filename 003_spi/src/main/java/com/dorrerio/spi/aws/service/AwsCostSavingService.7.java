package com.dorrerio.spi.aws.service;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BackupSummary;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ListTagsOfResourceRequest;
import com.amazonaws.services.dynamodbv2.model.ListTagsOfResourceResult;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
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
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricAlarm;

/**
 * Turns per-region DynamoDB tables and backups and CloudWatch metrics and alarms into
 * CloudResource records. Each record carries common identification properties plus type-specific
 * ones and a console link.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {

  private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);

  /**
   * Listing calls cast this to AwsCostSavingCloudClientImpl, and getCloudClient() is cast to
   * AwsCloudClient. Both casts must hold for any discovery method to run.
   */
  private CostSavingCloudClient costSavingCloudClient;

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
}
