/*
 * Gives the AWS data source its own credential-file type, adding nothing.
 */
package com.dorrerio.aws.model;

import com.dorrerio.cds.model.DataSourceCredentialFile;

public class AwsCredentialFile extends DataSourceCredentialFile {
    public AwsCredentialFile() {
    }
}
