/*
 * Writes batches of inventory JSON into config_db one resource at a time. bulkUpsertJson stamps
 * each node with the clusterId, then picks a per-type builder from the lowercased resourceType.
 * That builder produces a match filter and the document data, and names its own collection.
 * upsertUsingUpdate wraps the data in a $set update and, when the reported matchedCount is missing
 * or zero, inserts the same payload instead. Map keys have '.' and '$' replaced by '_' before they
 * are stored, and a failure on one resource is logged without stopping the rest.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.service;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.NamespaceDoc;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class BulkWriteService {

    private final MongoCrudRepository mongoCrudRepository;
    private final ObjectMapper objectMapper;
    /**
     * Every update and insert in this class targets this database name.
     */
    private static final String DB = "config_db";

    public BulkWriteService() {
        this.mongoCrudRepository = new MongoCrudRepository();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * The collection argument is only logged; each builder writes to its own hard-coded
     * collection. Each element is cast to ObjectNode so clusterId can be added, so a non-object or
     * null element throws inside the try, is logged, and is skipped.
     */
    public void bulkUpsertJson(String collection,
                               List<JsonNode> resources,
                               String clusterId,
                               String resourceType) {

        System.out.println("\n================ BULK UPSERT START ================");
        System.out.println("[BULK] collection   = " + collection);
        System.out.println("[BULK] clusterId    = " + clusterId);
        System.out.println("[BULK] resourceType = " + resourceType);
        // Runs before the per-resource try, so a null list throws out to the caller.
        System.out.println("[BULK] count        = " + resources.size());

        for (JsonNode r : resources) {
            try {
                System.out.println("\n[BULK] Processing resource JSON = " + r);
                ((ObjectNode) r).put("clusterId", clusterId);

                // Lowercasing sends "Deployment" and "deployment" down the same branch. The three
                // workload kinds share one builder and the workloads collection.
                switch (resourceType.toLowerCase()) {
                    case "namespace":
                        upsertNamespace(r, clusterId);
                        break;

                    case "deployment":
                    case "statefulset":
                    case "daemonset":
                        upsertWorkload(r);
                        break;

                    case "pod":
                        upsertPod(r);
                        break;

                    case "container":
                        upsertContainer(r);
                        break;

                    // An unknown type is logged once per resource and nothing is written for it.
                    default:
                        System.out.println("[BULK][SKIP] Unknown resourceType = " + resourceType);
                }

            } catch (Exception e) {
                // The exception is caught per resource and not rethrown, so one bad node neither
                // stops the batch nor reaches DeltaProcessor.
                System.out.println("[BULK][ERROR] Exception occurred");
                e.printStackTrace();
            }
        }

        System.out.println("\n================ BULK UPSERT END =================\n");
    }

    // ---------------- NAMESPACE ----------------
    private void upsertNamespace(JsonNode r, String clusterId) throws Exception {
        System.out.println("\n[NAMESPACE] RAW JSON = " + r);

        // Both the id and the filter need the namespace, so a node without a non-null namespace is
        // skipped.
        if (!r.hasNonNull("namespace")) {
            System.out.println("[NAMESPACE][SKIP] namespace missing");
            return;
        }

        String namespace = r.get("namespace").asText();
        String dataSourceName = r.hasNonNull("dataSourceName") ? r.get("dataSourceName").asText() : null;
        String clusterName = r.hasNonNull("clusterName") ? r.get("clusterName").asText() : null;

        System.out.println("[NAMESPACE] namespace = " + namespace);

        NamespaceDoc doc = new NamespaceDoc();
        // The id joins clusterId and namespace with a colon; for example, cluster "c1" and
        // namespace "default" give "c1:default".
        doc.setId(clusterId + ":" + namespace);
        doc.setClusterId(clusterId);
        doc.setNamespace(namespace);
        doc.setLastSeenAt(Instant.now().toString());
        doc.setDataSourceName(dataSourceName);
        doc.setClusterName(clusterName);

        // Label keys go through sanitizeSimpleMap, so "app.kubernetes.io/name" is stored as
        // "app_kubernetes_io/name".
        if (r.has("labels")) {
            doc.setLabels(sanitizeSimpleMap(objectMapper.convertValue(r.get("labels"), Map.class)));
        }

        // dataSourceName and clusterName join the filter only when present, so a node without them
        // is matched on clusterId and namespace alone.
        JSONObject filter = new JSONObject();
        filter.put("clusterId", clusterId);
        filter.put("namespace", namespace);

        if (dataSourceName != null)
            filter.put("dataSourceName", dataSourceName);

        if (clusterName != null)
            filter.put("clusterName", clusterName);

        System.out.println("[NAMESPACE] FILTER = " + filter);

        upsertUsingUpdate("namespaces", filter, doc);
    }

    // ---------------- WORKLOAD ----------------
    private void upsertWorkload(JsonNode r) throws Exception {
        System.out.println("\n[WORKLOAD] RAW JSON = " + r);

        // Keys are sanitized recursively before lastSeenAt is added. clusterId comes from the
        // stamp added in bulkUpsertJson.
        Map<String, Object> map = toSanitizedMap(r);
        map.put("lastSeenAt", Instant.now().toString());

        // Workloads are matched on clusterId, namespace, type and name; a field absent from the
        // node goes into the filter with a null value.
        JSONObject filter = new JSONObject();
        filter.put("clusterId", map.get("clusterId"));
        filter.put("namespace", map.get("namespace"));
        filter.put("type", map.get("type"));
        filter.put("name", map.get("name"));

        System.out.println("[WORKLOAD] FILTER = " + filter);
        System.out.println("[WORKLOAD] UPDATE DATA = " + map);

        upsertUsingUpdate("workloads", filter, map);
    }


    private void upsertPod(JsonNode r) throws Exception {
        System.out.println("\n[POD] RAW JSON = " + r);

        Map<String, Object> map = toSanitizedMap(r);
        map.put("lastSeenAt", Instant.now().toString());

        JSONObject filter = new JSONObject();
        filter.put("clusterId", map.get("clusterId"));
        filter.put("kind", map.get("kind"));
        filter.put("namespace", map.get("namespace"));

        // With a non-null podNamePrefix, the match uses the prefix instead of name. Pods that
        // share clusterId, kind, namespace and prefix therefore update one document rather than
        // adding one per pod name.
        if (map.containsKey("podNamePrefix") && map.get("podNamePrefix") != null) {
            filter.put("podNamePrefix", map.get("podNamePrefix"));
            System.out.println("[POD] Using podNamePrefix for filter");
        } else {
            filter.put("name", map.get("name"));
        }

        System.out.println("[POD] FILTER = " + filter);
        System.out.println("[POD] UPDATE DATA = " + map);

        upsertUsingUpdate("pods", filter, map);
    }


    // ---------------- CONTAINER ----------------
    private void upsertContainer(JsonNode r) throws Exception {
        System.out.println("\n[CONTAINER] RAW JSON = " + r);

        Map<String, Object> map = toSanitizedMap(r);
        map.put("lastSeenAt", Instant.now().toString());

        // A container document is identified by clusterId, kind, name, namespace and containerName
        // together.
        JSONObject filter = new JSONObject();
        filter.put("clusterId", map.get("clusterId"));
        filter.put("kind", map.get("kind"));
        filter.put("name", map.get("name"));
        filter.put("namespace", map.get("namespace"));
        filter.put("containerName", map.get("containerName"));

        System.out.println("[CONTAINER] FILTER = " + filter);
        System.out.println("[CONTAINER] UPDATE DATA = " + map);

        upsertUsingUpdate("containers", filter, map);
    }


    // ---------------- GENERIC UPSERT ----------------

    private void upsertUsingUpdate(String collection, JSONObject filter, Object data) throws Exception {

        System.out.println("\n================ UPSERT START ================");
        System.out.println("[UPSERT] Collection : " + collection);
        System.out.println("[UPSERT] Filter     : " + filter);

        // data may be a NamespaceDoc or a map; converting it through Map gives both the same shape
        // for the payload.
        JSONObject payload = new JSONObject(objectMapper.convertValue(data, Map.class));
        System.out.println("[UPSERT] Payload    : " + payload);

        // In MongoDB, $set changes only the listed fields, so fields that are already on a matched
        // document but absent from the payload are kept.
        JSONObject updateObj = new JSONObject();
        updateObj.put("$set", payload);
        System.out.println("[UPSERT] UpdateObj  : " + updateObj);

        // ---------------- UPDATE ----------------
        JSONObject updateResult =
                mongoCrudRepository.update(collection, DB, filter, updateObj);

        System.out.println("[UPSERT] UpdateResult : " + updateResult);

        // Counts as updated only when the result is non-null and matchedCount is above zero. A
        // match whose values did not change still counts, so no insert follows.
        boolean updated =
                updateResult != null &&
                        updateResult.get("matchedCount") != null &&
                        ((Number) updateResult.get("matchedCount")).intValue() > 0;

        System.out.println("[UPSERT] Updated? : " + updated);

        // ---------------- INSERT IF NOT FOUND ----------------
        if (!updated) {
            // The insert reuses the $set payload, so the new document holds exactly the fields the
            // update would have set.
            System.out.println("[UPSERT] No matching document found → INSERTING...");

            String insertedId =
                    mongoCrudRepository.insert(collection, payload, DB);

            System.out.println("[UPSERT] Inserted Successfully with ID = " + insertedId);
        } else {
            System.out.println("[UPSERT] Document Updated Successfully → No Insert Needed");
        }

        System.out.println("================ UPSERT END ==================\n");
    }

    /**
     * Converts the node to a plain map, then rebuilds it with sanitized keys at every depth.
     */
    private Map<String, Object> toSanitizedMap(JsonNode node) {
        Map<String, Object> raw = objectMapper.convertValue(node, Map.class);
        return (Map<String, Object>) sanitizeMongoKeys(raw);
    }

    /**
     * Rewrites top-level keys only and keeps values as they are; null input returns null. Keys
     * that differ only by '.', '$' or '_' collapse to one entry, and the later one in iteration
     * order wins.
     */
    private Map<String, String> sanitizeSimpleMap(Map<String, String> input) {
        if (input == null) return null;
        Map<String, String> sanitized = new HashMap<>();
        input.forEach((k, v) -> sanitized.put(k.replace(".", "_").replace("$", "_"), v));
        return sanitized;
    }

    /**
     * Recurses through maps and lists and leaves scalars unchanged. Each map key becomes a string
     * with '.' and '$' replaced, so "$ref" becomes "_ref" and "a.b" becomes "a_b". The rebuilt
     * HashMaps do not keep the source key order.
     */
    private Object sanitizeMongoKeys(Object input) {
        if (input instanceof Map) {
            Map<String, Object> sanitized = new HashMap<>();
            ((Map<?, ?>) input).forEach((k, v) ->
                    sanitized.put(k.toString().replace(".", "_").replace("$", "_"), sanitizeMongoKeys(v)));
            return sanitized;
        } else if (input instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) input) {
                list.add(sanitizeMongoKeys(o));
            }
            return list;
        }
        return input;
    }



}
