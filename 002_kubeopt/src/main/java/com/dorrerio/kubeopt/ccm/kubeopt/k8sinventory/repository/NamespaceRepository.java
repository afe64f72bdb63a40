/*
 * Spring Data repository for NamespaceDoc; deleteByClusterId removes every document whose
 * clusterId equals the argument.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.NamespaceDoc;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface NamespaceRepository extends MongoRepository<NamespaceDoc, String> {
    void deleteByClusterId(String clusterId);
}
