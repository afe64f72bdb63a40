/*
 * Pairs the template metadata with the node claim spec; both are nested beans, and if either is
 * null, Jackson leaves that key out.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equivalent to CRD NodePoolTemplate.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@EqualsAndHashCode
public class NodePoolTemplate {

    private NodePoolTemplateMetadata metadata;
    private NodeClaimTemplateSpec spec;

}
