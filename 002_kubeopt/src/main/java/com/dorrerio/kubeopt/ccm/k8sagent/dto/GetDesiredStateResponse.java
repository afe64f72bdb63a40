/*
 * Returns a config version with its manifests and VPA settings, and is read by Jackson through the
 * Lombok accessors.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class GetDesiredStateResponse {
    @JsonProperty("configVersion")
    private String configVersion;

    @JsonProperty("manifests")
    private List<ConfigurationManifest> manifests;

    /**
     * The field and its element type share the name vpaConfigs.
     */
    @JsonProperty("vpaConfigs")
    private List<vpaConfigs> vpaConfigs;
}
