/*
 * A distinct CloudServiceException subtype; its constructors only pass the message and the
 * optional cause up to the superclass.
 */
package com.dorrerio.spi.aws.service.exception;

public class CloudSettingNotSupported extends CloudServiceException {

    private static final long serialVersionUID = 1L;

    public CloudSettingNotSupported(String message) {
        super(message);
    }

    public CloudSettingNotSupported(String message, Throwable cause) {
        super(message, cause);
    }
}
