/*
 * Represents one change entry inside a Delta: the event kind, a resource kind, its JSON payload
 * and a timestamp.
 */
package com.dorrerio.kubeopt.ccm.k8sagent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;

class DeltaItem {
    @JsonProperty("event")
    private EventType event;

    @JsonProperty("kind")
    private String kind;

    /**
     * A JsonNode accepts any JSON shape, so the payload is not checked against a fixed schema.
     */
    @JsonProperty("data")
    private JsonNode data; // holds the raw JSON object

    @JsonProperty("createdAt")
    private OffsetDateTime createdAt;
}
