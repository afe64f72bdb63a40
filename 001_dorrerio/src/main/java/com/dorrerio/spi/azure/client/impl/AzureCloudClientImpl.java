/*
 * Creates the Azure data-source client and, on first request, builds one cost, cost-saving and
 * metric client each through CloudClientImplAdapter for the AZURE type. It then caches each one
 * and returns the same instance on every later call. Each getter uses double-checked locking on a
 * volatile field, and all three share the instance's monitor as their lock.
 */
package com.dorrerio.spi.azure.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientImplAdapter;
import com.dorrerio.spi.azure.client.AzureCloudClient;

public class AzureCloudClientImpl extends AzureCloudClient implements CloudClient {

  /**
   * Volatile so that a thread reading a non-null value outside the lock also sees the fully built
   * client the adapter returned.
   */
  private volatile CostCloudClient cccl;
  private volatile CostSavingCloudClient csccl;
  private volatile MetricCloudClient mccl;

  public AzureCloudClientImpl(DataSource azureDataSource) {

    // The cast needs an AzureDataSource; any other DataSource subtype fails here with a
    // ClassCastException before the superclass sees it.
    super((AzureDataSource) azureDataSource);
  }

  @Override
  public DataSourceType getDataSourceType() {
    return DataSourceType.AZURE;
  }

  @Override
  public CostCloudClient getCostCloudClient() {

    if (cccl == null) {
      synchronized (this) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building a client.
        if (cccl == null) {
          cccl = (CostCloudClient) CloudClientImplAdapter.getCloudClientImpl(this, CostCloudClient.class, getDataSourceType());
        }
      }
    }
    // After the first call this returns the cached object, so every caller shares one cost client
    // per Azure client.
    return cccl;
  }

  @Override
  public CostSavingCloudClient getCostSavingCloudClient() {

    if (csccl == null) {
      synchronized (this) {
        if (csccl == null) {
          csccl = (CostSavingCloudClient) CloudClientImplAdapter.getCloudClientImpl(this, CostSavingCloudClient.class, getDataSourceType());
        }
      }
    }
    return csccl;
  }

  @Override
  public MetricCloudClient getMetricCloudClient() {

    if (mccl == null) {
      synchronized (this) {
        if (mccl == null) {

          mccl = (MetricCloudClient) CloudClientImplAdapter.getCloudClientImpl(this, MetricCloudClient.class, getDataSourceType());
        }
      }
    }
    return mccl;
  }
}
