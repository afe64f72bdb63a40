/*
 * Describes one batch of cluster changes, with cluster and agent identity, a full-snapshot flag, a
 * list of items and a continuity token.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Delta {
    @JsonProperty("clusterId")
    private String clusterId;

    @JsonProperty("clusterVersion")
    private String clusterVersion;

    @JsonProperty("agentVersion")
    private String agentVersion;

    @JsonProperty("fullSnapshot")
    private Boolean fullSnapshot;

    @JsonProperty("items")
    private List<DeltaItem> items;

    @JsonProperty("continuityToken")
    private String continuityToken;
}
