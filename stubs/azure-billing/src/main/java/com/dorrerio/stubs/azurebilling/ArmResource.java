// Stand-in (stubs/azure-billing): base of the resource models of the replacements of
// azure-resourcemanager-billingbenefits and azure-resourcemanager-reservations. Holds one ARM resource
// as received ({"id", "name", "location", "properties": {...}}) and reads its fields.
package com.dorrerio.stubs.azurebilling;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;

public abstract class ArmResource {
    private final JsonNode json;

    protected ArmResource(JsonNode json) {
        this.json = json;
    }

    public String id() {
        return text(field("id"));
    }

    public String name() {
        return text(field("name"));
    }

    /** The resource's JSON as the service sent it. */
    public JsonNode innerModel() {
        return json;
    }

    protected JsonNode field(String name) {
        return json.path(name);
    }

    protected JsonNode property(String name) {
        return json.path("properties").path(name);
    }

    public static String text(JsonNode node) {
        return node.isValueNode() && !node.isNull() ? node.asText() : null;
    }

    public static OffsetDateTime dateTime(JsonNode node) {
        String value = text(node);
        return value == null || value.isEmpty() ? null : OffsetDateTime.parse(value);
    }
}
