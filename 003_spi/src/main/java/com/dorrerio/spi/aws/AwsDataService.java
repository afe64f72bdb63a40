package com.dorrerio.spi.aws;

import com.dorrerio.aws.model.AwsDataSource;

/**
 * Base class for AWS service components providing common access to the DataSource.
 */
public abstract class AwsDataService {

	/**
	 * The AWS DataSource model.
	 */
	protected AwsDataSource awsDataSource;

	/**
	 * Constructs the service with the given model.
	 * 
	 * @param awsDataSource The configured AwsDataSource.
	 */
	protected AwsDataService(AwsDataSource awsDataSource) {
		// The model is stored as given, and subclasses read this field directly.
		this.awsDataSource = awsDataSource;
	}
}
