package com.dorrerio.spi.aws.service.exception.aws.cost;

/**
 * Checked exception for a wait on a cloud resource that ended without success, carrying the
 * reason the service gave.
 */
public class WaiterException extends Exception {

    private final String reason;

    public WaiterException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
