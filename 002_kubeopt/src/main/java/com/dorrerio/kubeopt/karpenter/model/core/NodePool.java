package com.dorrerio.kubeopt.karpenter.model.core;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;

/**
 * The cluster-scoped NodePool custom resource (karpenter.sh/v1), on the existing spec and status classes.
 */
@Group("karpenter.sh")
@Version("v1")
public class NodePool extends CustomResource<NodePoolSpec, NodePoolStatus> {
}
