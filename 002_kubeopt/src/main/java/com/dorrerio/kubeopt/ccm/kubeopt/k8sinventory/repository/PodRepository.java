/*
 * Spring Data repository for PodDoc; deleteByClusterId removes every document whose clusterId
 * equals the argument.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.PodDoc;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PodRepository extends MongoRepository<PodDoc, String> {
    void deleteByClusterId(String clusterId);
}
