/*
 * Drives the agent-facing endpoints under /v1/kubernetes/clusters/ through MockMvc on the full
 * service, starting each test from an emptied database. Every test first calls registerDevEks,
 * then addresses the cluster by its name "dev-eks" and checks what reached Mongo: clusters,
 * cluster_costopt_config, optimization_actions or workload_costs. The desired-state tests depend
 * on the configVersion stored at registration. Sending it back gets 304 while the data source is
 * unchanged, and a new stored version once it changes.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dorrerio.kubeopt.ServiceTest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AgentInterfaceControllerTest extends ServiceTest {

    private static final String CLUSTERS = "/v1/kubernetes/clusters/";

    @Test
    void registerStoresTheClusterAndBuildsItsConfig() throws Exception {
        // Registration with an "eks" block stores cloudProvider AWS. It also builds the cluster's
        // config from the data source's vpaConfig, stamping each entry with the cluster name.
        // syncStatus starts as PENDING.
        registerDevEks();

        Document cluster = findOne("clusters", "c-001");
        assertThat(cluster.getString("name")).isEqualTo("dev-eks");
        assertThat(cluster.getString("cloudProvider")).isEqualTo("AWS");
        Document config = findOne("cluster_costopt_config", "c-001");
        assertThat(config.getString("syncStatus")).isEqualTo("PENDING");
        Document vpa = config.getList("vpaConfigs", Document.class).get(0);
        assertThat(vpa.getString("cluster")).isEqualTo("dev-eks");
        assertThat(vpa.getString("maximumMemory")).isEqualTo("1Gi");
    }

    @Test
    void registeringAKnownClusterAgainSavesItBack() throws Exception {
        registerDevEks();
        // Same id with a "gke" block: the cluster document is saved back under id c-001 rather
        // than added again, so the count stays 1 and the provider becomes GCP.
        postJson(CLUSTERS + "register", "{\"id\":\"c-001\",\"name\":\"dev-eks-2\",\"dataSourceName\":\"aws-prod\",\"gke\":{}}");

        assertThat(mongo.getCollection("clusters").countDocuments()).isEqualTo(1);
        assertThat(findOne("clusters", "c-001").getString("cloudProvider")).isEqualTo("GCP");
    }

    @Test
    void agentConfigRecordsTheAgentAndAnswersTheInterval() throws Exception {
        registerDevEks();

        // The agent's version lands in clusters.metadata. The dataSourceName stored beside it
        // comes from the registration, not from this request body.
        mvc.perform(post(CLUSTERS + "dev-eks/agent-config").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"agentVersion\":\"1.2.0\",\"gitCommit\":\"abc123\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.intervalSeconds").value("60"));

        Document metadata = findOne("clusters", "c-001").get("metadata", Document.class);
        assertThat(metadata.getString("agentVersion")).isEqualTo("1.2.0");
        assertThat(metadata.getString("dataSourceName")).isEqualTo("aws-prod");
    }

    @Test
    void desiredStateAnswersTheStoredVersionThenNotModified() throws Exception {
        registerDevEks();
        // The stored version is read first. The first call must return it, and sending it back as
        // currentConfigVersion must get 304.
        String version = findOne("cluster_costopt_config", "c-001").getString("configVersion");

        mvc.perform(get(CLUSTERS + "dev-eks/desired-state"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.configVersion").value(version))
                .andExpect(jsonPath("$.manifests").isEmpty())
                .andExpect(jsonPath("$.vpaConfigs[0].cluster").value("dev-eks"))
                .andExpect(jsonPath("$.vpaConfigs[0].containers[0].containerName").value("api"));
        mvc.perform(get(CLUSTERS + "dev-eks/desired-state").param("currentConfigVersion", version))
                .andExpect(status().isNotModified());
    }

    @Test
    void desiredStateFollowsAChangedDataSource() throws Exception {
        registerDevEks();
        String version = findOne("cluster_costopt_config", "c-001").getString("configVersion");
        // Changing vpaConfig[0].mode directly in Mongo makes the old version stale. The expected
        // configVersion is read after the request, which shows that the request stored a new one.
        mongo.getCollection("dataSource").updateOne(new Document("_id", "ds-1"),
                new Document("$set", new Document("coc.vpaConfig.0.mode", "Off")));

        mvc.perform(get(CLUSTERS + "dev-eks/desired-state").param("currentConfigVersion", version))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.configVersion").value(findOne("cluster_costopt_config", "c-001").getString("configVersion")))
                .andExpect(jsonPath("$.vpaConfigs[0].mode").value("Off"))
                .andExpect(jsonPath("$.vpaConfigs[0].cluster").value("dev-eks"));
    }

    @Test
    void desiredStateOfAClusterWithAnUnknownDataSourceIsNotFound() throws Exception {
        registerDevEks();
        // With every data source removed, the cluster's dataSourceName resolves to nothing and
        // desired-state answers 404.
        mongo.getCollection("dataSource").deleteMany(new Document());

        mvc.perform(get(CLUSTERS + "dev-eks/desired-state")).andExpect(status().isNotFound());
    }

    @Test
    void currentStateRecordsTheAgentsVersionAsApplied() throws Exception {
        registerDevEks();
        String version = findOne("cluster_costopt_config", "c-001").getString("configVersion");

        // The agent reports version "old", which differs from the stored one. lastAppliedVersion
        // takes whatever the agent sent. configVersion is left as it was, and a manifest status of
        // Synced gives syncStatus SYNCED.
        mvc.perform(put(CLUSTERS + "dev-eks/current-state").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"configVersion\":\"old\",\"manifestStatuses\":[{\"gvk\":\"autoscaling.k8s.io/v1/VerticalPodAutoscaler\","
                                + "\"name\":\"api\",\"namespace\":\"default\",\"status\":\"Synced\"}]}"))
                .andExpect(status().isOk());

        Document config = findOne("cluster_costopt_config", "c-001");
        assertThat(config.getString("syncStatus")).isEqualTo("SYNCED");
        assertThat(config.getString("lastAppliedVersion")).isEqualTo("old");
        assertThat(config.getString("configVersion")).isEqualTo(version);
    }

    @Test
    void actionsAreStoredWithTheirCluster() throws Exception {
        registerDevEks();
        // Posted by cluster name, the action is stored with clusterId and clusterName resolved
        // from the registered cluster. details stays a nested document.
        postJson(CLUSTERS + "dev-eks/actions", "{\"source\":\"vpa\",\"actionType\":\"RESIZE\","
                + "\"details\":{\"container\":\"api\"},\"recommendation\":{\"cpu\":\"200m\"},\"dataSourceName\":\"aws-prod\"}");

        Document action = mongo.getCollection("optimization_actions").find().first();
        assertThat(action.getString("clusterId")).isEqualTo("c-001");
        assertThat(action.getString("clusterName")).isEqualTo("dev-eks");
        assertThat(action.get("details", Document.class).getString("container")).isEqualTo("api");
    }

    @Test
    void workloadReportsAreStoredAsTimeSeries() throws Exception {
        registerDevEks();
        // One workload with an ISO timestamp string and an integer cpuRequestMcores of 250.
        postJson(CLUSTERS + "dev-eks/workload-reports", "{\"clusterName\":\"dev-eks\",\"datasourceName\":\"aws-prod\","
                + "\"workloads\":[{\"workloadId\":\"w1\",\"workloadName\":\"api\",\"namespace\":\"default\","
                + "\"nodeName\":\"n1\",\"timestamp\":\"2024-05-01T10:00:00Z\",\"cpuRequestMcores\":250}]}");

        List<Document> costs = mongo.getCollection("workload_costs").find().into(new ArrayList<>());
        assertThat(costs).hasSize(1);
        // The timestamp string is stored as a BSON date. The integer 250 comes back as the double
        // 250.0, and this workload in namespace default is marked isSystem.
        assertThat(costs.get(0).get("timestamp")).isInstanceOf(Date.class);
        assertThat(costs.get(0).getDouble("cpuRequestMcores")).isEqualTo(250.0);
        assertThat(costs.get(0).getBoolean("isSystem")).isTrue();
    }
}
