/*
 * Pairs an image id with its node selector requirements, built through Lombok; any field left null
 * is omitted from the serialized JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.azure;

import com.dorrerio.kubeopt.karpenter.model.core.NodeSelectorRequirement;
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
public class NodeImage {

    private String id;
    private List<NodeSelectorRequirement> requirements; // Image requirements
}
