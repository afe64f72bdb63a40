/*
 * Checked exception created from a message alone, with no cause.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class ConnectTimeoutException extends Exception {
    
    public ConnectTimeoutException(String s) {
        super(s);
    }
}
