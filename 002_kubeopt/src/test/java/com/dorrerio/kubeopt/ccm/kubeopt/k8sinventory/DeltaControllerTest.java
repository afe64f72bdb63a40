/*
 * Posts inventory change batches to the agent delta and resync endpoints of the inventory
 * application and checks what lands in the namespaces, workloads, pods and containers collections.
 * The delta helper wraps one change in a batch for a cluster id, and send posts it and checks the
 * status. The tests cover a repeated namespace add replacing the first, clusters kept apart on
 * resync, pods kept apart by name, and batches without a cluster id being refused.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dorrerio.kubeopt.ServiceTest;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * The inventory part through its own start, k8sinventory.Application.
 */
@SpringBootTest(classes = Application.class)
class DeltaControllerTest extends ServiceTest {

    /**
     * The path picks the endpoint under /api/agent/inventory/; these tests use delta and resync.
     */
    private void send(String path, String body, ResultMatcher expected) throws Exception {
        mvc.perform(post("/api/agent/inventory/" + path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(expected);
    }

    /**
     * Builds a batch holding exactly one add change, with resource inserted raw, so it must
     * already be valid JSON. For example, delta("c-001","Pod","{}") gives
     * {"clusterId":"c-001","changes":[{"resourceType":"Pod","eventType":"add","resource":{}}]}.
     */
    private static String delta(String clusterId, String resourceType, String resource) {
        return "{\"clusterId\":\"" + clusterId + "\",\"changes\":[{\"resourceType\":\"" + resourceType
                + "\",\"eventType\":\"add\",\"resource\":" + resource + "}]}";
    }

    @Test
    void deltaUpsertsNamespacesAndRefreshesThem() throws Exception {
        send("delta", delta("c-001", "Namespace", "{\"namespace\":\"team-a\",\"clusterName\":\"dev-eks\",\"labels\":{\"app.kubernetes.io/name\":\"x\"}}"),
                status().isAccepted());
        // A second add for the same namespace must replace the first rather than add a second
        // document.
        send("delta", delta("c-001", "Namespace", "{\"namespace\":\"team-a\",\"clusterName\":\"dev-eks\",\"labels\":{\"tier\":\"gold\"}}"),
                status().isAccepted());

        assertThat(mongo.getCollection("namespaces").countDocuments()).isEqualTo(1);
        Document namespace = mongo.getCollection("namespaces").find().first();
        assertThat(namespace.getString("clusterId")).isEqualTo("c-001");
        // tier=gold shows that the second add's labels were stored. The earlier key is checked in
        // its underscore spelling to show that it is gone.
        assertThat(namespace.get("labels", Document.class)).containsEntry("tier", "gold").doesNotContainKey("app_kubernetes_io/name");
    }

    @Test
    void resyncKeepsWorkloadsPodsAndContainersOfEachClusterApart() throws Exception {
        // Both clusters send identical resources, so only the clusterId can keep their documents
        // apart.
        for (String cluster : new String[] {"c-001", "c-002"}) {
            send("resync", delta(cluster, "Deployment", "{\"namespace\":\"default\",\"type\":\"Deployment\",\"name\":\"api\"}"),
                    status().isAccepted());
            // This pod is described by podNamePrefix rather than by a name.
            send("resync", delta(cluster, "Pod", "{\"kind\":\"Deployment\",\"namespace\":\"default\",\"podNamePrefix\":\"api-\"}"),
                    status().isAccepted());
            send("resync", delta(cluster, "Container", "{\"kind\":\"Deployment\",\"name\":\"api\",\"namespace\":\"default\",\"containerName\":\"api\"}"),
                    status().isAccepted());
        }

        // One c-002 document and two in total per collection means the second cluster neither
        // overwrote the first nor merged into it.
        for (String collection : new String[] {"workloads", "pods", "containers"}) {
            assertThat(mongo.getCollection(collection).countDocuments(new Document("clusterId", "c-002"))).isEqualTo(1);
            assertThat(mongo.getCollection(collection).countDocuments()).isEqualTo(2);
        }
    }

    @Test
    void podsWithoutANamePrefixAreKeptApartByName() throws Exception {
        // These pods have kind Pod and no podNamePrefix, so the name is all that separates the two
        // records.
        for (String pod : new String[] {"api-1", "api-2"}) {
            send("delta", delta("c-001", "Pod", "{\"kind\":\"Pod\",\"namespace\":\"default\",\"name\":\"" + pod + "\"}"),
                    status().isAccepted());
        }

        // Both names being present means the second pod did not overwrite the first.
        assertThat(mongo.getCollection("pods").distinct("name", String.class)).containsExactlyInAnyOrder("api-1", "api-2");
    }

    @Test
    void aDeltaWithoutClusterIdIsRejected() throws Exception {
        // Both endpoints must answer 400 when clusterId is missing, even when the change list is
        // empty.
        send("delta", "{\"changes\":[]}", status().isBadRequest());
        send("resync", "{\"changes\":[]}", status().isBadRequest());
    }
}
