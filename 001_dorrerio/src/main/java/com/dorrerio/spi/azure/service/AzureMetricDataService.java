/*
 * Serves metric requests for the Azure data source by handing each call to an AzureAdapter built
 * around the metric client that CloudClientAdapter resolves for the configured data source. The
 * constructor runs authentication in NOOP mode, so an adapter exists as soon as the object is
 * built, without any remote authentication check. A later authentication call with another
 * operation type asks the metric client to authenticate and replaces the adapter only when it gets
 * HTTP 201. Every query method reads the shared adapter field, so authentication must have set it
 * before any query runs.
 */
package com.dorrerio.spi.azure.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.azure.adapter.AzureAdapter;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureMetricDataService implements MetricDataService {

    private static final Logger logger = LogManager.getLogger(AzureMetricDataService.class);
    /**
     * Shared by every query method. It is replaced on each NOOP authentication and on each
     * authentication that returns 201, and left unchanged otherwise.
     */
    private AzureAdapter azureAdapter;

    public AzureMetricDataService(CloudDataSource<DataSource> dsConfig) {
        authentication(dsConfig, OperationType.NOOP);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.AZURE;
    }

    @Override
    public DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig, OperationType operationType) {

        logger.info("dsConfig:{}", dsConfig);

        // The client is looked up from the data source on every authentication call, so each call
        // can rebind the adapter to whatever client the lookup returns.
        CloudClient cloudClient = CloudClientAdapter.getCloudClient(dsConfig.getDataSource());
        MetricCloudClient metricCloudClient = cloudClient.getMetricCloudClient();
        DataSourceOpResponse dataSourceOpResponse = null;
        // NOOP skips the remote check, always builds the adapter and returns null. Any other type
        // calls getAuthentication, passing the operation type held in dsConfig rather than this
        // parameter.
        if (operationType != OperationType.NOOP) {
            dataSourceOpResponse = metricCloudClient.getAuthentication(dsConfig.getDataSource(), dsConfig.getOperationType());
            // A null connection status or any code other than 201 keeps the adapter from the
            // previous NOOP or successful call. The response is still returned to the caller.
            if (dataSourceOpResponse.getConnectionStatus() != null && dataSourceOpResponse.getConnectionStatus().getHttpCode() == 201) {
                azureAdapter = new AzureAdapter(metricCloudClient);
            }
        } else {
            azureAdapter = new AzureAdapter(metricCloudClient);
        }
        return dataSourceOpResponse;
    }

    @Override
    public HierarchicalResponseDTO getMetricHierarchy(HierarchicalRequestDTO hierarchicalReqDTO) {
        return azureAdapter.getCloudMetricHierarchy(hierarchicalReqDTO);
    }

    @Override
    public DataResponseDTO getMetricsData(DataContextRequestDTO dataCtxReq) {
        return azureAdapter.getCloudMetricData(dataCtxReq);
    }

    @Override
    public GetMetricDataResponseDTO getMetricsData(String region, long st, long et, int viewBy, List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String cpmName) {

        GetMetricDataResponseDTO getMetricDataResponseDTO = azureAdapter.getCloudMetricData(accountName,cpmName,tags,st,et,viewBy);
        return getMetricDataResponseDTO;
    }

    @Override
    public Map<String, Object> getCloudMetadata(MetadataType metadataType) {
        return azureAdapter.getCloudMetadata(metadataType);
    }

    @Override
    public List<String> getTagKeys(List<MAttrCtx> mAttr) {
        return azureAdapter.getTagKeys(mAttr);
    }

    @Override
    public List<String> getTagValues(List<MAttrCtx> mAttr, String tagKey) {
        return azureAdapter.getTagValues(mAttr, tagKey);
    }
}
