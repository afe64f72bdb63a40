/*
 * Holds kubelet settings as a Lombok data class that its builder or constructors fill in. Jackson
 * serializes it and leaves out every null field, so only the values that were set appear in the
 * output.
 */
package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KubeletConfiguration {


    private List<String> clusterDNS;
    /**
     * Wrapper types instead of primitives let null mean unset, so the field is omitted rather than
     * written as false or zero.
     */
    private Boolean cpuCFSQuota;

    private Map<String, String> evictionHard;

    private Integer evictionMaxPodGracePeriod;
    private Map<String,String> evictionSoft;
    private Map<String,String> evictionSoftGracePeriod;
    private Integer imageGCHighThresholdPercent;
    private Integer imageGCLowThresholdPercent;
    private Map<String, String> kubeReserved;
    private Integer maxPods;
    private Integer podsPerCore;
    private Map<String, String> systemReserved;

}
