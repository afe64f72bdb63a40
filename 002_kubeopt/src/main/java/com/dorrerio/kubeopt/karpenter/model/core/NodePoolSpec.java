/*
 * Holds a node pool's desired settings and nests the template and disruption objects; because of
 * NON_NULL, any field the builder leaves unset is left out of the serialized JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Map;

/**
 * Equivalent to CRD NodePoolSpec.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@EqualsAndHashCode
public class NodePoolSpec {

    private NodePoolTemplate template;
    private Disruption disruption;
    private Map<String, String> limits;
    private Integer weight;
    private Long replicas;


}
