/*
 * Holds one cluster's desired cost-optimization state as a plain mutable record with
 * Jackson-visible getters and setters. OptimizationService fills it and serializes it with
 * Jackson, so the getter names become the stored JSON keys. It then adds the cluster id under _id
 * before inserting. No setter validates its input or links one field to another.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.model;

import com.dorrerio.kubeopt.ccm.k8sagent.dto.ConfigurationManifest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.ManifestStatus;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.vpaConfigs;

import java.time.Instant;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * MongoDB document for cluster-level Karpenter / HPA / VPA configuration.
 * One document per cluster (clusterId as _id).
 */
@Document(collection = "cluster_costopt_config")
public class ClusterCostOptConfigDoc {

	@Id
	private String clusterId;

	// version tracking
	private String lastAppliedVersion; // last applied by agent
	/**
	 * OptimizationService writes PENDING here on every apply.
	 */
	private String syncStatus; // e.g. PENDING
	private String configVersion; // version of desired config

	// desired configuration (UI/agent)
	private List<ConfigurationManifest> desiredState;
	/**
	 * One entry per VPA item in the data source's config, each tagged with this cluster's name;
	 * the list is empty when the config has no VPA items.
	 */
	private List<vpaConfigs> vpaConfigs;

	// status reported by agent
	private List<ManifestStatus> currentState;

	// metadata
	private Instant lastUpdated;
	
	/**
	 * Copied from the data source's dataSource.name during apply, the same value used to find the
	 * cluster.
	 */
	private String dataSourceName;

	// getters and setters

	public String getLastAppliedVersion() {
		return lastAppliedVersion;
	}

	public void setLastAppliedVersion(String lastAppliedVersion) {
		this.lastAppliedVersion = lastAppliedVersion;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	public void setConfigVersion(String configVersion) {
		this.configVersion = configVersion;
	}

	public List<ConfigurationManifest> getDesiredState() {
		return desiredState;
	}

	public void setDesiredState(List<ConfigurationManifest> desiredState) {
		this.desiredState = desiredState;
	}

	public List<ManifestStatus> getCurrentState() {
		return currentState;
	}

	public void setCurrentState(List<ManifestStatus> currentState) {
		this.currentState = currentState;
	}

	public Instant getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Set to the current instant each time apply rewrites the record.
	 */
	public void setLastUpdated(Instant lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public List<vpaConfigs> getVpaConfigs() {
		return vpaConfigs;
	}

	public void setVpaConfigs(List<vpaConfigs> vpaConfigs) {
		this.vpaConfigs = vpaConfigs;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

}
