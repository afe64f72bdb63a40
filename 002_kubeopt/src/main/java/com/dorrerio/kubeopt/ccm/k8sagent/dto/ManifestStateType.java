/*
 * Lists manifest states whose wire values are PascalCase, so "DriftDetected" maps to
 * DRIFT_DETECTED.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

enum ManifestStateType {
    @JsonProperty("Synced") SYNCED,
    @JsonProperty("Applying") APPLYING,
    @JsonProperty("Error") ERROR,
    @JsonProperty("DriftDetected") DRIFT_DETECTED
}
