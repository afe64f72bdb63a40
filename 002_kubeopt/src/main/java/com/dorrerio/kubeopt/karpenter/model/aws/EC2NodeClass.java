package com.dorrerio.kubeopt.karpenter.model.aws;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;

/**
 * The cluster-scoped EC2NodeClass custom resource (karpenter.k8s.aws/v1), on the existing spec and status classes.
 */
@Group("karpenter.k8s.aws")
@Version("v1")
public class EC2NodeClass extends CustomResource<EC2NodeClassSpec, EC2NodeClassStatus> {
}
