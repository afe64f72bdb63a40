// Stand-in for azure-resourcemanager-billingbenefits (not served here): one savings plan order as the
// service sends it; properties.savingsPlans holds the full resource ids of its plans.
package com.azure.resourcemanager.billingbenefits.models;

import com.dorrerio.stubs.azurebilling.ArmResource;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public final class SavingsPlanOrderModel extends ArmResource {

    SavingsPlanOrderModel(JsonNode json) {
        super(json);
    }

    /** Null when the order lists none. */
    public List<String> savingsPlans() {
        JsonNode ids = property("savingsPlans");
        if (!ids.isArray()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        ids.forEach(id -> result.add(id.asText()));
        return result;
    }
}
