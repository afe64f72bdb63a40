/*
 * Holds an AKS node class spec as a mutable bean with generated accessors, constructors and a
 * builder.
 */
package com.dorrerio.kubeopt.karpenter.model.azure;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Jackson leaves out null fields when serializing, so only the options that were set appear in the
 * output.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AKSNodeClassSpec {

    private String fipsMode;

    private String imageFamily;

    private KubeletConfiguration kubelet;

    private Integer maxPods;

    private Integer osDiskSizeGB;

    private Security security;

    private Map<String, String> tags;

    private String vnetSubnetID;
}
