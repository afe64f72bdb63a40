/*
 * Holds the node claim part of a node pool template as a Lombok bean with a builder; Jackson
 * leaves null fields out when it writes it.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

/**
 * Equivalent to CRD NodeClaimTemplateSpec.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@EqualsAndHashCode
public class NodeClaimTemplateSpec {

    /**
     * Stored as raw text; nothing here parses or checks it as a duration.
     */
    private String expireAfter;
    private NodeClassRef nodeClassRef;
    private List<Requirement> requirements;
    private List<Taint> startupTaints;
    private List<Taint> taints;
    private String terminationGracePeriod;

}
