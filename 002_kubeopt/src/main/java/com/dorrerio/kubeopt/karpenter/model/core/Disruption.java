/*
 * Disruption settings holding Budget entries; Lombok supplies accessors, builder and constructors.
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
public class Disruption {
    private String           consolidateAfter;
    private String           consolidationPolicy;
    /**
     * An empty list is still written, because only null fields are skipped.
     */
    private List<Budget>     budgets;
}
