package com.dorrerio.kubeopt.ccm.k8sagent.dto;

public class GetDesiredStateRequest {
    private String currentConfigVersion;
}
