/*
 * Reports one manifest's observed state, with public fields that Jackson reads and writes
 * directly.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ManifestStatus {
    /**
     * With name and namespace, this identifies which manifest the status describes.
     */
    @JsonProperty("gvk")
    public String gvk;
    @JsonProperty("name")
    public String name;
    @JsonProperty("namespace")
    public String namespace;
    @JsonProperty("status")
    public ManifestStateType status;
    @JsonProperty("observedContentHash")
    public String observedContentHash;
    @JsonProperty("errorMessage")
    public String errorMessage;
}
