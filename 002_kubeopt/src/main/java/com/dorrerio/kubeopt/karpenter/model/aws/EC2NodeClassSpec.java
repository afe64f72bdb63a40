/*
 * Holds the fields of an EC2 node class spec as a plain data object that Jackson can serialize,
 * with Lombok generating accessors, constructors and a builder; fields left null are omitted from
 * the JSON output.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EC2NodeClassSpec {
    private String amiFamily;
    private List<AMISelectorTerm> amiSelectorTerms;
    /**
     * Boxed Boolean rather than boolean, so an unset value stays null and is left out of the JSON
     * instead of being written as false.
     */
    private Boolean associatePublicIPAddress;
    private List<BlockDeviceMapping> blockDeviceMappings;
    private List<CapacityReservationSelectorTerm> capacityReservationSelectorTerms;
    private String context;
    /**
     * Boxed for the same reason: null means not set.
     */
    private Boolean detailedMonitoring;
    private String instanceProfile;
    private String instanceStorePolicy;
    private KubeletConfiguration kubelet;
    private MetadataOptions metadataOptions;
    private String role;
    private List<SecurityGroupSelectorTerm> securityGroupSelectorTerms;
    private List<SubnetSelectorTerm> subnetSelectorTerms;
    private Map<String, String> tags;
    private String userData;
}
