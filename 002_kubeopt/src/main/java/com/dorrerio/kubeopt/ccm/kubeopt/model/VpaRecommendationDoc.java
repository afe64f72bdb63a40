/*
 * Stores a VPA recommendation for one named object in a cluster namespace, kept as raw JSON.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "vpa_recommendations")
public class VpaRecommendationDoc {

	@Id
	private String id;
	private String clusterId;
	private String namespace;
	private String name;
	private JsonNode recommendation;
	/**
	 * Defaults to the instant the object is constructed.
	 */
	private Instant lastSeenAt = Instant.now();
}
