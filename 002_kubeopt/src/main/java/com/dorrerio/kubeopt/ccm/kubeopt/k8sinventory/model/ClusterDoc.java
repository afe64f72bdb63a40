package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A registered cluster, as AgentInterfaceController writes it; lastSeenAt is an ISO-8601 instant
 * string.
 */
@Document(collection = "clusters")
public class ClusterDoc {

    private String clusterId;

    private String name;

    private String lastSeenAt;

    public String getClusterId() {
        return clusterId;
    }

    public String getName() {
        return name;
    }
}
