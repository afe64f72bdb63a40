package com.dorrerio.kubeopt.karpenter.model.core;

/**
 * A node taint (key, value, effect), as Kubernetes defines it.
 */
public class Taint extends io.fabric8.kubernetes.api.model.Taint {
}
