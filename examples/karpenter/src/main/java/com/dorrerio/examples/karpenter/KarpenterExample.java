package com.dorrerio.examples.karpenter;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.kubeopt.karpenter.builder.TemplateBuilder;
import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;
import com.dorrerio.kubeopt.karpenter.model.core.NodePool;
import com.dorrerio.kubeopt.karpenter.service.DataSourceApplyServiceImpl;
import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.Scope;
import com.dorrerio.kubeopt.karpenter.template.repository.MongoTemplateRepository;
import com.dorrerio.kubeopt.karpenter.template.service.TemplateServiceImpl;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;

/**
 * Does the caller's part of the karpenter package: builds a NodePool template for the data source
 * aws-prod, stores it in MongoDB (the mongodb.uri setting, database config_db), applies the data
 * source's templates to one cluster of a kubeconfig and prints the NodePools that cluster's API
 * server then holds.
 * <p>
 * Usage: KarpenterExample KUBECONFIG_FILE CLUSTER
 */
public class KarpenterExample {

    public static void main(String[] args) throws Exception {
        String kubeconfig = Files.readString(Path.of(args[0]));
        String cluster = args[1];

        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(DBManagerFactory.getMongoUri()))
                .codecRegistry(CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                        CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())))
                .build();
        try (MongoClient mongoClient = MongoClients.create(settings)) {
            MongoTemplateRepository repository = new MongoTemplateRepository(mongoClient, "config_db");
            NodePoolTemplate template = new TemplateServiceImpl(repository).createNodePoolTemplate(
                    TemplateBuilder.nodePool()
                            .name("spot-first")
                            .description("spot, then on-demand")
                            .forDataSource("aws-prod")
                            .withScope(Scope.specificClusters(List.of(cluster)))
                            .withCapacityType("spot", "on-demand")
                            .build());
            System.out.println("stored template " + template.getTemplateId());

            CloudDataSource<Map<String, Object>> dataSource = new CloudDataSource<>();
            dataSource.setDataSourceType(DataSourceType.AWS);
            dataSource.setDataSource(Map.of("name", "aws-prod"));
            new DataSourceApplyServiceImpl(repository, kubeconfig).applyTemplates(dataSource);
        }

        try (KubernetesClient client = new KubernetesClientBuilder()
                .withConfig(Config.fromKubeconfig(cluster, kubeconfig, null)).build()) {
            for (NodePool pool : client.resources(NodePool.class).list().getItems()) {
                System.out.print(Serialization.asYaml(pool));
            }
        }
    }
}
