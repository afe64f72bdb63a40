/*
 * Records a node class's observed state as two lists, conditions and resolved image entries, each
 * left out of serialized JSON while it is null.
 */
package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.dorrerio.kubeopt.karpenter.model.core.Condition;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class GCENodeClassStatus {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Condition> conditions;
    /**
     * A null list drops the key entirely, while an empty list is still written as an empty JSON
     * array.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ImageStatus> images;
}
