/*
 * Spring Data derives queries from the method names: a single lookup by clusterId, and list
 * lookups by name and by lastSeenAt before a threshold.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.ClusterDoc;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ClusterRepository extends MongoRepository<ClusterDoc, String> {
    Optional<ClusterDoc> findByClusterId(String clusterId);
    /**
     * The threshold is a String, so the query compares it against stored lastSeenAt values as
     * strings.
     */
    List<ClusterDoc> findByLastSeenAtBefore(String threshold);
    List<ClusterDoc> findByName(String name);
}
