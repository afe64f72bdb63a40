/*
 * Wraps an AWS data source as a CloudClient and hands out cost, cost-saving and metric
 * sub-clients. Each sub-client is built on first request by CloudClientImplAdapter, which is given
 * this client, the wanted interface and the AWS type. The result is cached in its own volatile
 * field so later calls reuse it.
 */
package com.dorrerio.spi.aws.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CloudClientImplAdapter;
import com.dorrerio.spi.aws.client.AwsCloudClient;

public class AwsCloudClientImpl extends AwsCloudClient implements CloudClient {

    /**
     * Volatile so the double-checked locking in the getters publishes a fully built sub-client to
     * other threads.
     */
    private volatile CostCloudClient cccl;
    private volatile CostSavingCloudClient csccl;
    private volatile MetricCloudClient mccl;

    public AwsCloudClientImpl(DataSource awsDataSource) {

        // The cast throws ClassCastException unless the data source is an AwsDataSource.
        super((AwsDataSource) awsDataSource);

    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.AWS;
    }

    @Override
    public CostCloudClient getCostCloudClient() {
        // The first check skips the lock once the client exists; the second, inside the lock,
        // stops two threads that both saw null from building two. A null from the adapter leaves
        // the field empty, so the next call tries again.
        if (cccl == null) {
            synchronized (this) {
                if (cccl == null) {
                    cccl = (CostCloudClient) CloudClientImplAdapter.getCloudClientImpl(this, CostCloudClient.class, getDataSourceType());
                }
            }
        }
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
