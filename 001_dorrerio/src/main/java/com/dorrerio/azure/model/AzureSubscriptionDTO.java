package com.dorrerio.azure.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One enabled Azure subscription as listed for a tenant.
 */
@Data
@AllArgsConstructor
public class AzureSubscriptionDTO {
	private String subscriptionId;
	private String displayName;
	private String state;
}
