package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

/**
 * The workload that owns a pod; only the type is used.
 */
public class WorkloadOwner {
}
