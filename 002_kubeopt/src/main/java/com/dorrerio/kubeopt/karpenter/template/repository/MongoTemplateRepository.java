/*
 * Stores NodePool and NodeClass templates in two MongoDB collections, nodepool_templates and
 * nodeclass_templates, decoded straight into the template classes. The two halves mirror each
 * other: save fills in a missing id and creation time and stamps the update time before inserting,
 * finds match on templateId or dataSourceId, and update replaces the document holding the same
 * templateId. Save and update change the passed object and return that same instance.
 */
package com.dorrerio.kubeopt.karpenter.template.repository;

import static com.mongodb.client.model.Filters.eq;

import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MongoDB implementation of TemplateRepository
 */
public class MongoTemplateRepository implements TemplateRepository {
    
    private static final Logger log = LoggerFactory.getLogger(MongoTemplateRepository.class);
    
    private final MongoCollection<NodePoolTemplate> nodePoolCollection;
    private final MongoCollection<NodeClassTemplate> nodeClassCollection;
    
    /**
     * Both collections come from the one database named by the caller.
     */
    public MongoTemplateRepository(MongoClient mongoClient, String databaseName) {
        MongoDatabase database = mongoClient.getDatabase(databaseName);
        this.nodePoolCollection = database.getCollection("nodepool_templates", NodePoolTemplate.class);
        this.nodeClassCollection = database.getCollection("nodeclass_templates", NodeClassTemplate.class);
    }
    
    @Override
    public NodePoolTemplate saveNodePoolTemplate(NodePoolTemplate template) {
        // A caller-given id is kept, and the template is always inserted, never replacing a stored
        // document with the same id.
        if (template.getTemplateId() == null) {
            template.setTemplateId(UUID.randomUUID().toString());
        }
        if (template.getCreatedAt() == null) {
            template.setCreatedAt(LocalDateTime.now());
        }
        // updatedAt is reset on every save, while createdAt keeps any value already set.
        template.setUpdatedAt(LocalDateTime.now());
        
        nodePoolCollection.insertOne(template);
        log.info("Saved NodePool template: {}", template.getTemplateId());
        return template;
    }
    
    @Override
    public Optional<NodePoolTemplate> findNodePoolTemplateById(String templateId) {
        // first() yields null when no document matches, which ofNullable turns into an empty
        // Optional; if several documents share the id, only one of them is returned.
        NodePoolTemplate template = nodePoolCollection
                .find(eq("templateId", templateId))
                .first();
        return Optional.ofNullable(template);
    }
    
    @Override
    public List<NodePoolTemplate> findNodePoolTemplatesByDataSource(String dataSourceId) {
        // Returns an empty list, not null, when no template has this dataSourceId.
        return nodePoolCollection.find(eq("dataSourceId", dataSourceId))
                .into(new ArrayList<>());
    }
    
    @Override
    public List<NodePoolTemplate> findAllNodePoolTemplates() {
        return nodePoolCollection.find()
                .into(new ArrayList<>());
    }
    
    @Override
    public void deleteNodePoolTemplate(String templateId) {
        // Removes at most one matching document; an id with no match changes nothing, and the log
        // line is written either way.
        nodePoolCollection.deleteOne(eq("templateId", templateId));
        log.info("Deleted NodePool template: {}", templateId);
    }
    
    @Override
    public NodePoolTemplate updateNodePoolTemplate(NodePoolTemplate template) {
        template.setUpdatedAt(LocalDateTime.now());
        // With upsert off, an id not in the collection writes nothing, yet the template still
        // comes back carrying its new updatedAt.
        nodePoolCollection.replaceOne(
                eq("templateId", template.getTemplateId()),
                template,
                new ReplaceOptions().upsert(false)
        );
        log.info("Updated NodePool template: {}", template.getTemplateId());
        return template;
    }
    
    @Override
    public NodeClassTemplate saveNodeClassTemplate(NodeClassTemplate template) {
        // Same id and timestamp rules as the NodePool save above.
        if (template.getTemplateId() == null) {
            template.setTemplateId(UUID.randomUUID().toString());
        }
        if (template.getCreatedAt() == null) {
            template.setCreatedAt(LocalDateTime.now());
        }
        template.setUpdatedAt(LocalDateTime.now());
        
        nodeClassCollection.insertOne(template);
        log.info("Saved NodeClass template: {}", template.getTemplateId());
        return template;
    }
    
    @Override
    public Optional<NodeClassTemplate> findNodeClassTemplateById(String templateId) {
        NodeClassTemplate template = nodeClassCollection
                .find(eq("templateId", templateId))
                .first();
        return Optional.ofNullable(template);
    }
    
    @Override
    public List<NodeClassTemplate> findNodeClassTemplatesByDataSource(String dataSourceId) {
        return nodeClassCollection.find(eq("dataSourceId", dataSourceId))
                .into(new ArrayList<>());
    }
    
    @Override
    public List<NodeClassTemplate> findAllNodeClassTemplates() {
        return nodeClassCollection.find()
                .into(new ArrayList<>());
    }
    
    @Override
    public void deleteNodeClassTemplate(String templateId) {
        nodeClassCollection.deleteOne(eq("templateId", templateId));
        log.info("Deleted NodeClass template: {}", templateId);
    }
    
    @Override
    public NodeClassTemplate updateNodeClassTemplate(NodeClassTemplate template) {
        template.setUpdatedAt(LocalDateTime.now());
        // Same no-upsert replace as the NodePool update: an unknown id leaves the collection
        // unchanged.
        nodeClassCollection.replaceOne(
                eq("templateId", template.getTemplateId()),
                template,
                new ReplaceOptions().upsert(false)
        );
        log.info("Updated NodeClass template: {}", template.getTemplateId());
        return template;
    }
}
