package com.dorrerio.spi;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.dto.DataSourceOpResponse;

/**
 * This interface represents dataservice that provides general data related function like test connection etc 
 */

public interface DataService
{
    public DataSourceType getDataSourceType();
    
    /**
     * Takes the CloudDataSource wrapper, while BaseCloudClient.getAuthentication takes a bare
     * DataSource.
     */
    public DataSourceOpResponse authentication(CloudDataSource<DataSource> cloudDataSource, OperationType operationType);    

}
