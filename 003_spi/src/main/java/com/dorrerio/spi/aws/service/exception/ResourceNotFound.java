package com.dorrerio.spi.aws.service.exception;

/**
 * A cloud resource, server or record the caller asked for could not be had.
 */
public class ResourceNotFound extends CloudServiceException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFound(final String message) {
	super(message);
    }

    public ResourceNotFound(final String message, final Throwable cause) {
	super(message, cause);
    }
}
