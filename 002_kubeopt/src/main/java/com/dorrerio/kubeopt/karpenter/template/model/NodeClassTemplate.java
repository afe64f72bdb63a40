package com.dorrerio.kubeopt.karpenter.template.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored NodeClass manifest for the clusters of one data source (nodeclass_templates).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodeClassTemplate {
    private String templateId;
    private String name;
    private String description;
    private String dataSourceId;
    private Scope scope;
    private String nodeClassYaml;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
