package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A subnet the node class resolved, with its zone.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubnetStatus {
    private String id;
    private String zone;
    private String zoneID;
}
