package com.dorrerio.common.constant;

/**
 * Kinds of cloud metadata a MetricDataService can return.
 */
public enum MetadataType {
    SUBSCRIPTIONS
}
