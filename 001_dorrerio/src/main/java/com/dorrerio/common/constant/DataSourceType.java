package com.dorrerio.common.constant;

/**
 * The cloud of a data source. The adapters match name() without case against the prefix of a
 * class's simple name (Aws..., Azure..., Gcp...).
 */
public enum DataSourceType {
    AWS,
    AZURE,
    GCP
}
