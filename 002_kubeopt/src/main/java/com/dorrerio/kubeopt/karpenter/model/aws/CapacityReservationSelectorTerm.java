/*
 * Lombok data class with a builder. With NON_NULL, only the fields that are set are written out.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Selects capacity reservations by id, owner or tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapacityReservationSelectorTerm {
    private String id;
    private String ownerID;
    /**
     * Tag key to value. Omitted when null.
     */
    private Map<String, String> tags;
}
