/*
 * Pushes stored Karpenter templates for one cloud data source out to its Kubernetes clusters.
 * applyTemplates sends every NodeClass template first and then every NodePool template. Each
 * template's Scope picks either an explicit cluster list or all clusters recorded for the data
 * source in the config database. For each template and cluster pair a fresh client is built from
 * the data source, the shared kubeconfig path and the cluster name, and a failure on one pair is
 * logged and skipped so the remaining pairs still run.
 */
package com.dorrerio.kubeopt.karpenter.service;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.kubeopt.karpenter.client.KarpenterClient;
import com.dorrerio.kubeopt.karpenter.client.KarpenterClientFactory;
import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;
import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.Scope;
import com.dorrerio.kubeopt.karpenter.template.repository.TemplateRepository;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of DataSourceApplyService
 * Applies templates to data sources based on their scope rules
 */
@RequiredArgsConstructor
public class DataSourceApplyServiceImpl implements DataSourceApplyService {
    
    private static final Logger log = LoggerFactory.getLogger(DataSourceApplyServiceImpl.class);
    
    private final TemplateRepository templateRepository;
    /**
     * Handed to the client factory for every cluster connection; the same path serves all data
     * sources and clusters this service touches.
     */
    private final String kubeconfigPath;
    
    @Override
    public void applyTemplates(CloudDataSource<?> dataSource) {
        // Apply templates based on scope
        applyNodeClassTemplates(dataSource);
        // Runs only after all NodeClass templates have gone to all their clusters; an exception
        // thrown outside the per-cluster try, such as from the repository lookup, stops this step
        // from running at all.
        applyNodePoolTemplates(dataSource);
    }
    
    @Override
    public void applyNodePoolTemplates(CloudDataSource<?> dataSource) {
        // Get all NodePool templates for this data source
        String dsName = dataSource.getName();
        // The data source name is the lookup key here, and the repository compares it with each
        // template's dataSourceId field.
        List<NodePoolTemplate> templates = templateRepository.findNodePoolTemplatesByDataSource(dsName);
        
        log.info("Found {} NodePool templates for data source {}", templates.size(), dsName);
        
        for (NodePoolTemplate template : templates) {
            applyNodePoolTemplateToScopedClusters(dataSource, template);
        }
    }
    
    @Override
    public void applyNodeClassTemplates(CloudDataSource<?> dataSource) {
        // Get all NodeClass templates for this data source
        String dsName = dataSource.getName();
        List<NodeClassTemplate> templates = templateRepository.findNodeClassTemplatesByDataSource(dsName);
        
        log.info("Found {} NodeClass templates for data source {}", templates.size(), dsName);
        
        for (NodeClassTemplate template : templates) {
            applyNodeClassTemplateToScopedClusters(dataSource, template);
        }
    }
    
    private void applyNodePoolTemplateToScopedClusters(CloudDataSource<?> dataSource, NodePoolTemplate template) {
        Scope scope = template.getScope();
        List<String> targetClusters = getTargetClusters(dataSource, scope);
        
        for (String clusterName : targetClusters) {
            // Create client for this cluster connection and apply template; the try closes it
            try (KarpenterClient client = KarpenterClientFactory.createClient(dataSource, kubeconfigPath, clusterName)) {
                client.applyNodePoolYaml(template.getNodePoolYaml());
                log.info("Applied NodePool template {} to cluster {}", template.getTemplateId(), clusterName);
                
            } catch (Exception e) {
                log.error("Failed to apply NodePool template {} to cluster {}", 
                    template.getTemplateId(), clusterName, e);
            }
        }
    }
    
    private void applyNodeClassTemplateToScopedClusters(CloudDataSource<?> dataSource, NodeClassTemplate template) {
        Scope scope = template.getScope();
        List<String> targetClusters = getTargetClusters(dataSource, scope);
        
        for (String clusterName : targetClusters) {
            // Create client for this cluster connection and apply template; the try closes it
            try (KarpenterClient client = KarpenterClientFactory.createClient(dataSource, kubeconfigPath, clusterName)) {
                client.applyNodeClassYaml(template.getNodeClassYaml());
                log.info("Applied NodeClass template {} to cluster {}", template.getTemplateId(), clusterName);
                
            } catch (Exception e) {
                log.error("Failed to apply NodeClass template {} to cluster {}", 
                    template.getTemplateId(), clusterName, e);
            }
        }
    }
    
    private List<String> getTargetClusters(CloudDataSource<?> dataSource, Scope scope) {
        // When the all-clusters flag is set, clusterNames is ignored even if filled; otherwise the
        // list is used as is, so a name listed twice gets the template twice.
        if (scope.isApplyToAllClusters()) {
            return getAllClustersForDataSource(dataSource);
        } else {
            return scope.getClusterNames();
        }
    }
    
    private List<String> getAllClustersForDataSource(CloudDataSource<?> dataSource) {
        // The names of the clusters registered for this data source, as the clusters collection
        // holds them.
        String clusterQuery = "{ \"metadata.dataSourceName\": \"" + JSONObject.escape(dataSource.getName()) + "\" }";
        List<String> clusterNames = new ArrayList<>();
        // A new repository object is made per call; each matching document is cast to JSONObject
        // and its name field read as a String, so a cluster document with no name adds null to the
        // list.
        for (Object cluster : new MongoCrudRepository().findByFilter("clusters", clusterQuery, "config_db")) {
            clusterNames.add((String) ((JSONObject) cluster).get("name"));
        }
        return clusterNames;
    }
}
