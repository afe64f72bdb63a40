/*
 * Describes one VPA setting for a cluster and namespace: the workloads it covers, a mode, CPU and
 * memory bounds, and per-container resources.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.dorrerio.common.costOptimizationConfig.ContainerResource;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class vpaConfigs {
    @JsonProperty("cluster")
    private String cluster;

    @JsonProperty("namespace")
    private String namespace;

    /**
     * A list, so a single entry can cover several workloads in the namespace.
     */
    @JsonProperty("workload")
    private List<String> workload;

    @JsonProperty("mode")
    private String mode;

    /**
     * All four CPU and memory bounds are kept as strings and are not parsed or range-checked here.
     */
    @JsonProperty("minimumCpu")
    private String minimumCpu;

    @JsonProperty("maximumCpu")
    private String maximumCpu;

    @JsonProperty("minimumMemory")
    private String minimumMemory;

    @JsonProperty("maximumMemory")
    private String maximumMemory;

    /**
     * The element type is the imported com.dorrerio.common ContainerResource, where this
     * package's former containerResource now stands.
     */
    @JsonProperty("containers")
    private List<ContainerResource> containers;
}
