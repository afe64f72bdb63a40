/*
 * Mongo mapping for the namespaces collection. Each accessor only reads or writes its own field,
 * with no checks and no defaults.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A namespace of a cluster; BulkWriteService converts it with a plain ObjectMapper, so lastSeenAt
 * is an ISO-8601 string.
 */
@Document(collection = "namespaces")
public class NamespaceDoc {

    /**
     * Mapped to Mongo's _id. Nothing here derives it, so whether a save inserts or replaces
     * depends on what the caller sets.
     */
    @Id
    private String id;

    /**
     * Same field name as clusterId in ClusterDoc, ContainerDoc and WorkloadDoc.
     */
    private String clusterId;

    private String namespace;

    private String lastSeenAt;

    private String dataSourceName;

    private String clusterName;

    /**
     * Stays null until set. getLabels returns this same map, so changes through it reach the
     * document.
     */
    private Map<String, String> labels;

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

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(String lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }
}
