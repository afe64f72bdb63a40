/*
 * Lombok data class with a builder. With NON_NULL, only the alias or id that is set is written.
 */
package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects node images by alias or id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImageSelectorTerm {
    private String alias;
    private String id;
}
