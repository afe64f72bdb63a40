// Stand-in for azure-resourcemanager-reservations (not served here): the reservations of one order
// (GET /providers/Microsoft.Capacity/reservationOrders/{order}/reservations).
package com.azure.resourcemanager.reservations.models;

import com.azure.core.http.rest.PagedIterable;
import com.dorrerio.stubs.azurebilling.ArmClient;

public final class Reservations {
    private final ArmClient client;

    public Reservations(ArmClient client) {
        this.client = client;
    }

    /**
     * Only listing by order is offered; the real interface also has get, update and listAll.
     */
    public PagedIterable<ReservationResponse> list(String reservationOrderId) {
        return client.list("/providers/Microsoft.Capacity/reservationOrders/" + ArmClient.segment(reservationOrderId)
                + "/reservations", ReservationResponse::new);
    }
}
