/*
 * Lombok data holder for EBS block device settings; Jackson leaves null fields out, so unset
 * options never appear in the output.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EbsBlockDevice {
    /**
     * Boxed types let each field stay null, meaning unset, which NON_NULL then drops.
     */
    private Boolean deleteOnTermination;
    private Boolean encrypted;
    private Long iops;
    private String kmsKeyID;
    private String snapshotID;
    private Long throughput;
    private Integer volumeInitializationRate;
    /**
     * Held as text, unlike the numeric iops and throughput.
     */
    private String volumeSize;
    private String volumeType;
}
