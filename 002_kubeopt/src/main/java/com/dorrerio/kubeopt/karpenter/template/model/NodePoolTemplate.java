package com.dorrerio.kubeopt.karpenter.template.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored NodePool manifest for the clusters of one data source (nodepool_templates).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodePoolTemplate {
    private String templateId;
    private String name;
    private String description;
    private String dataSourceId;
    private Scope scope;
    private String nodePoolYaml;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
