package com.dorrerio.spi;

import com.dorrerio.spi.dto.CommittedUseReport;

import java.time.Instant;
import java.util.List;

/**
 * Lists the utilization and coverage reports of the committed-use plans of one region or
 * subscription between two instants.
 */
public interface CommittedUseReportCloudClient {

    List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String regionOrSubscription,
            String dataSourceName) throws Exception;
}
