/*
 * Groups a cluster name and a namespace UUID; the class is package-private, so only types in this
 * package can use it.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

// ############## SHARED SUB-OBJECTS ###################################


@Getter
@Setter
class AnywhereParams
{
    @JsonProperty("clusterName")
    private String clusterName;

    /**
     * Jackson reads this from the standard hyphenated UUID text, and malformed text fails binding.
     */
    @JsonProperty("kubeSystemNamespaceId")
    private UUID kubeSystemNamespaceId;
}
