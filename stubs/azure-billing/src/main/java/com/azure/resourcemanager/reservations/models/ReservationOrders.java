// Stand-in for azure-resourcemanager-reservations (not served here): the reservation orders the caller
// may read (GET /providers/Microsoft.Capacity/reservationOrders).
package com.azure.resourcemanager.reservations.models;

import com.azure.core.http.rest.PagedIterable;
import com.dorrerio.stubs.azurebilling.ArmClient;

public final class ReservationOrders {
    private final ArmClient client;

    public ReservationOrders(ArmClient client) {
        this.client = client;
    }

    public PagedIterable<ReservationOrderResponse> list() {
        return client.list("/providers/Microsoft.Capacity/reservationOrders", ReservationOrderResponse::new);
    }
}
