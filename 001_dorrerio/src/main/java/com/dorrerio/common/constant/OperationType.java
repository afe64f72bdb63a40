package com.dorrerio.common.constant;

/**
 * What is being done to a data source when its connection is checked. NOOP checks the connection
 * without changing any cached client.
 */
public enum OperationType {
    CREATE,
    UPDATE,
    DELETE,
    NOOP
}
