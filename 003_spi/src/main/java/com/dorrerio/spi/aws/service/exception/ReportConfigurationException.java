/*
 * Its own CloudServiceException subtype, so it can be caught apart from the others; the
 * constructors just forward message and cause.
 */
package com.dorrerio.spi.aws.service.exception;

public class ReportConfigurationException extends CloudServiceException {
    private static final long serialVersionUID = 1L;

    public ReportConfigurationException(final String message) {
	super(message);
    }

    public ReportConfigurationException(final String message, final Throwable cause) {
	super(message, cause);
    }
}
