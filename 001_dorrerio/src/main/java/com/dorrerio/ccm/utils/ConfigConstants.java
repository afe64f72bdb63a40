package com.dorrerio.ccm.utils;

/**
 * Names of the configuration database and of the collections the metric jobs use.
 */
public final class ConfigConstants {
    private ConfigConstants() {
    }

    /**
     * The database every part uses; a null database argument means this one.
     */
    public static String getMongodbName() {
        return "config_db";
    }

    /**
     * The time-series collection of fetched resource metric points.
     */
    public static String getMetricCollectionName() {
        return "resource_metrics";
    }

    /**
     * The collection that keeps, per data source, when metrics were last fetched or tried.
     */
    public static String getResourceMetricUpdateTime() {
        return "ds_attempt";
    }

    /**
     * The collection of discovered cloud resources whose metrics are fetched.
     */
    public static String getResourceCollectionName() {
        return "cloud_resources";
    }
}
