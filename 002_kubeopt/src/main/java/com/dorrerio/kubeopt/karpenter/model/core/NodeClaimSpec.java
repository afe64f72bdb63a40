/*
 * Holds the spec of a node claim, meaning its taints, requirements, resources, node class
 * reference and timing values, with null fields left out of JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeClaimSpec {

    private List<Taint>              taints;
    private List<Taint>              startupTaints;
    private List<Requirement>        requirements;
    private ResourceRequirements     resources;
    private NodeClassRef             nodeClassRef;
    /**
     * Both timing values stay plain strings and are not parsed or checked here.
     */
    private String                   expireAfter;
    private String                   terminationGracePeriod;
}
