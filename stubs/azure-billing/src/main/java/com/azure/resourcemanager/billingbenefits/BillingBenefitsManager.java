// Stand-in for azure-resourcemanager-billingbenefits (not served here): the entry point 003_spi uses to
// read savings plans from the Azure Resource Manager provider Microsoft.BillingBenefits.
package com.azure.resourcemanager.billingbenefits;

import com.azure.core.credential.TokenCredential;
import com.azure.core.management.profile.AzureProfile;
import com.azure.resourcemanager.billingbenefits.models.SavingsPlanOrders;
import com.azure.resourcemanager.billingbenefits.models.SavingsPlans;
import com.dorrerio.stubs.azurebilling.ArmClient;
import com.dorrerio.stubs.azurebilling.ArmConfigurable;

/**
 * Only savingsPlanOrders and savingsPlans are offered here; the real manager also has operations()
 * and the alias collections.
 */
public final class BillingBenefitsManager {
    private static final String API_VERSION = "2022-11-01";

    private final ArmClient client;

    private BillingBenefitsManager(ArmClient client) {
        this.client = client;
    }

    public static ArmConfigurable<BillingBenefitsManager> configure() {
        return new ArmConfigurable<>(API_VERSION, BillingBenefitsManager::new);
    }

    public static BillingBenefitsManager authenticate(TokenCredential credential, AzureProfile profile) {
        return configure().authenticate(credential, profile);
    }

    public SavingsPlanOrders savingsPlanOrders() {
        return new SavingsPlanOrders(client);
    }

    public SavingsPlans savingsPlans() {
        return new SavingsPlans(client);
    }
}
