package com.dorrerio.azure.model;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An Azure data source: a service principal (tenant, client id and secret) and the subscriptions
 * to read, or all of them when allSubscriptionsSelected is set.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class AzureDataSource extends DataSource {
	private String tenantId;
	private String clientId;
	@ToString.Exclude
	private String clientSecret;
	private List<String> subscriptionIds = new ArrayList<>();
	private boolean allSubscriptionsSelected;

	/**
	 * Always AZURE; not stored.
	 */
	@Override
	public DataSourceType getDataSourceType() {
		return DataSourceType.AZURE;
	}
}
