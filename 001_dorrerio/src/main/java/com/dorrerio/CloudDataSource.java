package com.dorrerio;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.costOptimizationConfig.CostOptimizationConfig;

/**
 * One stored data-source record of the dataSource collection:
 * {dataSourceType, dataSource:{name, ...}, coc:{vpaConfig:[...], kprList:[...]}}. T is left open
 * and carries no JSON type information: bound as a raw class, dataSource becomes a Map, while
 * CommonUtil.findAllDataSources puts the typed DataSource subclass that dataSourceType names.
 */
public class CloudDataSource<T> {
    private DataSourceType dataSourceType;
    private T dataSource;
    /**
     * A stored record has no operation pending, so it starts as NOOP.
     */
    private OperationType operationType = OperationType.NOOP;
    private CostOptimizationConfig coc;

    public CloudDataSource() {
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public T getDataSource() {
        return dataSource;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public CostOptimizationConfig getCoc() {
        return coc;
    }

    public void setDataSourceType(final DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setDataSource(final T dataSource) {
        this.dataSource = dataSource;
    }

    public void setOperationType(final OperationType operationType) {
        this.operationType = operationType;
    }

    public void setCoc(final CostOptimizationConfig coc) {
        this.coc = coc;
    }

    @Override
    public String toString() {
        return "CloudDataSource(dataSourceType=" + this.getDataSourceType() + ", dataSource=" + this.getDataSource()
                + ", operationType=" + this.getOperationType() + ", coc=" + this.getCoc() + ")";
    }
}
