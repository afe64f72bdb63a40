/*
 * Implements MetricDataService for AWS by building an AwsAdapter around the metric client that
 * CloudClientAdapter returns for the data source. Hierarchy, metric data and tag queries are then
 * forwarded to that adapter. The constructor runs authentication in NOOP mode, which installs an
 * adapter without a remote check, so every query method has an adapter to call. Later
 * authentication calls with another operation type verify credentials first and replace the
 * adapter only on a 201 status; otherwise the previous adapter stays in use.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.aws.adapter.AwsAdapter;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsMetricDataService implements MetricDataService {
  private static final Logger logger = LogManager.getLogger(AwsMetricDataService.class);

  /**
   * Shared by all instances and obtained from DBManagerFactory once, when the class is first
   * initialised.
   */
  public static CrudRepository curdRepository = DBManagerFactory.getDBManagerInstance().getRepository();

  /**
   * Replaced by authentication and read by every query method.
   */
  private AwsAdapter awsAdapter;

  public AwsMetricDataService(CloudDataSource<DataSource> dsConfig){
    authentication(dsConfig, OperationType.NOOP);
  }

  @Override
  public DataSourceType getDataSourceType() {
    return DataSourceType.AWS;
  }

  /**
   * Returns null in NOOP mode because no remote check runs. Otherwise the check is passed the
   * operation type stored in dsConfig, not the operationType argument, which only decides whether
   * the check runs at all.
   */
  @Override
  public DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig, OperationType operationType) {
    logger.info("dsConfig:{}", dsConfig);
    CloudClient cloudClient = CloudClientAdapter.getCloudClient(dsConfig.getDataSource());
    MetricCloudClient metricCloudClient = cloudClient.getMetricCloudClient();

    DataSourceOpResponse dataSourceOpResponse = null;

    if (operationType != OperationType.NOOP) {
      dataSourceOpResponse = metricCloudClient.getAuthentication(dsConfig.getDataSource(), dsConfig.getOperationType());

      // A status with no connection status, or any HTTP code other than 201, keeps the old
      // adapter.
      if (dataSourceOpResponse.getConnectionStatus() != null && dataSourceOpResponse.getConnectionStatus().getHttpCode() == 201) 
        awsAdapter = new AwsAdapter(metricCloudClient);
    } else {
      awsAdapter = new AwsAdapter(metricCloudClient);
    }

    return dataSourceOpResponse;
  }

  @Override
  public HierarchicalResponseDTO getMetricHierarchy(HierarchicalRequestDTO hierarchicalReqDTO) {
    HierarchicalResponseDTO responseObj = awsAdapter.getCloudMetricHierarchy(hierarchicalReqDTO);
    logger.info("Subject Info: {}", responseObj);
    return responseObj;
  }  

  @Override
  public DataResponseDTO getMetricsData(DataContextRequestDTO dataCtxReq) {
    logger.info("Data Request Info: {}", dataCtxReq.toString());
    DataResponseDTO dataResObj = awsAdapter.getCloudMetricData(dataCtxReq); 
    // The guard means the response's toString runs only when debug logging is enabled.
    if (logger.isDebugEnabled())
      logger.debug("Data Response Info: {}", dataResObj.toString());

    return dataResObj;
  }

  @Override
  public GetMetricDataResponseDTO getMetricsData(String region, long st, long et, int viewBy, List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String cpmName) {
    GetMetricDataResponseDTO getMetricDataResponseDTO = awsAdapter.getCloudMetricData(region, st, et, viewBy, tags, nameSpaceList,accountName,cpmName );
    return getMetricDataResponseDTO;
  }

  /**
   * Provides no metadata for AWS; every metadata type yields an immutable empty map.
   */
  @Override
  public Map<String, Object> getCloudMetadata(MetadataType metadataType) {
    return Collections.emptyMap();
  }

  @Override
  public List<String> getTagKeys(List<MAttrCtx> mAttr){
    return awsAdapter.getTagKeys(mAttr);
  }

  @Override
  public List<String> getTagValues(List<MAttrCtx> mAttr, String tagKey){
    return awsAdapter.getTagValues(mAttr, tagKey);
  }
}
