/*
 * Manages Karpenter NodePool and EC2NodeClass resources through a fabric8 Kubernetes client,
 * always in the namespace "karpenter". Create and update both use server-side apply, so each acts
 * as an upsert and they send the same request. The two apply*Yaml methods parse YAML text with a
 * Jackson YAML mapper, look the resource up by its metadata name, log which path they take and
 * call update or create. The Kubernetes client is supplied by the constructor and close() closes
 * it, so any other holder of that client loses it too.
 */
package com.dorrerio.kubeopt.karpenter.client;

import com.dorrerio.kubeopt.karpenter.model.aws.EC2NodeClass;
import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS Karpenter client implementation
 */
public class AwsKarpenterClient implements KarpenterClient {
    
    private static final Logger log = LoggerFactory.getLogger(AwsKarpenterClient.class);
    private final KubernetesClient kubernetesClient;
    /**
     * Reads YAML text into the model classes; parse failures surface as IOException, which the
     * apply methods catch.
     */
    private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
    
    @Override
    public NodePool createNodePool(NodePool nodePool) {
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .resource(nodePool)
            .serverSideApply();
    }
    
    @Override
    public NodePool getNodePool(String name) {
        // Returns null when no resource of that name exists, which the apply methods rely on to
        // choose create.
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public NodePool updateNodePool(NodePool nodePool) {
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .resource(nodePool)
            .serverSideApply();
    }
    
    @Override
    public void deleteNodePool(String name) {
        kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .withName(name)
            .delete();
    }
    
    @Override
    public void applyNodePoolYaml(String yaml) {
        // Only IOException is wrapped; Kubernetes API errors are runtime exceptions and propagate
        // unchanged.
        try {
            NodePool nodePool = yamlMapper.readValue(yaml, NodePool.class);
            
            // Check if NodePool exists
            NodePool existing = getNodePool(nodePool.getMetadata().getName());
            
            // The existence check and the write are two separate calls, so another writer can
            // change the resource in between; with server-side apply either branch still applies
            // the same object.
            if (existing != null) {
                log.info("Updating existing NodePool: {}", nodePool.getMetadata().getName());
                updateNodePool(nodePool);
            } else {
                log.info("Creating new NodePool: {}", nodePool.getMetadata().getName());
                createNodePool(nodePool);
            }
            
        } catch (IOException e) {
            log.error("Failed to parse or apply NodePool YAML", e);
            throw new RuntimeException("Failed to apply NodePool YAML", e);
        }
    }
    
    @Override
    public EC2NodeClass createNodeClass(Object nodeClassObj) {
        // The parameter is Object to fit the interface; anything other than an EC2NodeClass fails
        // here with ClassCastException.
        EC2NodeClass nodeClass = (EC2NodeClass) nodeClassObj;
        return kubernetesClient.resources(EC2NodeClass.class)
            .inNamespace("karpenter")
            .resource(nodeClass)
            .serverSideApply();
    }
    
    @Override
    public EC2NodeClass getNodeClass(String name) {
        return kubernetesClient.resources(EC2NodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public EC2NodeClass updateNodeClass(Object nodeClassObj) {
        EC2NodeClass nodeClass = (EC2NodeClass) nodeClassObj;
        return kubernetesClient.resources(EC2NodeClass.class)
            .inNamespace("karpenter")
            .resource(nodeClass)
            .serverSideApply();
    }
    
    @Override
    public void deleteNodeClass(String name) {
        kubernetesClient.resources(EC2NodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .delete();
    }
    
    @Override
    public void applyNodeClassYaml(String yaml) {
        try {
            // Same parse, lookup and branch as applyNodePoolYaml, for EC2NodeClass.
            EC2NodeClass nodeClass = yamlMapper.readValue(yaml, EC2NodeClass.class);
            
            // Check if NodeClass exists
            EC2NodeClass existing = getNodeClass(nodeClass.getMetadata().getName());
            
            if (existing != null) {
                log.info("Updating existing EC2NodeClass: {}", nodeClass.getMetadata().getName());
                updateNodeClass(nodeClass);
            } else {
                log.info("Creating new EC2NodeClass: {}", nodeClass.getMetadata().getName());
                createNodeClass(nodeClass);
            }
            
        } catch (IOException e) {
            log.error("Failed to parse or apply EC2NodeClass YAML", e);
            throw new RuntimeException("Failed to apply EC2NodeClass YAML", e);
        }
    }
    
    @Override
    public void close() {
        kubernetesClient.close();
    }
    
   /**
    * The client is kept by reference and closed by close().
    */
   public AwsKarpenterClient(KubernetesClient kubernetesClient) {
	super();
	this.kubernetesClient = kubernetesClient;
}
}
