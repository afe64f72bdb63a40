/*
 * Lombok data class with a builder. Under NON_NULL, only the fields that are set reach the JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Selects security groups by id, name or tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityGroupSelectorTerm {
    private String id;
    private String name;
    /**
     * Tag key to value. Null drops it from the output.
     */
    private Map<String, String> tags;
}
