/*
 * Exception type under CloudServiceException. Both constructors hand the message, and the cause
 * when one is given, straight to the superclass and add no state of their own.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

import com.dorrerio.spi.aws.service.exception.CloudServiceException;

public class BucketNameValidationError extends CloudServiceException {
    
    
    private static final long serialVersionUID = 1L;

    public BucketNameValidationError(final String msg) {
        super(msg);
    }
    
    public BucketNameValidationError(final String msg, final Throwable t) {
        super(msg,t);
    }
}
