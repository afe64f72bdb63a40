package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

/**
 * The workload that owns a pod.
 */
public class WorkloadOwner {

    private String kind;
    private String name;
}
