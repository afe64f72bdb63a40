package com.dorrerio.spi.dto;

import com.dorrerio.common.constant.DataSourceType;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How much of a commitment was used (UTILIZATION) or how much usage a commitment covered
 * (COVERAGE) on one day, as a percentage with its cost impact.
 */
@Data
@NoArgsConstructor
public class CommittedUseReport {
    public enum ReportType {
        UTILIZATION,
        COVERAGE
    }

    private DataSourceType provider;
    private String dataSourceName;
    private String accountId;
    private ReportType reportType;
    private Instant reportDate;
    private String planId;
    private String planKey;
    private String planType;
    private double percentage;
    private double costImpact;
    private Map<String, String> reportDetails;
}
