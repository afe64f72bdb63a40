/*
 * Lombok-generated data holder for one budget entry; any field left null is dropped when Jackson
 * writes it out.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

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
public class Budget {
    /**
     * Each value stays an unparsed string.
     */
    private String      nodes;
    private String      schedule;
    private String      duration;
    private List<String> reasons;
}
