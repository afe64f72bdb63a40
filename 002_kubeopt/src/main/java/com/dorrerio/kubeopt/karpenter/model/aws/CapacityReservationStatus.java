/*
 * Lombok data class with a builder. Under NON_NULL, missing fields are left out of the JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A capacity reservation the node class resolved.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapacityReservationStatus {
    private String id;
    private String availabilityZone;
    private String instanceType;
    private String ownerID;
    private String reservationType;
    private String state;
    /**
     * endTime is a plain string. Nothing here parses it into a time.
     */
    private String endTime;
}
