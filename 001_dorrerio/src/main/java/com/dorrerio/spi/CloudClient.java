/*
 * Groups a data source type's cost, cost-saving and metric clients behind a single entry point.
 */
package com.dorrerio.spi;

import com.dorrerio.common.constant.DataSourceType;

public interface CloudClient {
    
    DataSourceType getDataSourceType();
    
    CostCloudClient getCostCloudClient();
    CostSavingCloudClient getCostSavingCloudClient();
    MetricCloudClient getMetricCloudClient();
}
