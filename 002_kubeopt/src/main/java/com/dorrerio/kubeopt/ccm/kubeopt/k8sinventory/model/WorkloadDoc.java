package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A deployment, statefulset or daemonset of a cluster, written by BulkWriteService; only clusterId
 * is read through this class.
 */
@Document(collection = "workloads")
public class WorkloadDoc {

    private String clusterId;
}
