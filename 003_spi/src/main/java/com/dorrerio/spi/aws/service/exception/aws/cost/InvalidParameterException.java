/*
 * Checked exception that takes a message plus a cause and passes both to Exception.
 */
package com.dorrerio.spi.aws.service.exception.aws.cost;

public class InvalidParameterException extends Exception {
	
	public InvalidParameterException (String message , Throwable cause) {
		super (message , cause) ;
	}
}
