/*
 * Provides the GCP cloud client, which hands out cost, cost-saving and metric sub-clients built by
 * CloudClientImplAdapter from this client and the GCP data source type. Each getter uses
 * double-checked locking on this instance over a volatile field. Concurrent first calls therefore
 * build a sub-client once, and every later call returns the cached object without taking the lock.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientImplAdapter;
import com.dorrerio.spi.gcp.client.GcpCloudClient;

public class GcpCloudClientImpl extends GcpCloudClient implements CloudClient {
    /**
     * Volatile so that a thread reading the field outside the lock sees a fully built sub-client
     * once another thread has assigned it.
     */
    private volatile CostCloudClient costCloudClient;
    private volatile CostSavingCloudClient costSavingCloudClient;
    private volatile MetricCloudClient metricCloudClient;

    public GcpCloudClientImpl(DataSource gcpDataSource) {
            // The cast means only a GcpDataSource is accepted; any other DataSource fails here
            // with a ClassCastException.
            super((GcpDataSource) gcpDataSource);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.GCP;
    }

    @Override
    public CostCloudClient getCostCloudClient() {
        if (costCloudClient == null) {
            synchronized (this) {
                // Rechecked under the lock because a second thread may have waited at the lock
                // while the first built the sub-client.
                if (costCloudClient == null) {
                    // Passes this client in so the sub-client can reach it;
                    // GcpMetricCloudClientImpl, for example, casts the CloudClient it receives to
                    // GcpCloudClient.
                    costCloudClient = (CostCloudClient) CloudClientImplAdapter.getCloudClientImpl(
                            this, CostCloudClient.class, getDataSourceType());
                }
            }
        }
        return costCloudClient;
    }

    @Override
    public CostSavingCloudClient getCostSavingCloudClient() {
        if (costSavingCloudClient == null) {
            synchronized (this) {
                if (costSavingCloudClient == null) {
                    costSavingCloudClient = (CostSavingCloudClient) CloudClientImplAdapter.getCloudClientImpl(
                            this, CostSavingCloudClient.class, getDataSourceType());
                }
            }
        }
        return costSavingCloudClient;
    }

    @Override
    public MetricCloudClient getMetricCloudClient() {
        if (metricCloudClient == null) {
            synchronized (this) {
                if (metricCloudClient == null) {
                    metricCloudClient =   (MetricCloudClient) CloudClientImplAdapter.getCloudClientImpl(
                            this, MetricCloudClient.class, getDataSourceType());
                }
            }
        }
        return metricCloudClient;
    }
}
