/*
 * Declares the provider-neutral operations on Karpenter NodePools and node classes, closable so
 * the underlying Kubernetes client is released.
 */
package com.dorrerio.kubeopt.karpenter.client;

import com.dorrerio.kubeopt.karpenter.model.core.NodePool;

/**
 * Provider-agnostic Karpenter client interface
 */
public interface KarpenterClient extends AutoCloseable {
    
    NodePool createNodePool(NodePool nodePool);
    NodePool getNodePool(String name);
    NodePool updateNodePool(NodePool nodePool);
    void deleteNodePool(String name);
    void applyNodePoolYaml(String yaml);
    
    /**
     * Node class types differ per cloud, so these take and return Object; each implementation
     * casts to its own type.
     */
    Object createNodeClass(Object nodeClass);
    Object getNodeClass(String name);
    Object updateNodeClass(Object nodeClass);
    void deleteNodeClass(String name);
    void applyNodeClassYaml(String yaml);

    /**
     * Closes the Kubernetes client this client was made with.
     */
    @Override
    void close();
}
