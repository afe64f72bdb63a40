/*
 * Holds one workload's identity, node, timestamp, and CPU and memory figures given both as
 * absolute amounts and as percentages.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WorkloadCost {

    @JsonProperty("workloadId")
    public String workloadId;

    @JsonProperty("workloadName")
    public String workloadName;

    @JsonProperty("service")
    public String service;

    @JsonProperty("namespace")
    public String namespace;

    @JsonProperty("nodeName")
    public String nodeName;

    @JsonProperty("timestamp")
    public String timestamp;

    /**
     * Primitive doubles, so a missing key leaves 0.0 rather than null.
     */
    @JsonProperty("cpuRequestMcores")
    public double cpuRequestMcores;

    @JsonProperty("cpuUtilizedMcores")
    public double cpuUtilizedMcores;

    @JsonProperty("memoryRequestMb")
    public double memoryRequestMb;

    @JsonProperty("memoryUtilizedMb")
    public double memoryUtilizedMb;

    @JsonProperty("cpuRequestPct")
    public double cpuRequestPct;

    @JsonProperty("cpuUtilizedPct")
    public double cpuUtilizedPct;

    @JsonProperty("memoryRequestPct")
    public double memoryRequestPct;

    @JsonProperty("memoryUtilizedPct")
    public double memoryUtilizedPct;

    /**
     * True for namespaces starting with "kube-" or equal to "default", so "kube-system" and
     * "default" match, "app" does not, and a null namespace gives false.
     */
    public boolean isSystem() {
        return namespace != null && (namespace.startsWith("kube-") || namespace.equals("default"));
    }
}
