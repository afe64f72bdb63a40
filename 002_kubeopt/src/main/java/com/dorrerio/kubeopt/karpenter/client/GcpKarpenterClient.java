/*
 * Handles Karpenter NodePool and GCENodeClass resources in the "karpenter" namespace using a
 * fabric8 Kubernetes client. Writes are split: create submits a new resource and is refused by the
 * API server when one of that name exists, while update replaces the resource named in the
 * object's metadata. applyNodePoolYaml and applyNodeClassYaml turn YAML into objects, query by
 * name and route to update or create, which makes them usable whether or not the resource is
 * already there. The client comes from the constructor and close() shuts it down.
 */
package com.dorrerio.kubeopt.karpenter.client;

import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.dorrerio.kubeopt.karpenter.model.gcp.GCENodeClass;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GCP GKE Karpenter client implementation
 */
public class GcpKarpenterClient implements KarpenterClient {
    
    private static final Logger log = LoggerFactory.getLogger(GcpKarpenterClient.class);
    private final KubernetesClient kubernetesClient;
    /**
     * Jackson mapper over a YAML factory; it only reads, and its IOException is what the apply
     * methods catch.
     */
    private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
    
    @Override
    public NodePool createNodePool(NodePool nodePool) {
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .create(nodePool);
    }
    
    @Override
    public NodePool getNodePool(String name) {
        // Yields null for an absent name; applyNodePoolYaml treats that as the signal to create.
        return kubernetesClient.resources(NodePool.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public NodePool updateNodePool(NodePool nodePool) {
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
            // Two separate requests: a concurrent change between lookup and write can still make
            // create or replace fail.
            NodePool existing = getNodePool(nodePool.getMetadata().getName());
            
            if (existing != null) {
                updateNodePool(nodePool);
            } else {
                createNodePool(nodePool);
            }
            
        } catch (IOException e) {
            // Wraps only parsing failures; exceptions from the Kubernetes calls are not caught.
            throw new RuntimeException("Failed to apply NodePool YAML", e);
        }
    }
    
    @Override
    public GCENodeClass createNodeClass(Object nodeClass) {
        return kubernetesClient.resources(GCENodeClass.class)
            .inNamespace("karpenter")
            .create((GCENodeClass) nodeClass);
    }
    
    @Override
    public GCENodeClass getNodeClass(String name) {
        return kubernetesClient.resources(GCENodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .get();
    }
    
    @Override
    public GCENodeClass updateNodeClass(Object nodeClass) {
        // Cast to GCENodeClass; passing another type throws ClassCastException before any request
        // is sent.
        GCENodeClass gkeNodeClass = (GCENodeClass) nodeClass;
        return kubernetesClient.resources(GCENodeClass.class)
            .inNamespace("karpenter")
            .withName(gkeNodeClass.getMetadata().getName())
            .replace(gkeNodeClass);
    }
    
    @Override
    public void deleteNodeClass(String name) {
        kubernetesClient.resources(GCENodeClass.class)
            .inNamespace("karpenter")
            .withName(name)
            .delete();
    }
    
    @Override
    public void applyNodeClassYaml(String yaml) {
        try {
            // Same parse, lookup and branch as applyNodePoolYaml, applied to GCENodeClass.
            GCENodeClass nodeClass = yamlMapper.readValue(yaml, GCENodeClass.class);
            GCENodeClass existing = getNodeClass(nodeClass.getMetadata().getName());
            
            if (existing != null) {
                updateNodeClass(nodeClass);
            } else {
                createNodeClass(nodeClass);
            }
            
        } catch (IOException e) {
            throw new RuntimeException("Failed to apply GCENodeClass YAML", e);
        }
    }

    @Override
    public void close() {
        kubernetesClient.close();
    }
    
	public GcpKarpenterClient(KubernetesClient kubernetesClient) {
		super();
		this.kubernetesClient = kubernetesClient;
	}

}
