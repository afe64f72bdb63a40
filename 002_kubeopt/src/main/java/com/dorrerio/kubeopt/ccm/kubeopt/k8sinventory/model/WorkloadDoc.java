package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A deployment, statefulset or daemonset of a cluster, written by BulkWriteService.
 */
@Document(collection = "workloads")
public class WorkloadDoc {

    @Id
    private String id;
    private String clusterId;
    private String namespace;
    private String type;
    private String name;
    private String lastSeenAt;
}
