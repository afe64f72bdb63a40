// Stand-in for azure-resourcemanager-billingbenefits (not served here): the savings plan orders the
// caller may read (GET /providers/Microsoft.BillingBenefits/savingsPlanOrders).
package com.azure.resourcemanager.billingbenefits.models;

import com.azure.core.http.rest.PagedIterable;
import com.dorrerio.stubs.azurebilling.ArmClient;

public final class SavingsPlanOrders {
    private final ArmClient client;

    public SavingsPlanOrders(ArmClient client) {
        this.client = client;
    }

    public PagedIterable<SavingsPlanOrderModel> list() {
        return client.list("/providers/Microsoft.BillingBenefits/savingsPlanOrders", SavingsPlanOrderModel::new);
    }
}
