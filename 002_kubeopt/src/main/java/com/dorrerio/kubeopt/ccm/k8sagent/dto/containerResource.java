package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class containerResource {

    private String containerName;

    private String minimumCpu;

    private String maximumCpu;

    private String minimumMemory;

    private String maximumMemory;


}
