/*
 * Buffers incoming resources by resourceType and clusterId and hands each buffered list to
 * BulkWriteService. accept adds a delta's changes one at a time and flushes that change's buffer
 * at once, so the write happens on the caller's thread before accept returns. A daemon thread
 * started after construction wakes every flushMs milliseconds and flushes whatever is left, which
 * covers batches put back after a failed write. Every read or change of buffers, and each bulk
 * write, happens while holding lock, so writes never overlap.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.service;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.dto.Delta;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.dto.ResourceChange;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeltaProcessor {

    private final BulkWriteService bulkWriteService;

    /**
     * Sets the pause between background sweeps; it defaults to 500 ms.
     */
    private final int flushMs;
    private final int batchSize;

    /**
     * Structure:
     * resourceType -> clusterId -> List<JsonNode>
     */
    private final Map<String, Map<String, List<JsonNode>>> buffers = new HashMap<>();

    /**
     * Guards buffers, a plain HashMap that both request threads and the flusher thread read and
     * change.
     */
    private final Object lock = new Object();

    /**
     * Keys are lowercase and flushResource lowercases the type before lookup, so "Deployment" and
     * "deployment" both reach workloads even though they buffer under separate keys.
     */
    private static final Map<String, String> RESOURCE_TO_COLLECTION = new HashMap<>();
    static {
        RESOURCE_TO_COLLECTION.put("container", "containers");
        RESOURCE_TO_COLLECTION.put("pod", "pods");
        RESOURCE_TO_COLLECTION.put("namespace", "namespaces");
        RESOURCE_TO_COLLECTION.put("daemonset", "workloads");
        RESOURCE_TO_COLLECTION.put("deployment", "workloads");
        RESOURCE_TO_COLLECTION.put("statefulset", "workloads");
    }

    @Autowired
    public DeltaProcessor(BulkWriteService bulkWriteService,
                          @Value("${inventory.bulk.flush-ms:500}") int flushMs,
                          @Value("${inventory.bulk.batch-size:200}") int batchSize) {
        this.bulkWriteService = bulkWriteService;
        this.flushMs = flushMs;
        this.batchSize = batchSize;
    }

    public void accept(Delta delta) {
        // A delta without changes or a clusterId is dropped with only a log line.
        if (delta == null || delta.getChanges() == null || delta.getClusterId() == null) {
            System.out.println("[ACCEPT] Invalid delta, skipping");
            return;
        }

        synchronized (lock) {
            for (ResourceChange change : delta.getChanges()) {
                // A null type is buffered under "unknown", which has no collection, so
                // flushResource discards it.
                String resourceType = change.getResourceType() != null ? change.getResourceType() : "unknown";
                // If an earlier write failed, the resource is appended to the put-back list for
                // this pair, and the flush that follows retries that list together with the new
                // item.
                buffers
                        .computeIfAbsent(resourceType, rt -> new HashMap<>())
                        .computeIfAbsent(delta.getClusterId(), cid -> new ArrayList<>())
                        .add(change.getResource());

                System.out.println("[ACCEPT] Added resource → resourceType=" + resourceType + ", clusterId=" + delta.getClusterId());

                // Flush this buffer right away
                flushResource(resourceType, delta.getClusterId());
            }
        }
    }

    @PostConstruct
    public void startFlusher() {
        Thread flusher = new Thread(() -> {
            while (true) {
                try {
                    // The sleep happens outside the lock, so accept can run between sweeps.
                    Thread.sleep(flushMs);
                    synchronized (lock) {
                        // The key sets are copied first because flushResource removes entries
                        // during the sweep; iterating the live sets would throw
                        // ConcurrentModificationException.
                        for (String resourceType : new ArrayList<>(buffers.keySet())) {
                            Map<String, List<JsonNode>> byCluster = buffers.get(resourceType);
                            if (byCluster == null) continue;
                            for (String clusterId : new ArrayList<>(byCluster.keySet())) {
                                flushResource(resourceType, clusterId);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop, which ends the thread.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, "delta-flusher");
        // As a daemon, the thread does not keep the JVM running at shutdown.
        flusher.setDaemon(true);
        flusher.start();
    }

    private void flushResource(String resourceType, String clusterId) {
        Map<String, List<JsonNode>> byCluster = buffers.get(resourceType);
        if (byCluster == null) return;

        // The batch is removed before the write, so anything that arrives later starts a fresh
        // list.
        List<JsonNode> batch = byCluster.remove(clusterId);
        if (batch == null || batch.isEmpty()) return;

        String collection = RESOURCE_TO_COLLECTION.get(resourceType.toLowerCase());

        System.out.println("Resource type "+resourceType);
        System.out.println("Collection "+collection);
        // The batch has already been removed, so resources of an unknown type are discarded, not
        // retried.
        if (collection == null) {
            System.out.println("[SKIP] Unknown resourceType: " + resourceType);
            return;
        }

        System.out.println("[FLUSH] resourceType=" + resourceType + ", clusterId=" + clusterId + ", collection=" + collection + ", count=" + batch.size());
        // Only a RuntimeException that escapes bulkUpsertJson is caught here; per-resource
        // failures are caught inside it and never get this far.
        try {
            bulkWriteService.bulkUpsertJson(collection, batch, clusterId, resourceType);
        } catch (RuntimeException e) {
            System.out.println("[FLUSH] Bulk write failed, keeping batch for retry → resourceType=" + resourceType + ", clusterId=" + clusterId + ": " + e);
            // The batch goes back under the same key, and the next sweep or the next accept for
            // this pair retries the whole list.
            byCluster.put(clusterId, batch);
            return;
        }

        // An empty per-type map is removed so later sweeps skip it; after a put-back the map is
        // non-empty and stays.
        if (byCluster.isEmpty()) buffers.remove(resourceType);
    }
}
