/*
 * Spring Data repository for ContainerDoc; deleteByClusterId removes every document whose
 * clusterId equals the argument.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.ContainerDoc;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ContainerRepository extends MongoRepository<ContainerDoc, String> {
    void deleteByClusterId(String clusterId);
}
