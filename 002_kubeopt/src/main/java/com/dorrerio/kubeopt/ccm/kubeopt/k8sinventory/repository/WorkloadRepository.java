/*
 * Spring Data repository for WorkloadDoc; deleteByClusterId removes every document whose clusterId
 * equals the argument.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.WorkloadDoc;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkloadRepository extends MongoRepository<WorkloadDoc, String> {
    void deleteByClusterId(String clusterId);
}
