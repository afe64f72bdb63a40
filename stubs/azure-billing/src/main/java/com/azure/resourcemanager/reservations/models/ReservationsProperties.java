// Stand-in for azure-resourcemanager-reservations (not served here): a reservation's properties. Jackson
// writes it as the properties object the service sent (e.g. billingCurrencyTotal.amount).
package com.azure.resourcemanager.reservations.models;

import com.dorrerio.stubs.azurebilling.ArmResource;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;

public final class ReservationsProperties {
    @JsonValue
    private final JsonNode json;

    ReservationsProperties(JsonNode json) {
        this.json = json;
    }

    public OffsetDateTime effectiveDateTime() {
        return ArmResource.dateTime(json.path("effectiveDateTime"));
    }

    public OffsetDateTime expiryDateTime() {
        return ArmResource.dateTime(json.path("expiryDateTime"));
    }

    /** Null when the quantity is not given. */
    public Integer quantity() {
        JsonNode quantity = json.path("quantity");
        return quantity.isNumber() ? Integer.valueOf(quantity.asInt()) : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
