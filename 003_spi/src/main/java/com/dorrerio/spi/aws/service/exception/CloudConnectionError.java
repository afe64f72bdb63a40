/*
 * A separate CloudServiceException subtype; both constructors only forward the message, and the
 * cause if given, to the superclass.
 */
package com.dorrerio.spi.aws.service.exception;

public class CloudConnectionError extends CloudServiceException {
    private static final long serialVersionUID = 1L;

    public CloudConnectionError(final String message) {
	super(message);
    }

    public CloudConnectionError(final String message, final Throwable cause) {
	super(message, cause);
    }
}
