package com.dorrerio.azure.model;

import com.dorrerio.tsdb.dto.common.GTag;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One Azure resource found through Resource Graph, with its tags and the subject name built from
 * the data source's dimension map.
 */
@Getter
@AllArgsConstructor
public class AzureResourceDTO {
	private String dataSourceName;
	private String subscriptionId;
	private String subscriptionName;
	private String resourceId;
	private String name;
	private String type;
	private String region;
	private String resourceGroup;
	@Getter(AccessLevel.NONE)
	private List<GTag> gTags;
	private String subjectSName;

	public List<GTag> getgTags() {
		return gTags;
	}
}
