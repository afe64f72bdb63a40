// Stand-in for azure-resourcemanager-billingbenefits (not served here): a savings plan's commitment,
// {"amount": 10.0, "currencyCode": "USD", "grain": "Hourly"}.
package com.azure.resourcemanager.billingbenefits.models;

import com.fasterxml.jackson.databind.JsonNode;

public final class Commitment {
    private final JsonNode json;

    Commitment(JsonNode json) {
        this.json = json;
    }

    /** Null when the amount is not given. */
    public Double amount() {
        JsonNode amount = json.path("amount");
        return amount.isNumber() || amount.isTextual() ? Double.valueOf(amount.asDouble()) : null;
    }
}
