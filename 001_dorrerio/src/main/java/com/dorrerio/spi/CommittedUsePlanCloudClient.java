package com.dorrerio.spi;

import com.dorrerio.spi.dto.CommittedUsePlan;

import java.util.List;

/**
 * Lists the committed-use plans (savings plans, reservations, commitments) of one region or
 * subscription.
 */
public interface CommittedUsePlanCloudClient {

    List<CommittedUsePlan> fetchPlans(String regionOrSubscription) throws Exception;
}
