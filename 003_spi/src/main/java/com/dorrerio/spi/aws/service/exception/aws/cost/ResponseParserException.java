/*
 * Checked exception built from a single message string, with no cause.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class ResponseParserException extends Exception {
    
    public ResponseParserException(String s) {
        super(s);
    }
}
