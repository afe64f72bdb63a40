package com.dorrerio.spi.aws.service.exception.aws.cost;

/**
 * Checked exception for a request the cloud rejected, carrying the service's error code (for
 * example RequestLimitExceeded).
 */
public class ClientErrorException extends Exception {

    private final String errorCode;

    public ClientErrorException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
