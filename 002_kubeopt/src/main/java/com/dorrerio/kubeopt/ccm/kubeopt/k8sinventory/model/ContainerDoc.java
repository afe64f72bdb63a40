package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A container of a workload, written by BulkWriteService; only clusterId is read through this
 * class.
 */
@Document(collection = "containers")
public class ContainerDoc {

    private String clusterId;
}
