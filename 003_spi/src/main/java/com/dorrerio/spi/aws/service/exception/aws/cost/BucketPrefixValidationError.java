/*
 * Exception type under CloudServiceException. Its two constructors pass a message, or a message
 * and a cause, unchanged to the superclass constructor.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

import com.dorrerio.spi.aws.service.exception.CloudServiceException;

public class BucketPrefixValidationError extends CloudServiceException {
    
    private static final long serialVersionUID = 1L;

    public BucketPrefixValidationError(final String msg) {
        super(msg);
    }
    
    public BucketPrefixValidationError(final String msg, final Throwable t) {
        super(msg,t);
    }
}
