/*
 * Gives AWS access to cost reports through the CostDataService contract. The data-source
 * configuration goes to the superclass constructor. The account id, report listing and report
 * download calls go straight to costCloudClient, and their results are returned unchanged.
 */
package com.dorrerio.spi.aws.service;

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

public class AwsCostDataService extends AbstractCostDataService implements CostDataService {

    public AwsCostDataService(final CloudDataSource<DataSource> dsConfig) {
        super(dsConfig);
    }

    public DataSourceType getDataSourceType() {
        return DataSourceType.AWS;
    }

    @Override
    public DataSourceOpResponse authentication(final CloudDataSource<DataSource> dsConfig, final OperationType operationType) {
        // Adds no AWS-specific checks, so authentication behaves exactly as
        // AbstractCostDataService implements it.
        return super.authentication(dsConfig, operationType);
    }

    public String getAccountId() throws Exception {
        return costCloudClient.getAccountId();
    }

    /**
     * Report files are grouped under string keys exactly as the client returns them.
     */
    public Map<String, List<CloudBucketDataInfo>> getReportFiles() {
        return costCloudClient.getReportFiles();
    }

    /**
     * Passes through the client's success flag for writing the named report into the given file.
     */
    public boolean downloadReportFile(final String reportName, final File file) {
        return costCloudClient.downloadReportFile(reportName, file);
    }

}
