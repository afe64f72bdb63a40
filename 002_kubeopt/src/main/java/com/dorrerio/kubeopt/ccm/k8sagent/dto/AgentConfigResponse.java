/*
 * Holds an interval and a resync flag in JSON; the interval is carried as a string, not a number.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AgentConfigResponse {
    @JsonProperty("intervalSeconds")
    private String intervalSeconds;

    @JsonProperty("resync")
    private Boolean resync;
}
