/*
 * Carries optional kubelet settings for JSON; Lombok adds accessors, a builder and constructors,
 * and any null field is left out of the output.
 */
package com.dorrerio.kubeopt.karpenter.model.azure;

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
public class KubeletConfiguration {

    private List<String> allowedUnsafeSysctls;
    /**
     * Boxed types let a setting stay null and be omitted, instead of being written as 0 or false.
     */
    private Integer containerLogMaxFiles;
    private String containerLogMaxSize;
    private Boolean cpuCFSQuota;
    private String cpuCFSQuotaPeriod;
    private String cpuManagerPolicy;
    private Integer imageGCHighThresholdPercent;
    private Integer imageGCLowThresholdPercent;
    private Long podPidsLimit;
    private String topologyManagerPolicy;
}
