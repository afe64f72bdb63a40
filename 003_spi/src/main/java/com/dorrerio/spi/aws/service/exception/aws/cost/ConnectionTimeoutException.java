/*
 * Checked exception whose only constructor takes both a message and a cause.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class ConnectionTimeoutException extends Exception {
    
    public ConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
