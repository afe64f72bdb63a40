/*
 * Runs a round trip of NodePool and node class operations for AWS, Azure and GCP against one
 * in-process fabric8 mock Kubernetes server. The clients are made by KarpenterClientFactory from a
 * kubeconfig with context c1. The server and kubeconfig are static, set up once before all tests
 * and torn down after them. A separate test checks that unparseable NodePool YAML raises a
 * RuntimeException with a fixed message.
 */
package com.dorrerio.kubeopt.karpenter.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;
import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.dorrerio.stubs.kube.KubeStandIn;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Job 3: each provider's client, made by the factory from a kubeconfig, creates, reads, updates and
 * deletes NodePools and its node class on the Kubernetes API stand-in, directly and from YAML.
 */
class KarpenterClientTest {

    /**
     * Shared by every test in the class; each client reaches it through the kubeconfig.
     */
    private static KubernetesMockServer server;
    private static String kubeconfig;

    @BeforeAll
    static void start() {
        server = KubeStandIn.start(0);
        // The kubeconfig maps the name c1 to this server, which is why every createClient call
        // passes c1.
        kubeconfig = KubeStandIn.kubeconfig(Map.of("c1", server));
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    /**
     * Builds a data source named ds- plus the type, for example ds-AWS; only the type differs
     * between providers.
     */
    static CloudDataSource<Object> dataSource(DataSourceType type) {
        CloudDataSource<Object> ds = new CloudDataSource<>();
        ds.setDataSourceType(type);
        ds.setDataSource(Map.of("name", "ds-" + type));
        return ds;
    }

    /**
     * Each row gives the provider, the node class apiVersion and kind, one spec line to create the
     * class with, and a changed key: value line added by the second apply.
     */
    @ParameterizedTest
    @CsvSource({
        "AWS, karpenter.k8s.aws/v1, EC2NodeClass, 'amiSelectorTerms: [{alias: al2023@latest}]', amiFamily: AL2023",
        "AZURE, karpenter.azure.com/v1beta1, AKSNodeClass, 'imageFamily: Ubuntu2204', osDiskSizeGB: 64",
        "GCP, karpenter.k8s.gcp/v1alpha1, GCENodeClass, 'imageSelectorTerms: [{alias: ContainerOptimizedOS@latest}]', serviceAccount: nodes"
    })
    void nodePoolsAndNodeClassesRoundTrip(DataSourceType type, String apiVersion, String kind, String specLine,
            String changedLine) {
        KarpenterClient client = KarpenterClientFactory.createClient(dataSource(type), kubeconfig, "c1");
        String pool = "pool-" + type.name().toLowerCase();
        String nodeClass = "class-" + type.name().toLowerCase();

        // The nodeClassRef group is the apiVersion before the slash, for example karpenter.k8s.aws
        // from karpenter.k8s.aws/v1; minValues 1 is checked after reading the pool back.
        client.applyNodePoolYaml("apiVersion: karpenter.sh/v1\nkind: NodePool\nmetadata:\n  name: " + pool
                + "\nspec:\n  template:\n    spec:\n      nodeClassRef: {group: " + apiVersion.split("/")[0]
                + ", kind: " + kind + ", name: " + nodeClass + "}\n      requirements:\n"
                + "        - {key: karpenter.sh/capacity-type, operator: In, values: [spot], minValues: 1}\n");
        NodePool created = client.getNodePool(pool);
        assertThat(created.getSpec().getTemplate().getSpec().getRequirements().get(0).getMinValues()).isEqualTo(1);
        assertThat(created.getSpec().getTemplate().getSpec().getNodeClassRef().getName()).isEqualTo(nodeClass);

        // A second YAML apply under the same pool name sets weight, and the read below must show
        // 10.
        client.applyNodePoolYaml("apiVersion: karpenter.sh/v1\nkind: NodePool\nmetadata:\n  name: " + pool
                + "\nspec:\n  weight: 10\n");
        assertThat(client.getNodePool(pool).getSpec().getWeight()).isEqualTo(10);
        // A fresh read is edited and passed to updateNodePool, so the object path is tested as
        // well as the YAML path.
        NodePool edited = client.getNodePool(pool);
        edited.getSpec().setWeight(20);
        client.updateNodePool(edited);
        assertThat(client.getNodePool(pool).getSpec().getWeight()).isEqualTo(20);
        client.deleteNodePool(pool);
        // After delete, getNodePool returns null rather than throwing.
        assertThat(client.getNodePool(pool)).isNull();

        String classYaml = "apiVersion: " + apiVersion + "\nkind: " + kind + "\nmetadata:\n  name: " + nodeClass
                + "\nspec:\n  " + specLine + "\n";
        client.applyNodeClassYaml(classYaml);
        // Applying the same name again with an extra line must update the stored class in place.
        client.applyNodeClassYaml(classYaml + "  " + changedLine + "\n");
        CustomResource<?, ?> stored = (CustomResource<?, ?>) client.getNodeClass(nodeClass);
        assertThat(stored.getKind()).isEqualTo(kind);
        // The changed line is turned into key=value form, for example amiFamily=AL2023, to match
        // the spec's toString text.
        assertThat(stored.getSpec().toString()).contains(changedLine.replace(": ", "="));
        client.deleteNodeClass(nodeClass);
        assertThat(client.getNodeClass(nodeClass)).isNull();
    }

    @Test
    void malformedYamlIsRejectedWithItsCause() {
        KarpenterClient client = KarpenterClientFactory.createClient(dataSource(DataSourceType.AZURE), kubeconfig, "c1");
        // The unclosed flow sequence makes the YAML unparseable, and the exception must carry
        // exactly this message.
        assertThatThrownBy(() -> client.applyNodePoolYaml("kind: NodePool\nspec: [unclosed"))
                .isInstanceOf(RuntimeException.class).hasMessage("Failed to apply NodePool YAML");
    }
}
