package com.dorrerio.kubeopt.karpenter.common.constant;

/**
 * The clouds that have a Karpenter client.
 */
public enum CloudProvider {
    AWS,
    GCP,
    AZURE
}
