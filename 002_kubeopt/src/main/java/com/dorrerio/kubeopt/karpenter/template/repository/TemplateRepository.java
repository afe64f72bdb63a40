/*
 * Declares the storage operations for NodePool and NodeClass templates as two matching sets: save,
 * find by id, find by data source, find all, delete and update. Lookups by id return an Optional
 * so a missing template needs no null check.
 */
package com.dorrerio.kubeopt.karpenter.template.repository;

import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;

import java.util.List;
import java.util.Optional;

/**
 * Repository for Karpenter templates
 */
public interface TemplateRepository {
    
    // NodePool Templates
    NodePoolTemplate saveNodePoolTemplate(NodePoolTemplate template);
    Optional<NodePoolTemplate> findNodePoolTemplateById(String templateId);
    /**
     * The argument is compared with each template's dataSourceId; the apply service passes the
     * data source name here.
     */
    List<NodePoolTemplate> findNodePoolTemplatesByDataSource(String dataSourceId);
    List<NodePoolTemplate> findAllNodePoolTemplates();
    void deleteNodePoolTemplate(String templateId);
    NodePoolTemplate updateNodePoolTemplate(NodePoolTemplate template);
    
    // NodeClass Templates
    NodeClassTemplate saveNodeClassTemplate(NodeClassTemplate template);
    Optional<NodeClassTemplate> findNodeClassTemplateById(String templateId);
    List<NodeClassTemplate> findNodeClassTemplatesByDataSource(String dataSourceId);
    List<NodeClassTemplate> findAllNodeClassTemplates();
    void deleteNodeClassTemplate(String templateId);
    NodeClassTemplate updateNodeClassTemplate(NodeClassTemplate template);
}
