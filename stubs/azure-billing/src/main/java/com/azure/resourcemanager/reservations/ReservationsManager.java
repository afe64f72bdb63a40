// Stand-in for azure-resourcemanager-reservations (not served here): the entry point 003_spi uses to
// read reservations from the Azure Resource Manager provider Microsoft.Capacity.
package com.azure.resourcemanager.reservations;

import com.azure.core.credential.TokenCredential;
import com.azure.core.management.profile.AzureProfile;
import com.azure.resourcemanager.reservations.models.ReservationOrders;
import com.azure.resourcemanager.reservations.models.Reservations;
import com.dorrerio.stubs.azurebilling.ArmClient;
import com.dorrerio.stubs.azurebilling.ArmConfigurable;

/**
 * Only reservationOrders and reservations are offered here; the real manager also has quotas,
 * exchanges, returns, operations and more.
 */
public final class ReservationsManager {
    private static final String API_VERSION = "2022-11-01";

    private final ArmClient client;

    private ReservationsManager(ArmClient client) {
        this.client = client;
    }

    public static ArmConfigurable<ReservationsManager> configure() {
        return new ArmConfigurable<>(API_VERSION, ReservationsManager::new);
    }

    public static ReservationsManager authenticate(TokenCredential credential, AzureProfile profile) {
        return configure().authenticate(credential, profile);
    }

    public ReservationOrders reservationOrders() {
        return new ReservationOrders(client);
    }

    public Reservations reservations() {
        return new Reservations(client);
    }
}
