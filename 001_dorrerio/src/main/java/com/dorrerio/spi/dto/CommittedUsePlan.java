package com.dorrerio.spi.dto;

import com.dorrerio.common.constant.DataSourceType;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A commitment bought from a cloud (savings plan, reservation, committed-use discount), in one
 * shape for all clouds. Dates are epoch milliseconds.
 */
@Data
@NoArgsConstructor
public class CommittedUsePlan {
    private DataSourceType provider;
    private String accountId;
    private String dataSourceName;
    private String planKey;
    private String planName;
    private String planType;
    private String planRegion;
    private long startDate;
    private long endDate;
    private double totalCost;
    private double hourlyCommitment;
    private int resourceCount;
    private Map<String, Object> planProperties;
    private Map<String, Object> originalProviderData;
}
