/*
 * Implements the template service by passing each operation to a TemplateRepository injected
 * through the constructor that Lombok generates for the final field. Lookups turn an empty
 * repository result into TemplateNotFoundException. Update and delete run those lookups first, so
 * an unknown id fails before the repository is asked to change anything. Node pool and node class
 * templates follow the same pattern on separate repository methods, while create and list calls
 * pass straight through without checks.
 */
package com.dorrerio.kubeopt.karpenter.template.service;

import com.dorrerio.kubeopt.karpenter.common.exception.TemplateNotFoundException;
import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.dorrerio.kubeopt.karpenter.template.repository.TemplateRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class TemplateServiceImpl implements TemplateService {

    /**
     * Sole collaborator, set once by the generated constructor and used by every method.
     */
    private final TemplateRepository templateRepository;

    @Override
    public NodePoolTemplate createNodePoolTemplate(NodePoolTemplate template) {
        // template must be non-null, since getName is called on it before saving.
        log.info("Creating NodePool template: {}", template.getName());
        return templateRepository.saveNodePoolTemplate(template);
    }

    @Override
    public NodePoolTemplate getNodePoolTemplate(String templateId) throws TemplateNotFoundException {
        // orElseThrow turns an empty Optional into TemplateNotFoundException with the id in the
        // message, e.g. "NodePool template not found: abc" for id abc.
        return templateRepository.findNodePoolTemplateById(templateId)
                .orElseThrow(() -> new TemplateNotFoundException(
                        "NodePool template not found: " + templateId));
    }

    @Override
    public NodePoolTemplate updateNodePoolTemplate(NodePoolTemplate template) throws TemplateNotFoundException {
        // The result is discarded; the call only serves to throw TemplateNotFoundException before
        // the repository update when the id is unknown.
        getNodePoolTemplate(template.getTemplateId());
        return templateRepository.updateNodePoolTemplate(template);
    }

    @Override
    public void deleteNodePoolTemplate(String templateId) throws TemplateNotFoundException {
        log.info("Deleting NodePool template: {}", templateId);
        // The existence check must come before the delete so an unknown id raises
        // TemplateNotFoundException instead of reaching the repository.
        getNodePoolTemplate(templateId);
        templateRepository.deleteNodePoolTemplate(templateId);
    }

    @Override
    public List<NodePoolTemplate> listNodePoolTemplates() {
        return templateRepository.findAllNodePoolTemplates();
    }

    @Override
    public List<NodePoolTemplate> listNodePoolTemplatesByDataSource(String dataSourceId) {
        return templateRepository.findNodePoolTemplatesByDataSource(dataSourceId);
    }

    // NodeClass Templates
    @Override
    public NodeClassTemplate createNodeClassTemplate(NodeClassTemplate template) {
        log.info("Creating NodeClass template: {}", template.getName());
        return templateRepository.saveNodeClassTemplate(template);
    }

    @Override
    public NodeClassTemplate getNodeClassTemplate(String templateId) throws TemplateNotFoundException {
        return templateRepository.findNodeClassTemplateById(templateId)
                .orElseThrow(() -> new TemplateNotFoundException(
                        "NodeClass template not found: " + templateId));
    }

    @Override
    public NodeClassTemplate updateNodeClassTemplate(NodeClassTemplate template) throws TemplateNotFoundException {
        log.info("Updating NodeClass template: {}", template.getTemplateId());

        // Verify template exists
        getNodeClassTemplate(template.getTemplateId());

        return templateRepository.updateNodeClassTemplate(template);
    }

    @Override
    public void deleteNodeClassTemplate(String templateId) throws TemplateNotFoundException {
        log.info("Deleting NodeClass template: {}", templateId);

        // Verify template exists
        getNodeClassTemplate(templateId);

        templateRepository.deleteNodeClassTemplate(templateId);
    }

    @Override
    public List<NodeClassTemplate> listNodeClassTemplates() {
        return templateRepository.findAllNodeClassTemplates();
    }

    @Override
    public List<NodeClassTemplate> listNodeClassTemplatesByDataSource(String dataSourceId) {
        return templateRepository.findNodeClassTemplatesByDataSource(dataSourceId);
    }
}
