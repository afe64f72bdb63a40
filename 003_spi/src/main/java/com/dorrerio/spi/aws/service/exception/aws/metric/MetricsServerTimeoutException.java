/*
 * Exception type that extends ResourceNotFound, so any handler of ResourceNotFound also catches
 * it. Both constructors forward the message, and the optional cause, unchanged.
 */
package com.dorrerio.spi.aws.service.exception.aws.metric;

import com.dorrerio.spi.aws.service.exception.ResourceNotFound;

public class MetricsServerTimeoutException extends ResourceNotFound {
    
    
    private static final long serialVersionUID = 1L;

    public MetricsServerTimeoutException(final String msg) {
        super(msg);
    }
    
    public MetricsServerTimeoutException(final String msg, final Throwable t) {
        super(msg,t);
    }
    
}
