package com.dorrerio.spi;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstract base class for services that need to fetch cost data.
 * <p>
 * This class centralizes the logic for obtaining a CostCloudClient for a data source.
 * </p>
 */
public abstract class AbstractCostDataService {
	 private static final Logger logger = LogManager.getLogger(AbstractCostDataService.class);

    protected CostCloudClient costCloudClient;

    /**
     * Constructs the service and initializes the client with a NOOP operation.
     *
     * @param dsConfig The data source configuration.
     */
    public AbstractCostDataService(CloudDataSource<DataSource> dsConfig) {
        // Initialize the client without a specific operation type on construction.
        authentication(dsConfig, OperationType.NOOP);
    }

    /**
     * Authenticates the data source and initializes the CostCloudClient.
     *
     * @param dsConfig The data source configuration.
     * @param operationType The type of operation; NOOP skips authentication.
     * @return A DataSourceOpResponse containing the outcome of the operation, or null for NOOP.
     */
	protected DataSourceOpResponse authentication(CloudDataSource<DataSource> dsConfig,
			OperationType operationType) {
		// Every call logs the configuration and then resolves a fresh client from the data source,
		// including the NOOP call made by the constructor.
		logger.info("dsConfig:{}",dsConfig);
	
		CloudClient cloudClient = CloudClientAdapter.getCloudClient(dsConfig.getDataSource());
		// This local shadows the field. The field is assigned only for NOOP or after a 201
		// response, so on any other status it keeps its previous value, which is null right after
		// construction.
		CostCloudClient costCloudClient = cloudClient.getCostCloudClient();
		DataSourceOpResponse dataSourceOpResponse = null;
		if (operationType != OperationType.NOOP) {
			dataSourceOpResponse = costCloudClient.getAuthentication(dsConfig.getDataSource(), dsConfig.getOperationType());
			// If authentication was successful, store the client for use.
			if (dataSourceOpResponse.getConnectionStatus() != null && dataSourceOpResponse.getConnectionStatus().getHttpCode() == 201) {
				this.costCloudClient = costCloudClient;
			}
		} else {
			// For NOOP, just initialize the client without performing an operation.
			this.costCloudClient = costCloudClient;
		}
		// This is null for NOOP, so callers must check it before reading a status.
		return dataSourceOpResponse;
	}
}
