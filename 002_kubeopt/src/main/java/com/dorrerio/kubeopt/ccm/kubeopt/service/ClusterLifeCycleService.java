/*
 * Runs an hourly scheduled job that finds clusters whose lastSeenAt is older than 24 hours and
 * deletes their namespace, workload, pod and container records by cluster id. The cluster record
 * itself is left in place. A cluster whose lastSeenAt does not move is therefore matched again on
 * each later run, and the deletes are simply reissued. The four deletes run one after another with
 * no transaction.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.service;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.ClusterDoc;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository.ClusterRepository;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository.ContainerRepository;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository.NamespaceRepository;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository.PodRepository;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.repository.WorkloadRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ClusterLifeCycleService {

    @Autowired
    private ClusterRepository clusterRepo;

    @Autowired
    private NamespaceRepository namespaceRepo;

    @Autowired
    private WorkloadRepository workloadRepo;

    @Autowired
    private PodRepository podRepo;

    @Autowired
    private ContainerRepository containerRepo;

    /**
     * Cutoff age; for a run at 12:00 the cutoff is 12:00 the previous day.
     */
    private static final long INACTIVITY_THRESHOLD_HOURS = 24;

    /**
     * =====================================================
     * SCHEDULED CLEANUP JOB
     * =====================================================
     * Runs every 1 hour
     */
    @Scheduled(fixedRate = 3600000) // 1 hour
    public void cleanupInactiveClusters() {

        // Instant.toString renders the cutoff in UTC with a trailing Z.
        Instant threshold =
                Instant.now().minus(INACTIVITY_THRESHOLD_HOURS, ChronoUnit.HOURS);

        // lastSeenAt is stored as an ISO-8601 string, so the cutoff is compared as one. The derived
        // Before query is strict, so a cluster last seen exactly at the cutoff is still active.
        List<ClusterDoc> inactiveClusters =
                clusterRepo.findByLastSeenAtBefore(threshold.toString());

        for (ClusterDoc cluster : inactiveClusters) {

            String clusterId = cluster.getClusterId();

            // A delete that throws leaves this loop, so the remaining clusters wait for the next
            // hourly run.
            cleanupAllData(clusterId);
        }
    }

    /**
     * =====================================================
     * FULL APPLICATION DATA CLEANUP
     * =====================================================
     */
    private void cleanupAllData(String clusterId) {
        // If one delete throws, the collections after it in this sequence keep their rows for that
        // cluster.
        namespaceRepo.deleteByClusterId(clusterId);
        workloadRepo.deleteByClusterId(clusterId);
        podRepo.deleteByClusterId(clusterId);
        containerRepo.deleteByClusterId(clusterId);
    }
}
