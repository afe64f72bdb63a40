package com.dorrerio.kubeopt.karpenter.model.core;

/**
 * A key, operator and values, as Kubernetes defines it for node selectors.
 */
public class NodeSelectorRequirement extends io.fabric8.kubernetes.api.model.NodeSelectorRequirement {
}
