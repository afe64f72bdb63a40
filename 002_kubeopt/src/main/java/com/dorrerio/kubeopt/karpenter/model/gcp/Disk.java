package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Fields are boxed so an unset value stays null and, with NON_NULL, is left out of the JSON rather
 * than written as false or 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
/**
 * 
 * It's configuration for storage devices on nodes provisioned by Karpenter. 
 * The Disk struct allows you to define how these disks are used and what their properties should be.
 * 
 * boot: If true, this disk will be used as the boot device for the node. 
 * 
 * category: Specifies the type of disk to attach.
 * 
 * sizeGiB: Defines the capacity of the disk in Gibibytes (GiB). 
 * 
 */
public class Disk {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean boot;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String category;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer sizeGiB;
}
