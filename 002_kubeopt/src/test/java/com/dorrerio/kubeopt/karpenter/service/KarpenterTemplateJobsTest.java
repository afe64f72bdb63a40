/*
 * Runs the template service and the apply service against an in-memory MongoDB server and three
 * fabric8 mock Kubernetes servers named east, west and other-ds. All of them are created once in
 * start and torn down in stop. One test walks a NodePool template through create, read, list,
 * update and delete, and checks the not-found errors. The other stores a node class template
 * scoped to west and an unscoped NodePool template for aws-prod. It registers the three clusters
 * in config_db and, after applyTemplates, checks which cluster received which resource.
 */
package com.dorrerio.kubeopt.karpenter.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.kubeopt.karpenter.builder.TemplateBuilder;
import com.dorrerio.kubeopt.karpenter.common.exception.TemplateNotFoundException;
import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;
import com.dorrerio.kubeopt.karpenter.model.aws.EC2NodeClass;
import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.dorrerio.kubeopt.karpenter.template.model.NodeClassTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.Scope;
import com.dorrerio.kubeopt.karpenter.template.repository.MongoTemplateRepository;
import com.dorrerio.kubeopt.karpenter.template.service.TemplateServiceImpl;
import com.dorrerio.stubs.kube.KubeStandIn;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: templates built and kept in MongoDB through TemplateServiceImpl, then applied by
 * DataSourceApplyServiceImpl to the clusters of a data source, each its own Kubernetes API stand-in.
 */
class KarpenterTemplateJobsTest {

    /**
     * Its URI is published through DBManagerFactory.URI_PROPERTY for code that reads that setting,
     * and it is also used to build mongoClient.
     */
    private static MongoServer mongo;
    private static MongoClient mongoClient;
    /**
     * LinkedHashMap keeps the clusters in insertion order, east, west, other-ds, when the
     * kubeconfig is built from it.
     */
    private static final Map<String, KubernetesMockServer> clusters = new LinkedHashMap<>();
    private static TemplateServiceImpl templates;
    private static DataSourceApplyServiceImpl applier;

    @BeforeAll
    static void start() {
        mongo = new MongoServer(new MemoryBackend());
        String uri = mongo.bindAndGetConnectionString();
        // The property is set before any repository is created and cleared in stop, so it does not
        // carry over into other test classes in the same JVM.
        System.setProperty(DBManagerFactory.URI_PROPERTY, uri);
        // The registry adds automatic POJO mapping on top of the defaults, so classes without
        // their own codec can be encoded.
        mongoClient = MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .codecRegistry(CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                        CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())))
                .build());
        // Templates go to database karpenter_test, and this one repository backs both services, so
        // templates created through templates are the ones applier reads.
        MongoTemplateRepository repository = new MongoTemplateRepository(mongoClient, "karpenter_test");
        templates = new TemplateServiceImpl(repository);
        for (String name : List.of("east", "west", "other-ds")) {
            clusters.put(name, KubeStandIn.start(0));
        }
        // The applier reaches the clusters through a kubeconfig built from all three servers,
        // keyed by cluster name.
        applier = new DataSourceApplyServiceImpl(repository, KubeStandIn.kubeconfig(clusters));
    }

    @AfterAll
    static void stop() {
        // The mock servers are destroyed, then the client is closed before the Mongo server it
        // talks to is shut down.
        clusters.values().forEach(KubernetesMockServer::destroy);
        mongoClient.close();
        mongo.shutdown();
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
    }

    @Test
    void templatesAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        // No scope is given here, and the read below shows that the template then applies to all
        // clusters.
        NodePoolTemplate created = templates.createNodePoolTemplate(TemplateBuilder.nodePool().name("spot-pool")
                .forDataSource("crud-ds").withCapacityType("spot").build());
        assertThat(created.getTemplateId()).isNotNull();

        NodePoolTemplate stored = templates.getNodePoolTemplate(created.getTemplateId());
        // The builder writes capacity types as a YAML flow list, so spot appears as values:
        // [spot].
        assertThat(stored.getNodePoolYaml()).contains("values: [spot]");
        assertThat(stored.getScope().isApplyToAllClusters()).isTrue();
        assertThat(templates.listNodePoolTemplatesByDataSource("crud-ds")).hasSize(1);

        stored.setDescription("spot only");
        templates.updateNodePoolTemplate(stored);
        assertThat(templates.listNodePoolTemplates()).extracting(NodePoolTemplate::getDescription).contains("spot only");

        templates.deleteNodePoolTemplate(created.getTemplateId());
        // Once deleted, a template read raises TemplateNotFoundException rather than returning
        // null.
        assertThatThrownBy(() -> templates.getNodePoolTemplate(created.getTemplateId()))
                .isInstanceOf(TemplateNotFoundException.class);
        // Deleting an unknown id raises the same exception.
        assertThatThrownBy(() -> templates.deleteNodeClassTemplate("no-such-id"))
                .isInstanceOf(TemplateNotFoundException.class);
    }

    @Test
    void templatesReachTheNamedClustersOrAllClustersOfTheDataSource() {
        // This node class template is scoped to west only, while the NodePool template below has
        // no scope and so targets every aws-prod cluster.
        templates.createNodeClassTemplate(NodeClassTemplate.builder().name("default").dataSourceId("aws-prod")
                .scope(Scope.specificClusters(List.of("west")))
                .nodeClassYaml("apiVersion: karpenter.k8s.aws/v1\nkind: EC2NodeClass\nmetadata:\n  name: default\n"
                        + "spec:\n  amiFamily: AL2023\n").build());
        templates.createNodePoolTemplate(TemplateBuilder.nodePool().name("general").forDataSource("aws-prod")
                .withCapacityType("on-demand").build());
        // Clusters are tied to a data source by metadata.dataSourceName in the clusters collection
        // of config_db. other-ds belongs to gcp-dev and must receive nothing.
        MongoCrudRepository crud = new MongoCrudRepository();
        for (String[] cluster : new String[][] {{"east", "aws-prod"}, {"west", "aws-prod"}, {"other-ds", "gcp-dev"}}) {
            JSONObject metadata = new JSONObject();
            metadata.put("dataSourceName", cluster[1]);
            JSONObject doc = new JSONObject();
            doc.put("_id", "id-" + cluster[0]);
            doc.put("name", cluster[0]);
            doc.put("metadata", metadata);
            crud.insert("clusters", doc, "config_db");
        }
        // The data source is matched by its name, aws-prod, the same value stored in each
        // cluster's metadata.
        CloudDataSource<Map<String, Object>> dataSource = new CloudDataSource<>();
        dataSource.setDataSourceType(DataSourceType.AWS);
        dataSource.setDataSource(Map.of("name", "aws-prod"));

        applier.applyTemplates(dataSource);

        // NodePools reach east and west, the two aws-prod clusters, while the node class reaches
        // west only, following its scope.
        assertThat(names("east", NodePool.class)).containsExactly("general");
        assertThat(names("west", NodePool.class)).containsExactly("general");
        assertThat(names("other-ds", NodePool.class)).isEmpty();
        assertThat(names("west", EC2NodeClass.class)).containsExactly("default");
        assertThat(names("east", EC2NodeClass.class)).isEmpty();
    }

    /**
     * Lists the names of all resources of the given type on one cluster through a fresh client,
     * which try-with-resources closes.
     */
    private static List<String> names(String cluster, Class<? extends HasMetadata> type) {
        try (KubernetesClient client = clusters.get(cluster).createClient()) {
            return client.resources(type).list().getItems().stream()
                    .map(resource -> resource.getMetadata().getName()).toList();
        }
    }
}
