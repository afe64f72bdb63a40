package com.dorrerio.kubeopt.ccm.k8sagent.dto;

/**
 * Provider block of a registration; only its presence is read, and unknown keys are ignored.
 */
public class OpenshiftParams {
}
