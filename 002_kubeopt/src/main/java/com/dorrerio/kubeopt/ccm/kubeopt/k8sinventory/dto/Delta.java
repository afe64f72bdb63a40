/*
 * Request body for the agent endpoints: the sending cluster's id, agent version, creation time and
 * a list of resource changes, each bound from the JSON key given in its JsonProperty. The resync
 * flag is declared transient and has no getter or setter. Changes may be null, so both the
 * controller and DeltaProcessor check it before use.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;

public class Delta {
    @JsonProperty("resync")
    private transient boolean resync;

    @JsonProperty("clusterId")
    private String clusterId;

    @JsonProperty("agentVersion")
    private String agentVersion;

    @JsonProperty("createdAt")
    private OffsetDateTime createdAt;

    @JsonProperty("changes")
    private List<ResourceChange> changes;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public List<ResourceChange> getChanges() {
        return changes;
    }

    public void setChanges(List<ResourceChange> changes) {
        this.changes = changes;
    }
}
