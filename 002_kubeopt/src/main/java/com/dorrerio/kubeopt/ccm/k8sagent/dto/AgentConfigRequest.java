/*
 * Carries the agent's version string and commit identifier, bound to and from JSON through the
 * getters and setters.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AgentConfigRequest {
    @JsonProperty("agentVersion")
    private String agentVersion;

    @JsonProperty("gitCommit")
    private String gitCommit;
}
