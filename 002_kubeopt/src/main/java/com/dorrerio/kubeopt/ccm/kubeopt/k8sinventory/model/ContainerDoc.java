package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A container of a workload, written by BulkWriteService.
 */
@Document(collection = "containers")
public class ContainerDoc {

    @Id
    private String id;
    private String clusterId;
    private String kind;
    private String name;
    private String namespace;
    private String containerName;
    private String lastSeenAt;
}
