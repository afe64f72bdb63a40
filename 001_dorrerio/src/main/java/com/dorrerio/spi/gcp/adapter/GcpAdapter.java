/*
 * Turns a metric data query into a Google Cloud Monitoring ListTimeSeriesRequest, runs it and
 * converts the paged time-series response into a GetMetricDataResponseDTO. A MetricDataReqHandler
 * builds the request, using the project id from the wrapped client's GcpDataSource, and then
 * executes it. A MetricDataResHandler maps the result back using the same tags, namespaces,
 * account and region. Any exception along the way is logged, and the method returns the empty
 * response object created at the start instead of throwing.
 */
package com.dorrerio.spi.gcp.adapter;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.dorrerio.spi.gcp.handler.MetricDataReqHandler;
import com.dorrerio.spi.gcp.handler.MetricDataResHandler;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.monitoring.v3.ListTimeSeriesRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcpAdapter {

    private MetricCloudClient metricCloudClient;

    private static Logger logger = LogManager.getLogger(GcpAdapter.class);

    /**
     * Static, so the repository is fetched from DBManagerFactory once, when the class is
     * initialised, and is shared by every instance.
     */
    public static CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

    public GcpAdapter(MetricCloudClient metricCloudClient) {
        this.metricCloudClient = metricCloudClient;
    }

    public GetMetricDataResponseDTO getCloudMetricData(String region, long st, long et, int viewBy, List<List<SubjectTags>> tags,List<String> nameSpaceList, String accountName, String cpmName) {

        GetMetricDataResponseDTO getMetricDataResponseDTO = new GetMetricDataResponseDTO();
        try {
            // The cast needs the wrapped client's cloud client to be a GcpCloudClient. If it is
            // not, the ClassCastException is caught below and the empty DTO is returned.
            GcpDataSource gcpDataSource = ((GcpCloudClient) metricCloudClient.getCloudClient()).getGcpDataSource();
            MetricDataReqHandler reqHandler = new MetricDataReqHandler();
            ListTimeSeriesRequest gcpRequest = reqHandler.createRequest(region, st, et, viewBy, tags, nameSpaceList,accountName, cpmName,gcpDataSource.getProjectId());

            if(logger.isTraceEnabled()){
                logger.trace("ListTimeSeriesRequest gcpRequest: {}",gcpRequest);
            }

            MetricServiceClient.ListTimeSeriesPagedResponse gcpResponse = reqHandler.executeQuery(metricCloudClient ,gcpRequest,accountName);
            if(logger.isTraceEnabled()){
                logger.trace("ListTimeSeriesPagedResponse gcpResponse" + gcpResponse);
            }

            MetricDataResHandler resHandler = new MetricDataResHandler();
            getMetricDataResponseDTO = resHandler.createResponse(gcpResponse, cpmName, tags,nameSpaceList,accountName,region);
            if(logger.isTraceEnabled()){
                logger.trace("GetMetricDataRequest gcpResponse: {}",getMetricDataResponseDTO);
            }

        }catch (Exception e){
            logger.error("failed to get gcpResponse:  ",e.getMessage(),"  ",e);
        }
        return getMetricDataResponseDTO;
    }
}
