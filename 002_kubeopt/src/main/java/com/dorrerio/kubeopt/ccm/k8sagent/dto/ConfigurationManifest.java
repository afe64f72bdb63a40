package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * One rendered manifest the agent is to apply; the agent answers with a ManifestStatus whose
 * observedContentHash matches contentHash.
 */
@Getter
@Setter
public class ConfigurationManifest {
    @JsonProperty("gvk")
    private String gvk;

    @JsonProperty("name")
    private String name;

    @JsonProperty("namespace")
    private String namespace;

    @JsonProperty("yaml")
    private String yaml;

    @JsonProperty("contentHash")
    private String contentHash;
}
