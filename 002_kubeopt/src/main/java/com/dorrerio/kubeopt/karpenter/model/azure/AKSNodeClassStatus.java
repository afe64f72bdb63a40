/*
 * Holds an AKS node class status: its conditions, node images and Kubernetes version.
 */
package com.dorrerio.kubeopt.karpenter.model.azure;

import com.dorrerio.kubeopt.karpenter.model.core.Condition;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Null fields are omitted on serialization, but an empty list is still written.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AKSNodeClassStatus {

    private List<Condition> conditions;

    private List<NodeImage> images;

    private String kubernetesVersion;
}
