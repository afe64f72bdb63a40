/*
 * Sends the config version the caller currently holds, so the response can be compared against it.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetDesiredStateRequest {
    @JsonProperty("currentConfigVersion")
    private String currentConfigVersion;
}
