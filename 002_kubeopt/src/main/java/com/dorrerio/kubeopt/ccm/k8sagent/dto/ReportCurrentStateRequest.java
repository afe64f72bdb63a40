/*
 * Pairs a config version with the statuses of individual manifests, one ManifestStatus entry per
 * manifest.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
public class ReportCurrentStateRequest {

    @JsonProperty("configVersion")
    private String configVersion;

    @JsonProperty("manifestStatuses")
    private List<ManifestStatus> manifestStatuses;
}
