/*
 * Maps lowercase wire values such as "add" to constants; unmatched strings fail deserialization by
 * default.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

enum EventType {
    @JsonProperty("add") ADD,
    @JsonProperty("update") UPDATE,
    @JsonProperty("delete") DELETE

}
