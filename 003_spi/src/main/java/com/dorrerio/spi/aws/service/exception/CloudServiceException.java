package com.dorrerio.spi.aws.service.exception;

/**
 * Base of the cloud service errors. Unchecked, so the cost clients can raise its subtypes from
 * methods that declare no exceptions.
 */
public class CloudServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CloudServiceException(final String message) {
	super(message);
    }

    public CloudServiceException(final String message, final Throwable cause) {
	super(message, cause);
    }
}
