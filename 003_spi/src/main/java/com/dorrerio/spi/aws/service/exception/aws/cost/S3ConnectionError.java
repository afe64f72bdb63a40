/*
 * Exception type under CloudServiceException. Its constructors pass a message, with or without a
 * cause, directly to the superclass.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

import com.dorrerio.spi.aws.service.exception.CloudServiceException;

public class S3ConnectionError extends CloudServiceException {
    
    
    private static final long serialVersionUID = 1L;

    public S3ConnectionError(final String msg) {
        super(msg);
    }
    
    public S3ConnectionError(final String msg, final Throwable t) {
        super(msg, t);
    }
}
