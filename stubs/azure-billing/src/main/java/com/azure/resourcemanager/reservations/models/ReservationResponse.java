// Stand-in for azure-resourcemanager-reservations (not served here): one reservation as the service
// sends it ({"id", "name", "location", "sku": {"name"}, "properties": {...}}).
package com.azure.resourcemanager.reservations.models;

import com.dorrerio.stubs.azurebilling.ArmResource;
import com.fasterxml.jackson.databind.JsonNode;

public final class ReservationResponse extends ArmResource {

    ReservationResponse(JsonNode json) {
        super(json);
    }

    public String location() {
        return text(field("location"));
    }

    /** Null when the reservation names no SKU. */
    public SkuName sku() {
        JsonNode sku = field("sku");
        return sku.isObject() ? new SkuName(text(sku.path("name"))) : null;
    }

    /** Null when the reservation has no properties. */
    public ReservationsProperties properties() {
        JsonNode properties = field("properties");
        return properties.isObject() ? new ReservationsProperties(properties) : null;
    }
}
