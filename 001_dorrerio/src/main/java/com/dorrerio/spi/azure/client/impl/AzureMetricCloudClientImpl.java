/*
 * Azure metric client that holds the AzureCloudClient it is given and sends authentication to it.
 * The constructor authenticates once against that client's Azure data source with
 * OperationType.NOOP. Region lookup logs its inputs and returns an empty list. The subkey is
 * empty, the dimension map and hierarchy posting are null, and the two generate methods do
 * nothing.
 */
package com.dorrerio.spi.azure.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.cds.model.HierarchyPosting;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureMetricCloudClientImpl implements MetricCloudClient {

  private static Logger logger = LogManager.getLogger(AzureMetricCloudClientImpl.class);

  private AzureCloudClient azureCloudClient;

      public AzureMetricCloudClientImpl(CloudClient azureCloudClient) {
          
        // The cast requires the passed CloudClient to also be an AzureCloudClient; otherwise
        // construction fails with a ClassCastException.
        this.azureCloudClient = (AzureCloudClient)azureCloudClient;
        // The response is not kept; this only runs authentication once, with the NOOP operation
        // type, as part of building the object.
        this.getAuthentication(this.azureCloudClient.getAzureDataSource(), OperationType.NOOP);
      }

      @Override
      public CloudClient getCloudClient() {
          // Returns the same object handed to the constructor, cast back to the CloudClient
          // interface.
          return (CloudClient)azureCloudClient;
      }

      @Override
      public DataSourceType getDataSourceType() {
          return DataSourceType.AZURE;
      }

      @Override
      public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
          // Every call goes to the wrapped client, which may be given a data source other than its
          // own.
          return azureCloudClient.authentication(dataSource, operationType);
      }

      @Override
      public HierarchyPosting getHierarchyPosting() {
          return null;
      }

      @Override
      public List<String> getRegions(String nsMetric, String accountName) {
    
        // Only logs the two inputs; callers always get an immutable empty list, so no region is
        // reported.
        logger.info("nsMetric: {}, accountName: {}", nsMetric, accountName);
        List<String> regions = Collections.emptyList();
        return regions;
      }

      @Override
      public String getSubkey(String namespaceCPMName, String subKey) {
          return "";
      }

      @Override
      public ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> generateDimensionMap(String region, String cpmName, String namespace)
        throws Exception {
    
        return null;
      }

      @Override
      public void generateDimMap(SubjectContext subjectCtx, List<MAttrCtx> mAttr, List<String> nameSpaceList) {
      }

      @Override
      public void generateResponseMap(SubjectContext subjectCtx, List<MAttrCtx> mAttr, List<String> nameSpaceList, String accountName) {
      }
}
