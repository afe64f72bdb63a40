/*
 * One changed resource: its type, event kind and raw JSON body. DeltaProcessor groups changes by
 * resourceType and passes only resource onward, so eventType is not acted on there.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

public class ResourceChange {

    @JsonProperty("resourceType")
    public String resourceType;

    @JsonProperty("eventType")
    public String eventType;

    @JsonProperty("resource")
    public JsonNode resource;

    public String getResourceType() { return resourceType; }
    public String getEventType() { return eventType; }
    public JsonNode getResource() { return resource; }
}
