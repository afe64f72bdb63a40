/*
 * Binds the shared cost-data workflow to GCP: the constructor hands the data source config to the
 * superclass, getDataSourceType reports GCP, and account lookup, report listing and report
 * download pass straight through to the inherited costCloudClient field and return its results
 * unchanged.
 */
package com.dorrerio.spi.gcp.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.AbstractCostDataService;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.service.CostDataService;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * GCP implementation of the cost data service.
 */
public class GcpCostDataService extends AbstractCostDataService implements CostDataService {

    public GcpCostDataService(CloudDataSource<DataSource> dsConfig) {
        super(dsConfig);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.GCP;
    }

    @Override
    public DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig, OperationType opType) {
        // Overridden only to delegate, so authentication behaves exactly as the superclass defines
        // it for the same config and operation type.
        return super.authentication(dsConfig, opType);
    }

    @Override
    public String getAccountId() throws Exception {
        return costCloudClient.getAccountId();
    }

    @Override
    public Map<String, List<CloudBucketDataInfo>> getReportFiles() {
        return costCloudClient.getReportFiles();
    }

    @Override
    public boolean downloadReportFile(String reportName, File targetFile) {
        // The success flag comes directly from the client; nothing here retries or removes a
        // partly written targetFile.
        return costCloudClient.downloadReportFile(reportName, targetFile);
    }
}
