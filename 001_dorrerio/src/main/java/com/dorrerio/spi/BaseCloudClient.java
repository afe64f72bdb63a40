/*
 * Each implementation reports its data source type, exposes a CloudClient, and authenticates a
 * data source for a given operation type.
 */
package com.dorrerio.spi;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.dto.DataSourceOpResponse;

public interface BaseCloudClient
{
    public DataSourceType getDataSourceType();
    
    public CloudClient getCloudClient();
    
    public DataSourceOpResponse getAuthentication(DataSource cloudDataSource, OperationType operationType);
    
}
