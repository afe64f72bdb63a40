/*
 * Builds a KarpenterClient: the cloud is inferred from the data source's type, a fabric8
 * Kubernetes client is made from kubeconfig contents, and the switch wraps that client in the AWS,
 * GCP or Azure implementation. The returned client owns the Kubernetes client and closes it on
 * close().
 */
package com.dorrerio.kubeopt.karpenter.client;

import com.dorrerio.kubeopt.karpenter.common.constant.CloudProvider;
import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating provider-specific Karpenter clients
 */
public class KarpenterClientFactory {
    
    private static final Logger log = LoggerFactory.getLogger(KarpenterClientFactory.class);
    
    public static KarpenterClient createClient(
            CloudDataSource<?> dataSource,
            String kubeconfig,
            String clusterName) {
        
        // Provider detection runs first, so an unrecognised data source throws before any
        // Kubernetes client is built.
        CloudProvider provider = determineCloudProvider(dataSource);
        KubernetesClient k8sClient = createK8sClient(kubeconfig, clusterName);
        
        switch (provider) {
            case AWS:
                return new AwsKarpenterClient(k8sClient);
            case GCP:
                return new GcpKarpenterClient(k8sClient);
            case AZURE:
                return new AzureKarpenterClient(k8sClient);
            default:
                throw new IllegalArgumentException("Unsupported cloud provider: " + provider);
        }
    }
    
    private static CloudProvider determineCloudProvider(CloudDataSource<?> dataSource) {
        // Case-sensitive substring checks in fixed order: a type string containing both "AWS" and
        // "GCP" maps to AWS, and one containing only "aws" matches nothing and throws.
        String type = dataSource.getDataSourceType().toString();
        if (type.contains("AWS")) return CloudProvider.AWS;
        if (type.contains("GCP")) return CloudProvider.GCP;
        if (type.contains("AZURE")) return CloudProvider.AZURE;
        throw new IllegalArgumentException("Cannot determine cloud provider from data source");
    }
    
    private static KubernetesClient createK8sClient(String kubeconfig, String clusterName) {
        // fromKubeconfig takes the kubeconfig contents, not a file path.
        // The context named like the cluster is used; without one, the current context.
        Config config = Config.fromKubeconfig(clusterName, kubeconfig, null);
        return new KubernetesClientBuilder().withConfig(config).build();
    }
}
