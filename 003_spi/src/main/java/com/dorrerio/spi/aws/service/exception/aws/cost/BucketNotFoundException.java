package com.dorrerio.spi.aws.service.exception.aws.cost;

import com.dorrerio.spi.aws.service.exception.CloudServiceException;

/**
 * Raised when the export bucket does not exist or cannot be reached.
 */
public class BucketNotFoundException extends CloudServiceException {
    private static final long serialVersionUID = 1L;

    public BucketNotFoundException(final String msg) {
        super(msg);
    }
}
