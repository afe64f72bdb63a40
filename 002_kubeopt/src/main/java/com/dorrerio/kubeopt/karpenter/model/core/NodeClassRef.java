/*
 * Lombok data class with a builder. Under NON_NULL, a null group, kind or name is left out of the
 * written reference.
 */
package com.dorrerio.kubeopt.karpenter.model.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Points a NodePool at its provider's node class.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeClassRef {
    private String group;
    private String kind;
    private String name;
}
