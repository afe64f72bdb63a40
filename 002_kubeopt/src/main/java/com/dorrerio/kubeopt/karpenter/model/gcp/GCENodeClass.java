package com.dorrerio.kubeopt.karpenter.model.gcp;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;

/**
 * The cluster-scoped GCENodeClass custom resource (karpenter.k8s.gcp/v1alpha1), on the existing spec and status classes.
 */
@Group("karpenter.k8s.gcp")
@Version("v1alpha1")
public class GCENodeClass extends CustomResource<GCENodeClassSpec, GCENodeClassStatus> {
}
