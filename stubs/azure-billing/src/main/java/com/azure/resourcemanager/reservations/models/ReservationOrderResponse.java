// Stand-in for azure-resourcemanager-reservations (not served here): one reservation order as the
// service sends it.
package com.azure.resourcemanager.reservations.models;

import com.dorrerio.stubs.azurebilling.ArmResource;
import com.fasterxml.jackson.databind.JsonNode;

public final class ReservationOrderResponse extends ArmResource {

    ReservationOrderResponse(JsonNode json) {
        super(json);
    }
}
