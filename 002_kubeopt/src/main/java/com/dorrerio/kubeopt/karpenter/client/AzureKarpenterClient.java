/*
 * Manages Karpenter NodePool and AKSNodeClass resources in the namespace "karpenter" through a
 * fabric8 Kubernetes client. Unlike server-side apply, create posts a new object, which the API
 * server rejects if the name is already taken, and update replaces the object found under the
 * resource's metadata name. The apply*Yaml methods parse YAML, check existence by name, and pick
 * update or create accordingly, so they are the calls that work whether or not the resource
 * exists. close() closes the client given to the constructor.
 */
package com.dorrerio.kubeopt.karpenter.client;

import com.dorrerio.kubeopt.karpenter.model.azure.AKSNodeClass;
import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure AKS Karpenter client implementation
 */
public class AzureKarpenterClient implements KarpenterClient {
    
    private static final Logger log = LoggerFactory.getLogger(AzureKarpenterClient.class);
    private final KubernetesClient kubernetesClient;
    private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
    
    @Override
    public NodePool createNodePool(NodePool nodePool) {
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .create(nodePool);
    }
    
    @Override
    public NodePool getNodePool(String name) {
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public NodePool updateNodePool(NodePool nodePool) {
        // The target name comes from the object's own metadata, so the object must carry its name.
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .withName(nodePool.getMetadata().getName())
            .replace(nodePool);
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
        try {
            NodePool nodePool = yamlMapper.readValue(yaml, NodePool.class);
            // Lookup by the parsed name decides the branch: found means replace, null means
            // create. Another writer acting between the two calls can make create or replace fail.
            NodePool existing = getNodePool(nodePool.getMetadata().getName());
            
            if (existing != null) {
                updateNodePool(nodePool);
            } else {
                createNodePool(nodePool);
            }
            
        } catch (IOException e) {
            // Only parse errors are wrapped here; Kubernetes API errors from the lookup or write
            // pass through as they are.
            throw new RuntimeException("Failed to apply NodePool YAML", e);
        }
    }
    
    @Override
    public AKSNodeClass createNodeClass(Object nodeClass) {
        // The Object argument is cast to AKSNodeClass; any other type throws ClassCastException.
        return kubernetesClient.resources(AKSNodeClass.class)
            .inNamespace("karpenter")
            .create((AKSNodeClass) nodeClass);
    }
    
    @Override
    public AKSNodeClass getNodeClass(String name) {
        return kubernetesClient.resources(AKSNodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public AKSNodeClass updateNodeClass(Object nodeClass) {
        AKSNodeClass aksNodeClass = (AKSNodeClass) nodeClass;
        return kubernetesClient.resources(AKSNodeClass.class)
            .inNamespace("karpenter")
            .withName(aksNodeClass.getMetadata().getName())
            .replace(aksNodeClass);
    }
    
    @Override
    public void deleteNodeClass(String name) {
        kubernetesClient.resources(AKSNodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .delete();
    }
    
    @Override
    public void applyNodeClassYaml(String yaml) {
        try {
            // Mirrors applyNodePoolYaml for AKSNodeClass, without logging.
            AKSNodeClass nodeClass = yamlMapper.readValue(yaml, AKSNodeClass.class);
            AKSNodeClass existing = getNodeClass(nodeClass.getMetadata().getName());
            
            if (existing != null) {
                updateNodeClass(nodeClass);
            } else {
                createNodeClass(nodeClass);
            }
            
        } catch (IOException e) {
            throw new RuntimeException("Failed to apply AKSNodeClass YAML", e);
        }
    }

    @Override
    public void close() {
        kubernetesClient.close();
    }
    
	/**
	 * Keeps the given client; close() closes it, so its life ends with this object's.
	 */
	public AzureKarpenterClient(KubernetesClient kubernetesClient) {
		super();
		this.kubernetesClient = kubernetesClient;
	}

}
