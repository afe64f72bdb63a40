/*
 * Checks that the inactive-cluster cleanup is registered as a scheduled task. Called directly, it
 * must remove the inventory of a cluster last seen two days ago while keeping that of a cluster
 * seen an hour ago.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorrerio.kubeopt.ServiceTest;

import java.time.Instant;
import java.time.Duration;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

class ClusterLifeCycleServiceTest extends ServiceTest {

    @Autowired
    private ClusterLifeCycleService clusterLifeCycleService;

    @Autowired
    private ScheduledAnnotationBeanPostProcessor scheduler;

    @Test
    void removesTheInventoryOfClustersNotSeenForADay() throws Exception {
        // This only matches the method name in the task's text, so it proves the task is
        // registered, not its interval.
        assertThat(scheduler.getScheduledTasks()).anyMatch(task -> task.toString().contains("cleanupInactiveClusters"));
        String[] inventory = {"namespaces", "workloads", "pods", "containers"};
        // Each pair is a cluster id and an ISO-8601 duration back from now: P2D puts c-old past
        // the one-day cutoff, and PT1H keeps c-new inside it.
        for (String[] cluster : new String[][] {{"c-old", "P2D"}, {"c-new", "PT1H"}}) {
            String lastSeenAt = Instant.now().minus(Duration.parse(cluster[1])).toString();
            seed("clusters", "{\"_id\":\"" + cluster[0] + "\",\"clusterId\":\"" + cluster[0] + "\",\"lastSeenAt\":\"" + lastSeenAt + "\"}");
            for (String collection : inventory) {
                seed(collection, "{\"clusterId\":\"" + cluster[0] + "\"}");
            }
        }

        // Calling the method directly keeps the result independent of when the schedule fires.
        clusterLifeCycleService.cleanupInactiveClusters();

        for (String collection : inventory) {
            assertThat(mongo.getCollection(collection).countDocuments(new Document("clusterId", "c-old"))).isZero();
            assertThat(mongo.getCollection(collection).countDocuments(new Document("clusterId", "c-new"))).isEqualTo(1);
        }
    }
}
