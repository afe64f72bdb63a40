package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An EBS volume attached to the node under a device name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockDeviceMapping {
    private String deviceName;
    private EbsBlockDevice ebs;
    private Boolean rootVolume;
}
