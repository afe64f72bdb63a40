/*
 * Exercises the optimization endpoints over MockMvc against data seeded through the ServiceTest
 * helpers. It covers a name-to-id lookup, an apply that rebuilds each cluster's cost config, and
 * Azure Karpenter manifests rendered from stored templates into a cluster's desired state. Each
 * test seeds what it reads first, then calls the endpoints and checks either the HTTP response or
 * the stored documents.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dorrerio.kubeopt.ServiceTest;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class OptimizationControllerTest extends ServiceTest {

    @Test
    void findsADataSourceIdByName() throws Exception {
        seed("dataSource", AWS_DATA_SOURCE);

        // The id comes back as the plain response body, not JSON, so content().string must match
        // it exactly.
        mvc.perform(get("/api/optimization/id").param("name", "aws-prod"))
                .andExpect(status().isOk())
                .andExpect(content().string("ds-1"));
        // An unknown name must give 404 rather than an empty 200.
        mvc.perform(get("/api/optimization/id").param("name", "nope")).andExpect(status().isNotFound());
    }

    @Test
    void applyRebuildsTheConfigOfEveryClusterOfTheDataSource() throws Exception {
        registerDevEks();
        // The version is read before apply so the test can show that apply wrote a new config
        // instead of leaving the old one.
        String version = findOne("cluster_costopt_config", "c-001").getString("configVersion");

        // The checks below read MongoDB right after the 202, so they expect the rebuild to be done
        // by the time the call returns.
        mvc.perform(post("/api/optimization/apply/ds-1")).andExpect(status().isAccepted());

        Document config = findOne("cluster_costopt_config", "c-001");
        assertThat(config.getString("configVersion")).isNotEqualTo(version);
        assertThat(config.getList("vpaConfigs", Document.class)).hasSize(1);
    }

    @Test
    void applyRendersKarpenterManifestsForAzure() throws Exception {
        // The data source has no VPA configs and one Karpenter provisioner entry named burst. Its
        // description holds an apostrophe, which must come through rendering unchanged.
        seed("dataSource", """
                {"_id":"ds-az","id":"ds-az","dataSourceType":"AZURE","dataSource":{"name":"az-prod"},
                 "coc":{"vpaConfig":[],"kprList":[{"provisioner":{"name":"burst","description":"Tom's pool"}}]}}""");
        // The rendered manifests below show the placeholders filled from the kprList entry; for
        // example, {{kpr.provisioner.name}} becomes burst in the AKSNodeClass.
        seed("crd_templates", """
                {"_id":"t1","templateName":"azure_karpenter_node_class_v1",
                 "templateContent":"kind: AKSNodeClass\\nmetadata:\\n  name: {{kpr.provisioner.name}}\\n"}""");
        seed("crd_templates", """
                {"_id":"t2","templateName":"azure_karpenter_node_pool_v1",
                 "templateContent":"kind: NodePool\\ndescription: {{kpr.provisioner.description}}\\n"}""");
        // The cluster dev-aks is linked to the seeded data source through dataSourceName az-prod,
        // its name, not its id ds-az.
        postJson("/v1/kubernetes/clusters/register", "{\"id\":\"c-az\",\"name\":\"dev-aks\",\"dataSourceName\":\"az-prod\",\"aks\":{}}");

        // The node class comes before the NodePool, and each gvk joins group, version and kind, as
        // in karpenter.azure.com/v1beta1/AKSNodeClass.
        mvc.perform(get("/v1/kubernetes/clusters/dev-aks/desired-state"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.manifests[0].gvk").value("karpenter.azure.com/v1beta1/AKSNodeClass"))
                .andExpect(jsonPath("$.manifests[0].name").value("burst"))
                .andExpect(jsonPath("$.manifests[0].yaml").value(containsString("name: burst")))
                .andExpect(jsonPath("$.manifests[1].gvk").value("karpenter.sh/v1/NodePool"))
                .andExpect(jsonPath("$.manifests[1].yaml").value(containsString("description: Tom's pool")));
    }
}
