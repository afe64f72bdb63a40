package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Labels and annotations put on the nodes a NodePool launches.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodePoolTemplateMetadata {
    private Map<String, String> labels;
    private Map<String, String> annotations;
}
