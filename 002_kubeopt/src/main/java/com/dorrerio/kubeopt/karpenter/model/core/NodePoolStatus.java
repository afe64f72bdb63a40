/*
 * Carries the observed state of a node pool as a Lombok bean; counts use boxed Long, so a missing
 * value stays null and is left out of the serialized output.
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
import java.util.Map;

/**
 * Equivalent to CRD NodePoolStatus.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@EqualsAndHashCode
public class NodePoolStatus {

    private List<Condition> conditions;
    private Long nodeClassObservedGeneration;
    private Long nodes;
    private Map<String, String> resources;

}
