/*
 * Lombok data holder whose lists of AMI, capacity reservation, security group and subnet statuses,
 * conditions and instance profile name Jackson serializes, leaving out null fields.
 */
package com.dorrerio.kubeopt.karpenter.model.aws;

import com.dorrerio.kubeopt.karpenter.model.core.Condition;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EC2NodeClassStatus {
  private List<AMIStatus> amis;
  private List<CapacityReservationStatus> capacityReservations;
  private List<Condition> conditions;
  private String instanceProfile;
  private List<SecurityGroupStatus> securityGroups;
  private List<SubnetStatus> subnets;
}
