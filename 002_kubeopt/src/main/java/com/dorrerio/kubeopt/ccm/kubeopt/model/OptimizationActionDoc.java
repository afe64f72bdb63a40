package com.dorrerio.kubeopt.ccm.kubeopt.model;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An optimization action reported by a cluster's agent. details and recommendation hold any JSON
 * value (object, array, string, number or boolean) as the agent sent it.
 */
@Document(collection = "optimization_actions")
public class OptimizationActionDoc {

	@Id
	private String id;
	private String clusterId;
	private String source; // e.g. vpa
	private String actionType; // e.g. RESIZE
	private Object details;
	private Instant timestamp;
	private Object recommendation;
	private String dataSourceName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public String getSource() {
		return source;
	}

	public String getActionType() {
		return actionType;
	}

	public Object getDetails() {
		return details;
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
	}

	public Object getRecommendation() {
		return recommendation;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
}
