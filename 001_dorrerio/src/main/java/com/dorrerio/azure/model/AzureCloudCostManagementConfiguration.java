/*
 * Lombok-generated data holder of four strings: an export name plus the storage connection,
 * container and directory used with it.
 */
package com.dorrerio.azure.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AzureCloudCostManagementConfiguration {
	private String exportName;
	private String storageAccConnection;
	private String storageContainer;
	private String storageDirectory;
}
