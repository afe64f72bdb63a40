package com.dorrerio.common.constant;

/**
 * The slots of the in-process CacheManagerService.
 */
public enum CacheType {
    SUBSCRIPTION,
    RESOURCE,
    PRICING,
    GCPSKU
}
