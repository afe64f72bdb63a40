// Stand-in for azure-resourcemanager-billingbenefits (not served here): one savings plan as the service
// sends it (properties.displayName, effectiveDateTime, expiryDateTime, commitment).
package com.azure.resourcemanager.billingbenefits.models;

import com.dorrerio.stubs.azurebilling.ArmResource;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;

public final class SavingsPlanModel extends ArmResource {

    SavingsPlanModel(JsonNode json) {
        super(json);
    }

    public String displayName() {
        return text(property("displayName"));
    }

    public OffsetDateTime effectiveDateTime() {
        return dateTime(property("effectiveDateTime"));
    }

    public OffsetDateTime expiryDateTime() {
        return dateTime(property("expiryDateTime"));
    }

    /** Null when the plan has no commitment. */
    public Commitment commitment() {
        JsonNode commitment = property("commitment");
        return commitment.isObject() ? new Commitment(commitment) : null;
    }
}
