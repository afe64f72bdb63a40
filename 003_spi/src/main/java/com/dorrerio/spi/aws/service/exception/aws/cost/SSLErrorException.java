/*
 * Checked exception constructed from a message only, without a cause.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class SSLErrorException extends Exception {
    
    public SSLErrorException(String s) {
        super(s);
    }
}
