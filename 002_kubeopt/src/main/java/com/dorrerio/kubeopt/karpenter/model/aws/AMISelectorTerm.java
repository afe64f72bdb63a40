/*
 * Lombok generates accessors, equality and a builder. Under NON_NULL, only the terms that are set
 * appear in the JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Selects AMIs by alias, id, name, owner, SSM parameter or tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AMISelectorTerm {
    private String alias;
    private String id;
    private String name;
    private String owner;
    private String ssmParameter;
    /**
     * Tag key to value. Left null, it is omitted from the output.
     */
    private Map<String, String> tags;
}
