/*
 * Subtype of ResourceNotFound, so code that catches ResourceNotFound also catches this. Its
 * constructors pass a message, and optionally a cause, to the superclass.
 */
package com.dorrerio.spi.aws.service.exception.aws.recommendation;

import com.dorrerio.spi.aws.service.exception.ResourceNotFound;

public class UnknownRecommendationException extends ResourceNotFound {
    
    
    private static final long serialVersionUID = 1L;

    public UnknownRecommendationException(final String msg) {
        super(msg);
    }
    
    public UnknownRecommendationException(final String msg, final Throwable t) {
        super(msg,t);
    }
    
}
