/*
 * Declares create, read, update, delete and list operations for two template kinds, node pool and
 * node class, with lookups by id or by data source id.
 */
package com.dorrerio.kubeopt.karpenter.template.service;

import com.dorrerio.kubeopt.karpenter.common.exception.TemplateNotFoundException;
import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;

import java.util.List;

public interface TemplateService {

    // NodePool Templates
    NodePoolTemplate createNodePoolTemplate(NodePoolTemplate template);

    /**
     * A missing id is reported by throwing TemplateNotFoundException rather than by returning
     * null.
     */
    NodePoolTemplate getNodePoolTemplate(String templateId) throws TemplateNotFoundException;

    /**
     * The template to replace is identified by the id carried inside the argument, not by a
     * separate parameter.
     */
    NodePoolTemplate updateNodePoolTemplate(NodePoolTemplate template) throws TemplateNotFoundException;

    void deleteNodePoolTemplate(String templateId) throws TemplateNotFoundException;

    List<NodePoolTemplate> listNodePoolTemplates();

    List<NodePoolTemplate> listNodePoolTemplatesByDataSource(String dataSourceId);

    // NodeClass Templates
    NodeClassTemplate createNodeClassTemplate(NodeClassTemplate template);

    NodeClassTemplate getNodeClassTemplate(String templateId) throws TemplateNotFoundException;

    NodeClassTemplate updateNodeClassTemplate(NodeClassTemplate template) throws TemplateNotFoundException;

    void deleteNodeClassTemplate(String templateId) throws TemplateNotFoundException;

    List<NodeClassTemplate> listNodeClassTemplates();

    List<NodeClassTemplate> listNodeClassTemplatesByDataSource(String dataSourceId);
}
