/*
 * Checked exception carrying only a message, which goes straight to Exception.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class ReadTimeoutException extends Exception {
    
    public ReadTimeoutException(String s) {
        super(s);
    }
}
