/*
 * Checked exception that requires both a message and a cause.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class CloudConnectionException extends Exception {
	
	public CloudConnectionException (String message , Throwable cause) {
		super (message , cause) ;
	}
}
