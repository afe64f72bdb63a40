/*
 * A contract with no state of its own. getPricingService returns the PricingService whose
 * fetchAndUpdatePricingData supplies the price documents. The other methods cover spot checks,
 * committed-use plans and per-region lookups of snapshots and volumes.
 */
package com.dorrerio.spi.service;

import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.spi.dto.CommittedUsePlan;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * What the cost-saving services offer to weigh a virtual machine: spot suitability, spot prices,
 * committed-use plans and the lookups these rest on.
 */
public interface VMEvaluationService {

    PricingService getPricingService();

    /**
     * Takes the cost-saving settings as a map from string keys to arbitrary values.
     */
    void setConfigCostSaving(Map<String, Object> configCostSaving);

    List<CommittedUsePlan> getCommittedUsePlans(DataSource dataSource) throws Exception;

    /**
     * Returns the plan after the update. Failures surface as a checked Exception that callers must
     * handle.
     */
    CommittedUsePlan updateCommittedUsePlan(DataSource dataSource, String planId, Map<String, Object> updateDetails)
            throws Exception;

    Map<String, String> getSnapshotToAmiIdMap(String region);

    List<String> getVolumeIds(String region);

    boolean isSpotEligible(CloudResource resource);

    boolean isStateful(CloudResource resource);

    boolean hasRedundancy(CloudResource resource);

    double getHistoricalInterruptionRisk(CloudResource resource);

    /**
     * The result is a map rather than a single price. A failed lookup comes back as an
     * IOException.
     */
    Map<String, Object> getSpotPricePerHour(String instanceType, String region, String operatingSystem,
            String serviceCode) throws IOException;
}
