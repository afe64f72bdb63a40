package com.dorrerio.kubeopt.karpenter.common.model;

import com.dorrerio.DataSource;

import java.util.Map;

/**
 * The core data-source record with its name: dataSource.name, read from the Map that a raw
 * binding gives or from the typed DataSource.
 */
public class CloudDataSource<T> extends com.dorrerio.CloudDataSource<T> {

    public String getName() {
        T dataSource = getDataSource();
        if (dataSource instanceof Map) {
            return (String) ((Map<?, ?>) dataSource).get("name");
        }
        return dataSource == null ? null : ((DataSource) dataSource).getName();
    }
}
