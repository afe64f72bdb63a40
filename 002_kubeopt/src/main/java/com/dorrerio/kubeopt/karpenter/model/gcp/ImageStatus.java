/*
 * Pairs a source image string with its list of node selector requirements; both are optional and
 * are left out of JSON when null.
 */
package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.dorrerio.kubeopt.karpenter.model.core.NodeSelectorRequirement;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ImageStatus {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sourceImage;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<NodeSelectorRequirement> requirements;
}
