/*
 * Holds the reported status of a node claim, meaning node identity, resource maps, conditions and
 * the last pod event time, with null fields left out of JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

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
public class NodeClaimStatus {
    private String               nodeName;
    private String               providerID;
    private String               imageID;
    /**
     * Map values are raw strings, so any arithmetic on them needs parsing first.
     */
    private Map<String, String>  capacity;
    private Map<String, String>  allocatable;
    private List<Condition>      conditions;
    private String               lastPodEventTime;
}
