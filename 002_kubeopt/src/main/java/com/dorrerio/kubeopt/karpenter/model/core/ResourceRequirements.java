package com.dorrerio.kubeopt.karpenter.model.core;

/**
 * Resource requests and limits, as Kubernetes defines them.
 */
public class ResourceRequirements extends io.fabric8.kubernetes.api.model.ResourceRequirements {
}
