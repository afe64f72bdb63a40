/*
 * Registers a cluster by id, name and data source name, with nested parameter objects keyed by
 * platform name. Lombok accessors let Jackson bind each field.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RegisterClusterRequest {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("dataSourceName")
    private String dataSourceName;

    @JsonProperty("eks")
    private EKSParams eks;

    @JsonProperty("gke")
    private GKEParams gke;

    @JsonProperty("kops")
    private KOPSParams kops;

    @JsonProperty("aks")
    private AKSParams aks;

    @JsonProperty("openshift")
    private OpenshiftParams openshift;

    @JsonProperty("anywhere")
    private AnywhereParams anywhere;

    /**
     * The JSON key is snake_case while the Java field is camelCase; the annotation bridges the
     * two.
     */
    @JsonProperty("self_hosted_with_ec2_nodes")
    private SelfHostedWithEC2NodesParams selfHostedWithEC2Nodes;

    /**
     * A boxed Integer, so an absent key stays null instead of becoming zero.
     */
    @JsonProperty("castware_install_method")
    private Integer castwareInstallMethod;
}
