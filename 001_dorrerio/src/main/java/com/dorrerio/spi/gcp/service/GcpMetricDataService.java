/*
 * Serves GCP metric data requests through a GcpAdapter built around the metric sub-client of the
 * data source's CloudClient. The constructor authenticates in NOOP mode, which builds that adapter
 * without contacting the data source. getMetricsData with explicit parameters then delegates to
 * the adapter. With any other operation type, the adapter is replaced only when authentication
 * reports HTTP 201.
 */
package com.dorrerio.spi.gcp.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.gcp.adapter.GcpAdapter;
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

public class GcpMetricDataService implements MetricDataService {

    private static final Logger logger = LogManager.getLogger(GcpMetricDataService.class);

    /**
     * Set only by authentication; a later call that does not get a 201 leaves the earlier adapter
     * in place.
     */
    private GcpAdapter gcpAdapter;

    public GcpMetricDataService(CloudDataSource<DataSource> dsConfig) {
        // Must run here so gcpAdapter is already set before getMetricsData dereferences it.
        authentication(dsConfig, OperationType.NOOP);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.GCP;
    }

    @Override
    public DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig, OperationType operationType) {
        // Logs the whole configuration object via its toString.
        logger.info("dsConfig:{}", dsConfig);
        CloudClient cloudClient = CloudClientAdapter.getCloudClient(dsConfig.getDataSource());
        MetricCloudClient metricCloudClient = cloudClient.getMetricCloudClient();
        // Stays null in NOOP mode, so NOOP callers, including the constructor, get a null
        // response.
        DataSourceOpResponse dataSourceOpResponse = null;
        if (operationType != OperationType.NOOP) {
            // The operationType argument only decides whether to authenticate; the operation type
            // sent to the sub-client is taken from dsConfig instead.
            dataSourceOpResponse = metricCloudClient.getAuthentication(dsConfig.getDataSource(), dsConfig.getOperationType());
            // Only status code 201 counts as success here; for example, a 200, or a response with
            // no connection status, keeps the current adapter and just returns the response.
            if (dataSourceOpResponse.getConnectionStatus() != null && dataSourceOpResponse.getConnectionStatus().getHttpCode() == 201) {
                this.gcpAdapter = new GcpAdapter(metricCloudClient);
            }
        } else {
            // In NOOP mode the adapter is always rebuilt from the current metric sub-client, with
            // no authentication call.
            this.gcpAdapter = new GcpAdapter(metricCloudClient);
        }
        return dataSourceOpResponse;
    }

    @Override
    public HierarchicalResponseDTO getMetricHierarchy(HierarchicalRequestDTO hierarchicalReqDTO) {
        return null;
    }

    @Override
    public DataResponseDTO getMetricsData(DataContextRequestDTO dataCtxReq) {
        return null;
    }

    @Override
    public GetMetricDataResponseDTO getMetricsData(String region, long st, long et, int viewBy, List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String cpmName) {
        // All arguments are forwarded unchanged to the adapter, which builds and runs the GCP
        // query and returns its mapped result.
        GetMetricDataResponseDTO getMetricDataResponseDTO = this.gcpAdapter.getCloudMetricData(region, st, et, viewBy, tags, nameSpaceList, accountName, cpmName);
        return getMetricDataResponseDTO;

    }

    @Override
    public Map<String, Object> getCloudMetadata(MetadataType metadataType) {
        return null;
    }

    @Override
    public List<String> getTagKeys(List<MAttrCtx> mAttr) {
        return null;
    }

    @Override
    public List<String> getTagValues(List<MAttrCtx> mAttr, String tagKey) {
        return null;
    }
}
