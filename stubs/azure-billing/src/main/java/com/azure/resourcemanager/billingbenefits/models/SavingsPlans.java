// Stand-in for azure-resourcemanager-billingbenefits (not served here): savings plans, one by order and
// plan name, or listed for one order or all the caller may read.
package com.azure.resourcemanager.billingbenefits.models;

import com.azure.core.http.rest.PagedIterable;
import com.dorrerio.stubs.azurebilling.ArmClient;

public final class SavingsPlans {
    private static final String PROVIDER = "/providers/Microsoft.BillingBenefits";

    private final ArmClient client;

    public SavingsPlans(ArmClient client) {
        this.client = client;
    }

    public SavingsPlanModel get(String savingsPlanOrderId, String savingsPlanId) {
        return client.get(PROVIDER + "/savingsPlanOrders/" + ArmClient.segment(savingsPlanOrderId)
                + "/savingsPlans/" + ArmClient.segment(savingsPlanId), SavingsPlanModel::new);
    }

    public PagedIterable<SavingsPlanModel> list(String savingsPlanOrderId) {
        return client.list(PROVIDER + "/savingsPlanOrders/" + ArmClient.segment(savingsPlanOrderId) + "/savingsPlans",
                SavingsPlanModel::new);
    }

    public PagedIterable<SavingsPlanModel> listAll() {
        return client.list(PROVIDER + "/savingsPlans", SavingsPlanModel::new);
    }
}
