/*
 * Serves the HTTP endpoints a cluster-side agent calls under /v1/kubernetes/clusters, keeping
 * cluster and optimization records in the config_db store through MongoCrudRepository.
 * Registration writes a clusters document keyed by the agent's id and stores the data source name
 * in its metadata. Every later endpoint looks that document up by its name field, using the
 * {clusterID} path value, to resolve the internal clusterId, so registration must have stored a
 * matching name first. Desired-state reads the cluster_costopt_config document for that clusterId,
 * rebuilds VPA settings from the named data source's coc section through OptimizationService, and
 * stamps a new random configVersion whenever they differ; current-state then records the version
 * the agent reports as applied. Actions and workload reports are stored as new documents, each
 * with a random UUID id.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.controller;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.AgentConfigRequest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.AgentConfigResponse;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.ConfigurationManifest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.GetDesiredStateResponse;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.RegisterClusterRequest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.RegisterClusterResponse;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.ReportCurrentStateRequest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.ReportWorkload;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.WorkloadCost;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.vpaConfigs;
import com.dorrerio.kubeopt.ccm.kubeopt.model.OptimizationActionDoc;
import com.dorrerio.kubeopt.ccm.kubeopt.service.OptimizationService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/kubernetes/clusters")
public class AgentInterfaceController {

    /**
     * Built here with new instead of being supplied by Spring, and shared by every request this
     * controller handles.
     */
    MongoCrudRepository mongoCrudRepository=new MongoCrudRepository();
    private final OptimizationService optimizationService;

    public AgentInterfaceController(OptimizationService optimizationService){
        this.optimizationService = optimizationService;
    }


    @PostMapping("/register")
    public ResponseEntity<RegisterClusterResponse> registerCluster(@RequestBody RegisterClusterRequest req){
        // The agent-supplied id becomes both _id and clusterId; a null id fails here with a
        // NullPointerException before anything is written.
        String clusterId = req.getId().toString();
        String dataSourceName = req.getDataSourceName();
        // ---- 1. Check if cluster exists FIRST ----
        String filter = "{ \"_id\": \"" + JSONObject.escape(clusterId) + "\" }";
        // The filter is built as JSON text, and escape keeps quotes or backslashes in the id from
        // breaking that text.
        JSONArray existing = mongoCrudRepository.findByFilter("clusters", filter, "config_db");
        boolean clusterExists = (existing != null && !existing.isEmpty());

        JSONObject clusterJson;
        // ---- 2. Reuse existing document or create a new one ----
        if(clusterExists){
            // Starting from the stored document keeps any fields not set below, such as
            // agentVersion and gitCommit in metadata.
            clusterJson= (JSONObject) existing.get(0);
        }else {
            clusterJson=new JSONObject();
        }
        clusterJson.put("_id", clusterId); // MongoDB _id (String)
        clusterJson.put("clusterId", clusterId); // logical cluster ID
        clusterJson.put("name", req.getName());
        // Derived from which provider block the request carries, not stored from the request
        // directly.
        clusterJson.put("cloudProvider", determineCloudProvider(req));
        clusterJson.put("lastSeenAt", Instant.now().toString());
        // metadata
        JSONObject metadata = (JSONObject) clusterJson.getOrDefault("metadata", new JSONObject());
        // Only dataSourceName is replaced; other metadata keys read from an existing document are
        // carried over unchanged.
        metadata.put("dataSourceName", dataSourceName);
        clusterJson.put("metadata", metadata);

        // Insert document
        System.out.println("collection print" +clusterJson.toJSONString());
        // New and existing clusters are both written with the same _id value, taken from the
        // request.
        mongoCrudRepository.insert("clusters", clusterJson, "config_db");

        System.out.println("Cluster exist or not"+clusterExists);

        // Optimization config is applied only when the data source name resolves to an id; checked
        // failures are rethrown unchecked, so the request fails even though the cluster document
        // is already written.
        String dataSourceId = optimizationService.findDataSourceIdByName(dataSourceName);
        System.out.println("Data source id in the register "+dataSourceId);
        if(dataSourceId != null){
            try {
                optimizationService.applyCostOptimizationConfiguration(dataSourceId);
                System.out.println("Apply optimization call");
            } catch (JsonProcessingException | ParseException e) {
                throw new RuntimeException(e);
            }
        }
        RegisterClusterResponse resp = new RegisterClusterResponse();
        // The response carries the cluster name, which is the value the other endpoints match
        // against as their {clusterID} path segment.
        resp.setId(req.getName());
        return ResponseEntity.ok(resp);
    }

    @PostMapping("/{clusterID}/agent-config")
    public ResponseEntity<AgentConfigResponse> exchangeAgentConfig(
            @PathVariable String clusterID,
            @RequestBody  AgentConfigRequest req){
        // The path value is matched against the name field, not _id.
        String filter = "{ \"name\": \"" + JSONObject.escape(clusterID) + "\" }";
        JSONArray existing = mongoCrudRepository.findByFilter("clusters", filter, "config_db");
        if (existing == null || existing.isEmpty()) {
            throw new NoSuchElementException("Cluster not found for clusterID: " + clusterID);
        }

        // If several clusters share the name, only the first result is used.
        JSONObject clusterJson = (JSONObject) existing.get(0);
        // ---- Update lastSeenAt ----
        clusterJson.put("lastSeenAt", Instant.now().toString());

        // ---- Update metadata: agentVersion + gitCommit ----
        JSONObject metadata = (JSONObject) clusterJson.getOrDefault("metadata", new JSONObject());
        // Agent version and git commit are recorded on every config exchange, replacing earlier
        // values.
        metadata.put("agentVersion", req.getAgentVersion());
        metadata.put("gitCommit", req.getGitCommit());

        clusterJson.put("metadata", metadata);

        // ---- Save updated cluster back to MongoDB ----
        String objectId = clusterJson.get("_id").toString();
        System.out.println("Object id "+objectId);
        // Saved back as JSON text with the updated lastSeenAt and metadata.
        mongoCrudRepository.insert("clusters", clusterJson.toJSONString(), "config_db");

        // ---- Build response ----
        AgentConfigResponse resp = new AgentConfigResponse();
        // The polling interval and resync flag are fixed values and do not depend on the request.
        resp.setIntervalSeconds("60");
        resp.setResync(false);

        return ResponseEntity.ok(resp);
    }


    @GetMapping("/{clusterID}/desired-state")
    public ResponseEntity<GetDesiredStateResponse> getDesiredState(
            @PathVariable String clusterID,
            @RequestParam(required = false) String currentConfigVersion) {

        System.out.println("[GET DESIRED STATE] clusterID = " + clusterID);
        System.out.println("[GET DESIRED STATE] currentConfigVersion = " + currentConfigVersion);

        // A fresh mapper per request, used both to convert JSON arrays into DTOs and to log the
        // response.
        ObjectMapper objectMapper = new ObjectMapper();

        String filter = "{ \"name\": \"" + JSONObject.escape(clusterID) + "\" }";
        JSONArray clusterArr = mongoCrudRepository.findByFilter("clusters", filter, "config_db");

        if (clusterArr == null || clusterArr.isEmpty()) {
            throw new IllegalStateException("No cluster found for name: " + clusterID);
        }

        JSONObject clusterJson = (JSONObject) clusterArr.get(0);
        // Registration sets clusterId equal to _id, so it keys the cost-optimization config lookup
        // below.
        String clusterId = (String) clusterJson.get("clusterId");
        System.out.println("[CLUSTER] clusterId = " + clusterId);

        // Get dataSource name from metadata
        JSONObject metadata = (JSONObject) clusterJson.get("metadata");
        // Assumes metadata is present; registration always writes it together with dataSourceName.
        String dataSourceName = (String) metadata.get("dataSourceName");
        System.out.println("[CLUSTER] dataSourceName = " + dataSourceName);

        // ---- Get Desired State from DB (cluster_costopt_config) ----
        filter = "{ \"_id\": \"" + JSONObject.escape(clusterId) + "\" }";
        // A missing config throws, whereas a missing data source below returns 404.
        JSONArray existing = mongoCrudRepository.findByFilter("cluster_costopt_config", filter, "config_db");

        if (existing == null || existing.isEmpty()) {
            throw new IllegalStateException("No desired state config found for clusterId: " + clusterId);
        }

        JSONObject configJson = (JSONObject) existing.get(0);
        String dbConfigVersion = (String) configJson.get("configVersion");
        System.out.println("[GET DESIRED STATE] DB configVersion = " + dbConfigVersion);

        // =====  ALWAYS CHECK DATASOURCE FOR CHANGES =====
        filter = "{ \"dataSource.name\": \"" + JSONObject.escape(dataSourceName) + "\" }";
        // The data source is matched on its nested dataSource.name field.
        JSONArray dsArr = mongoCrudRepository.findByFilter("dataSource", filter, "config_db");

        if (dsArr == null || dsArr.isEmpty()) {
            System.out.println("[GET DESIRED STATE] No datasource found for name=" + dataSourceName);
            return ResponseEntity.status(404).build();
        }

        JSONObject dsJson = (JSONObject) dsArr.get(0);
        JSONObject cocJson = (JSONObject) dsJson.get("coc");
        // VPA settings are rebuilt from the data source's coc section on every call, so the data
        // source is the reference and the cluster config follows it.
        JSONArray dsVpaArray = optimizationService.buildVpaConfigsJson(clusterID, cocJson);

        System.out.println("[DATASOURCE] vpaConfig size = " + (dsVpaArray != null ? dsVpaArray.size() : 0));

        // Compare with cluster config
        JSONArray clusterVpaArray = (JSONArray) configJson.get("vpaConfigs");
        String dsVpaString = (dsVpaArray != null) ? dsVpaArray.toJSONString() : "[]";
        String clusterVpaString = (clusterVpaArray != null) ? clusterVpaArray.toJSONString() : "[]";
        // Change detection compares serialized text, so array order counts; a null array on either
        // side is treated as "[]", meaning a null stored array and an empty rebuilt array count as
        // unchanged.
        boolean vpaChanged = !dsVpaString.equals(clusterVpaString);
        System.out.println("[COMPARE] VPA Config Changed? = " + vpaChanged);

        //  SYNC WITH MONGODB
        if (vpaChanged) {
            System.out.println("[UPDATE] Datasource config changed → Updating cluster config");

            // A random version per change makes any version the agent holds stale, which forces a
            // full response below.
            String newVersion = UUID.randomUUID().toString();

            JSONObject updateDoc = new JSONObject();
            updateDoc.put("vpaConfigs", dsVpaArray);
            updateDoc.put("configVersion", newVersion);
            updateDoc.put("syncStatus", "PENDING");
            updateDoc.put("lastUpdated", Instant.now().toString());

            // Only these four fields are written, addressed by clusterId.
            mongoCrudRepository.update(
                    "cluster_costopt_config",
                    clusterId,
                    updateDoc,
                    "config_db"
            );

            // Update local variables for response
            dbConfigVersion = newVersion;
            // The in-memory copy is refreshed so the response carries the new configs without
            // re-reading; desiredState still comes from the document as first read.
            configJson.put("vpaConfigs", dsVpaArray);

            System.out.println("[UPDATE] Cluster config updated successfully!");
            System.out.println("[UPDATE] New configVersion = " + newVersion);
        }

        // =====  NOT MODIFIED LOGIC =====
        if (currentConfigVersion != null && currentConfigVersion.equals(dbConfigVersion)) {
            System.out.println("[GET DESIRED STATE] Config unchanged → NOT_MODIFIED");
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED).build();
        }

        // ==== Prepare vpaConfigs ====
        JSONArray vpaArray = (JSONArray) configJson.get("vpaConfigs");
        // Stays an empty list when the stored array is missing or empty, so the response never
        // carries null here.
        List<vpaConfigs> vpaConfigs = Collections.emptyList();

        if (vpaArray != null && !vpaArray.isEmpty()) {
            vpaConfigs = objectMapper.convertValue(
                    vpaArray,
                    new TypeReference<List<vpaConfigs>>() {}
            );
        }

        System.out.println("[GET DESIRED STATE] vpaConfigs size = " + vpaConfigs.size());

        // ===== Prepare Response =====
        GetDesiredStateResponse resp = new GetDesiredStateResponse();
        resp.setConfigVersion(dbConfigVersion);
        resp.setVpaConfigs(vpaConfigs);
        // The desiredState field is mapped into manifest DTOs; Jackson returns null when the field
        // is absent.
        resp.setManifests(objectMapper.convertValue(configJson.get("desiredState"), new TypeReference<List<ConfigurationManifest>>() {}));

        // Serializing is only for logging, and its failures are printed and ignored so the
        // response is still sent.
        try {
            String respJson = objectMapper.writeValueAsString(resp);
            System.out.println("[GET DESIRED STATE] RESPONSE JSON = " + respJson);
        } catch (Exception e) {
            System.out.println("[GET DESIRED STATE][ERROR] Failed to log response");
            e.printStackTrace();
        }

        System.out.println("[GET DESIRED STATE] Response sent successfully");
        return ResponseEntity.ok(resp);
    }

    /**
     * Records the agent's acknowledgement: whatever version it reports is stored as
     * lastAppliedVersion and the config is marked SYNCED, without comparing it to configVersion.
     */
    @PutMapping("/{clusterID}/current-state")
    public ResponseEntity<Void> reportCurrentState(
            @PathVariable String clusterID,
            @RequestBody ReportCurrentStateRequest req
    ) {
        System.out.println("[CURRENT-STATE] API called");
        System.out.println("[CURRENT-STATE] clusterID (path) = " + clusterID);
        System.out.println("[CURRENT-STATE] request body = " + req);

        // ---- Get clusterId from name ----
        String filter = "{ \"name\": \"" + JSONObject.escape(clusterID) + "\" }";
        JSONArray clusterArr = mongoCrudRepository.findByFilter("clusters", filter, "config_db");

        System.out.println("[CURRENT-STATE] clusters query result = " + clusterArr);

        if (clusterArr == null || clusterArr.isEmpty()) {
            System.out.println("[CURRENT-STATE][ERROR] No cluster found for name = " + clusterID);
            // A missing cluster throws, while a missing cost-optimization config below returns
            // 404.
            throw new IllegalStateException("No cluster found for name: " + clusterID);
        }

        JSONObject clusterJson = (JSONObject) clusterArr.get(0);
        String clusterId = (String) clusterJson.get("clusterId");

        System.out.println("[CURRENT-STATE] resolved clusterId = " + clusterId);

        // ---- Check existing config ----
        filter = "{ \"_id\": \"" + JSONObject.escape(clusterId) + "\" }";
        JSONArray existing = mongoCrudRepository.findByFilter("cluster_costopt_config", filter, "config_db");

        System.out.println("[CURRENT-STATE] existing costopt config = " + existing);

        if (existing == null || existing.isEmpty()) {
            System.out.println("[CURRENT-STATE][ERROR] No costopt config found for clusterId = " + clusterId);
            return ResponseEntity.status(404).build();
        }

        // ---- Build update JSON ----
        JSONObject updateObj = new JSONObject();
        updateObj.put("lastAppliedVersion", req.getConfigVersion());
        updateObj.put("syncStatus", "SYNCED");
        updateObj.put("lastUpdated", Instant.now().toString());

        System.out.println("[CURRENT-STATE] update payload = " + updateObj);

        // ---- Prepare filter ----
        JSONObject filterObj = new JSONObject();
        filterObj.put("_id", clusterId);

        System.out.println("[CURRENT-STATE] update filter = " + filterObj);

        // ---- Perform update ----
        JSONObject updateResult =
                mongoCrudRepository.update("cluster_costopt_config","config_db", filterObj, updateObj);

        System.out.println("[CURRENT-STATE] update result = " + updateResult);
        System.out.println("[CURRENT-STATE] update completed successfully");

        return ResponseEntity.ok().build();
    }



    /**
     * Stores one agent action report, matched to a registered cluster by name.
     */
    @PostMapping("/{clusterID}/actions")
    public ResponseEntity<Void> reportAction(
            @PathVariable String clusterID,
            @RequestBody OptimizationActionDoc actionDoc
    ) {

        System.out.println("[ACTIONS] API called");
        System.out.println("[ACTIONS] clusterID (path) = " + clusterID);
        System.out.println("[ACTIONS] request body = " + actionDoc);

        // ---- 1. Resolve clusterId from clusterID ----
        String filter = "{ \"name\": \"" + JSONObject.escape(clusterID) + "\" }";
        JSONArray clusterArr = mongoCrudRepository.findByFilter("clusters", filter, "config_db");

        System.out.println("[ACTIONS] clusters query result = " + clusterArr);

        if (clusterArr == null || clusterArr.isEmpty()) {
            System.out.println("[ACTIONS][ERROR] No cluster found for name = " + clusterID);
            throw new IllegalStateException("No cluster found for name: " + clusterID);
        }

        JSONObject clusterJson = (JSONObject) clusterArr.get(0);
        String clusterId = (String) clusterJson.get("clusterId");

        System.out.println("[ACTIONS] resolved clusterId = " + clusterId);

        // ---- 2. Enrich document ----
        actionDoc.setClusterId(clusterId);
        actionDoc.setTimestamp(Instant.now());
        actionDoc.setId(UUID.randomUUID().toString());

        System.out.println("[ACTIONS] enriched actionDoc = " + actionDoc);

        // ---- 3. Insert into MongoDB ----
        JSONObject json = new JSONObject();
        json.put("_id", actionDoc.getId());
        // Both the path name and the resolved clusterId are stored, so actions can be queried by
        // either.
        json.put("clusterName", clusterID);
        json.put("clusterId", actionDoc.getClusterId());
        json.put("source", actionDoc.getSource());
        json.put("actionType", actionDoc.getActionType());
        json.put("details", actionDoc.getDetails());
        // Stored as an ISO-8601 string here, whereas workload reports store a Date.
        json.put("timestamp", actionDoc.getTimestamp().toString());
        json.put("recommendation", actionDoc.getRecommendation());
        json.put("dataSourceName", actionDoc.getDataSourceName());

        System.out.println("[ACTIONS] Mongo insert payload = " + json);

        mongoCrudRepository.insert(
                "optimization_actions",
                json.toJSONString(),
                "config_db"
        );

        System.out.println("[ACTIONS] Insert successful, actionId = " + actionDoc.getId());

        return ResponseEntity.ok().build();
    }



    /**
     * Checks eks, then gke, then aks; the first non-null block decides, so a request carrying both
     * eks and gke is recorded as AWS.
     */
    private String determineCloudProvider(RegisterClusterRequest req) {
        if (req.getEks() != null) return "AWS";
        if (req.getGke() != null) return "GCP";
        if (req.getAks() != null) return "AZURE";
        return "UNKNOWN";
    }

    /**
     * Stores each reported workload as a time-series record; unlike the other agent endpoints, any
     * exception is caught and answered with 500.
     */
    @PostMapping("/{clusterID}/workload-reports")
    public ResponseEntity<Void> handleWorkloadReport(
            @PathVariable String clusterID,
            @RequestBody ReportWorkload report) {

        System.out.println("➡️ Received workload report for clusterID: " + clusterID);

        try {
            // 1. Resolve clusterId from clusters collection
            String filter = "{ \"name\": \"" + JSONObject.escape(clusterID) + "\" }";
            JSONArray clusterArr = mongoCrudRepository.findByFilter("clusters", filter, "config_db");

            if (clusterArr == null || clusterArr.isEmpty()) {
                System.out.println("❌ No cluster found for name: " + clusterID);
                return ResponseEntity.status(404).build();
            }

            JSONObject clusterJson = (JSONObject) clusterArr.get(0);
            String clusterId = (String) clusterJson.get("clusterId");
            System.out.println("✅ Cluster ID resolved: " + clusterId);

            // 2. Validate cluster exists in cost optimization config
            filter = "{ \"_id\": \"" + JSONObject.escape(clusterId) + "\" }";
            JSONArray existingConfig = mongoCrudRepository.findByFilter("cluster_costopt_config", filter, "config_db");

            if (existingConfig == null || existingConfig.isEmpty()) {
                System.out.println("❌ No cost optimization config found for clusterId: " + clusterId);
                return ResponseEntity.status(404).build();
            }

            // 3. Validate incoming request
            if (report == null || report.getWorkloads() == null) {
                System.out.println("❌ Invalid report payload: workloads missing");
                return ResponseEntity.badRequest().build();
            }

            System.out.println("📊 Cluster Name: " + report.getClusterName());
            System.out.println("📦 Total workloads received: " + report.getWorkloads().size());

            // 4. Prepare and insert documents
            for (WorkloadCost cost : report.getWorkloads()) {

                System.out.println("🔹 Inserting workload: " + cost.workloadName);

                Document bsonDoc = new Document();

                // A random id per record means a resent report is stored again as new records.
                bsonDoc.put("_id", UUID.randomUUID().toString());
                bsonDoc.put("clusterId", clusterId);
                bsonDoc.put("clusterName", report.getClusterName());
                bsonDoc.put("datasourceName", report.getDatasourceName());

                bsonDoc.put("workloadId", cost.workloadId);
                bsonDoc.put("workloadName", cost.workloadName);
                bsonDoc.put("namespace", cost.namespace);
                bsonDoc.put("service", cost.service);
                bsonDoc.put("nodeName", cost.nodeName);

                // The timestamp must be an ISO-8601 instant with a Z offset; a parse failure ends
                // in the 500 response.
                Date ts = Date.from(Instant.parse(cost.timestamp));
                bsonDoc.put("timestamp", ts);

                bsonDoc.put("isSystem", cost.isSystem());

                bsonDoc.put("cpuRequestMcores", cost.cpuRequestMcores);
                bsonDoc.put("cpuUtilizedMcores", cost.cpuUtilizedMcores);
                bsonDoc.put("memoryRequestMb", cost.memoryRequestMb);
                bsonDoc.put("memoryUtilizedMb", cost.memoryUtilizedMb);

                bsonDoc.put("cpuRequestPct", cost.cpuRequestPct);
                bsonDoc.put("cpuUtilizedPct", cost.cpuUtilizedPct);
                bsonDoc.put("memoryRequestPct", cost.memoryRequestPct);
                bsonDoc.put("memoryUtilizedPct", cost.memoryUtilizedPct);

                // Insert data
                mongoCrudRepository.insertManyDocumentsTimeSeries(
                        "workload_costs",
                        Arrays.asList(bsonDoc),
                        "config_db",
                        "timestamp",
                        "clusterId");

                System.out.println("✅ Inserted workload record: " + cost.workloadName + " at " + cost.timestamp);
            }

            System.out.println("🎉 Workload report processed successfully");

            return ResponseEntity.ok().build();

        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).build();
        }
    }


}
