package com.dorrerio.kubeopt.karpenter.model.core;

/**
 * A status condition (type, status, reason, message, lastTransitionTime, observedGeneration), as Kubernetes defines it.
 */
public class Condition extends io.fabric8.kubernetes.api.model.Condition {
}
