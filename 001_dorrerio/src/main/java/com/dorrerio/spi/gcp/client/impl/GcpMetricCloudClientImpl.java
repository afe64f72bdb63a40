/*
 * Implements the GCP metric sub-client by wrapping the GcpCloudClient it is built with and routing
 * authentication to that client. MetricDataReqHandler.executeQuery later reaches the same wrapped
 * client through getCloudClient to obtain its MetricServiceClient, so the object passed in here is
 * the one every query runs through.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.cds.model.HierarchyPosting;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcpMetricCloudClientImpl implements MetricCloudClient {

        private static Logger logger = LogManager.getLogger(GcpMetricCloudClientImpl.class);
        private GcpCloudClient gcpCloudClient;
        
        public GcpMetricCloudClientImpl(CloudClient gcpCloudClient)
        {
            // The constructor argument must be a GcpCloudClient; anything else throws a
            // ClassCastException before authentication is attempted.
            this.gcpCloudClient=(GcpCloudClient)gcpCloudClient;
            // Authenticates in NOOP mode against the wrapped client's own data source as part of
            // construction. The response is discarded, so only an exception thrown by
            // authentication stops the object from being created.
            getAuthentication(this.gcpCloudClient.getGcpDataSource(),OperationType.NOOP);
        }
        
        @Override
        public CloudClient getCloudClient() {
            // Returns the very instance given to the constructor, which is why callers can cast it
            // back to GcpCloudClient.
            return  (CloudClient) gcpCloudClient;
        }

        @Override
        public DataSourceType getDataSourceType() {
            return DataSourceType.GCP;
        }

        @Override
        public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
            // The data source and operation type are handed through unchanged, so the caller
            // chooses which data source is checked, not necessarily the wrapped one.
            return gcpCloudClient.authentication(dataSource, operationType);
        }

        @Override
        public HierarchyPosting getHierarchyPosting() {
            return null;
        }

        @Override
        public List<String> getRegions(String nsMetric, String accountName) {
            return null;
        }

        @Override
        public ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> generateDimensionMap(String region, String cpmName, String namespace) throws Exception {
            return null;
        }

        @Override
        public String getSubkey(String namespaceCPMName, String subKey) {
            return null;
        }

        @Override
        public void generateDimMap(SubjectContext subjectCtx, List<MAttrCtx> mAttr, List<String> nameSpaceList) {
        }

        @Override
        public void generateResponseMap(SubjectContext subjectCtx, List<MAttrCtx> mAttr, List<String> nameSpaceList, String accountName) {
        }
}
