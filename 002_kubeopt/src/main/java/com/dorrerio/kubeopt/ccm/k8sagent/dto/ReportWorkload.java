/*
 * Wraps per-workload cost rows for one cluster and data source.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class ReportWorkload {

    @JsonProperty("clusterName")
    private String clusterName;

    /**
     * The JSON key is "datasourceName", unlike "dataSourceName" in RegisterClusterRequest.
     */
    @JsonProperty("datasourceName")
    private String datasourceName;

    @JsonProperty("workloads")
    private List<WorkloadCost> workloads;
}
