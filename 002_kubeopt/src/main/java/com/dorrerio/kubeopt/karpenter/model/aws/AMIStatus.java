/*
 * Lombok data class with a builder. Under NON_NULL, unset fields are dropped when written as JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.dorrerio.kubeopt.karpenter.model.core.NodeSelectorRequirement;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * An AMI the node class resolved, with the requirements it fits.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AMIStatus {
    private String id;
    private String name;
    private Boolean deprecated;
    /**
     * The node selector requirements this AMI fits. Null when not reported.
     */
    private List<NodeSelectorRequirement> requirements;
}
