package com.dorrerio.kubeopt.karpenter.model.azure;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;

/**
 * The cluster-scoped AKSNodeClass custom resource (karpenter.azure.com/v1beta1), on the existing spec and status classes.
 */
@Group("karpenter.azure.com")
@Version("v1beta1")
public class AKSNodeClass extends CustomResource<AKSNodeClassSpec, AKSNodeClassStatus> {
}
