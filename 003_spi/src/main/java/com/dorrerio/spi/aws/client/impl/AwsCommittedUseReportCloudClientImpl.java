/*
 * Builds a flat list of CommittedUseReport rows for one region and time window by making four AWS
 * Cost Explorer calls in sequence: Savings Plans utilization details, daily Savings Plans
 * coverage, daily Reserved Instance utilization and daily Reserved Instance coverage, the last
 * three grouped by dimension. Each row starts from createBaseReport, which fills provider, data
 * source, account id, report type and a date parsed with Instant.parse. The row then gets a
 * percentage, a cost impact, a plan type of SP or RI and a string map of raw figures. Savings
 * Plans utilization rows are keyed by plan ARN and RI rows by a sorted join of their group
 * attributes. The GroupDefinition fields are shared by the request builders, and one
 * CostExplorerClient, opened per fetchReports call, serves all four requests.
 */
package com.dorrerio.spi.aws.client.impl;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.dto.CommittedUseReport.ReportType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.costexplorer.CostExplorerClient;
import software.amazon.awssdk.services.costexplorer.model.Coverage;
import software.amazon.awssdk.services.costexplorer.model.DateInterval;
import software.amazon.awssdk.services.costexplorer.model.GetReservationCoverageRequest;
import software.amazon.awssdk.services.costexplorer.model.GetReservationCoverageResponse;
import software.amazon.awssdk.services.costexplorer.model.GetReservationUtilizationRequest;
import software.amazon.awssdk.services.costexplorer.model.GetReservationUtilizationResponse;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansCoverageRequest;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansCoverageResponse;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationDetailsRequest;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationDetailsResponse;
import software.amazon.awssdk.services.costexplorer.model.Granularity;
import software.amazon.awssdk.services.costexplorer.model.GroupDefinition;
import software.amazon.awssdk.services.costexplorer.model.GroupDefinitionType;
import software.amazon.awssdk.services.costexplorer.model.ReservationAggregates;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansCoverageData;

/**
 * CloudClient implementation for AWS Committed Use Reports (Savings Plans and RIs),
 * using the AWS Cost Explorer API.
 */
public class AwsCommittedUseReportCloudClientImpl implements CommittedUseReportCloudClient {

    private final AwsCloudClient awsCloudClient;
    private final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("UTC"));
    
    // --- Cost Explorer Grouping Definitions (Constants) ---
    
    // Grouping by RI Instance Type
    private final GroupDefinition RI_INSTANCE_TYPE_GROUP = GroupDefinition.builder()
            .type(GroupDefinitionType.DIMENSION)
            .key("INSTANCE_TYPE")
            .build(); 

    /**
     * Platform dimension grouping, shared by the Savings Plans coverage request and both RI
     * requests.
     */
    private final GroupDefinition PLATFORM_GROUP = GroupDefinition.builder()
            .type(GroupDefinitionType.DIMENSION)
            .key("PLATFORM")
            .build(); 

    /**
     * Region dimension grouping, also used by all three grouped requests, so each of their rows
     * carries a region attribute.
     */
    private final GroupDefinition REGION_GROUP = GroupDefinition.builder()
            .type(GroupDefinitionType.DIMENSION)
            .key("REGION")
            .build(); 
    
    // Grouping by Tenancy to provide more RI plan uniqueness (used in RI calls)
    private final GroupDefinition TENANCY_GROUP = GroupDefinition.builder()
            .type(GroupDefinitionType.DIMENSION)
            .key("TENANCY")
            .build();

    public AwsCommittedUseReportCloudClientImpl(CloudClient cloudClient) {
        // The cast requires the supplied client to be an AwsCloudClient; any other CloudClient
        // makes construction fail with ClassCastException.
        this.awsCloudClient = (AwsCloudClient) cloudClient;
    }
    
    /**
     * Common header for every row. dateString must be in the ISO-8601 instant form that
     * Instant.parse accepts (date, time and offset); any other form throws DateTimeParseException,
     * which escapes the forEach lambdas and ends fetchReports.
     */
    private CommittedUseReport createBaseReport(DataSourceType provider, String dataSourceName, String accountId, ReportType reportType, String dateString) {
        CommittedUseReport report = new CommittedUseReport();
        report.setProvider(provider);
        report.setDataSourceName(dataSourceName);
        report.setAccountId(accountId);
        report.setReportType(reportType);
        report.setReportDate(Instant.parse(dateString));
        return report;
    }

    @Override
    public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String region, String dataSourceName) throws Exception {
        final List<CommittedUseReport> reports = new ArrayList<>();
        // This same fixed value is stamped as the account id on every report built below.
        final String accountId = "MOCK_ACCOUNT_ID"; 

        // Start and end are sent as Instant.toString() ISO strings. timePeriod.start() is reused
        // as the report date of each Savings Plans utilization row, and Instant.parse accepts that
        // same form.
        DateInterval timePeriod = DateInterval.builder()
                .start(startDate.toString())
                .end(endDate.toString()) 
                .build();

        // Try-with-resources closes the client after all four calls. Any SDK exception propagates
        // out of the method, so rows already gathered are discarded rather than partly returned.
        try (CostExplorerClient ceClient = new CostExplorerClientProvider().getClient(region)) {
            // 1. Fetch Savings Plan Utilization
     
            GetSavingsPlansUtilizationDetailsRequest spuDetailsRequest = GetSavingsPlansUtilizationDetailsRequest.builder()
                    .timePeriod(timePeriod)
                    .build();
            GetSavingsPlansUtilizationDetailsResponse spuDetailsResponse = ceClient.getSavingsPlansUtilizationDetails(spuDetailsRequest);

            // One UTILIZATION row per Savings Plan ARN, dated at the start of the whole requested
            // window rather than per day.
            spuDetailsResponse.savingsPlansUtilizationDetails().forEach(detail -> {
                CommittedUseReport report = createBaseReport(DataSourceType.AWS, dataSourceName, accountId, ReportType.UTILIZATION, timePeriod.start()); 
                
                // The ARN serves as both plan id and plan key.
                report.setPlanId(detail.savingsPlanArn()); 
                report.setPlanKey(detail.savingsPlanArn()); 
                report.setPlanType("SP"); 
                
                if (detail.utilization() != null) {
                    String utilizationPct = detail.utilization().utilizationPercentage();
                    String unusedCommitment = detail.utilization().unusedCommitment();
                    String totalCommitment = detail.utilization().totalCommitment(); 
                    String usedCommitment = detail.utilization().usedCommitment();    

                    // Absent figures become 0.0, but a non-numeric string throws
                    // NumberFormatException here, which, unlike in the coverage section, is not
                    // caught.
                    report.setPercentage(utilizationPct != null ? Double.parseDouble(utilizationPct) : 0.0);
                    // Cost impact for a plan is its unused commitment, the amount paid for but not
                    // consumed.
                    report.setCostImpact(unusedCommitment != null ? Double.parseDouble(unusedCommitment) : 0.0);
                    
                    // The attributes are copied into a fresh HashMap before the three commitment
                    // amounts are added, and each absent amount is stored as "0".
                    Map<String, String> details = new HashMap<>(detail.attributes() != null ? detail.attributes() : new HashMap<>());
                    details.put("TotalCommitment", totalCommitment != null ? totalCommitment : "0");
                    details.put("UsedCommitment", usedCommitment != null ? usedCommitment : "0");
                    details.put("UnusedCommitment", unusedCommitment != null ? unusedCommitment : "0");
                    
                    report.setReportDetails(details);
                } else {
                    // With no utilization block the row is still emitted, with zero figures and an
                    // empty details map.
                    report.setPercentage(0.0);
                    report.setCostImpact(0.0);
                    report.setReportDetails(new HashMap<>());
                }
                
                reports.add(report);
            });
            
            // 2. Fetch Savings Plan Coverage
            
            GetSavingsPlansCoverageRequest spCoverageRequest = GetSavingsPlansCoverageRequest.builder()
                    .timePeriod(timePeriod)
                    .granularity(Granularity.DAILY)
                    .groupBy(REGION_GROUP, PLATFORM_GROUP) 
                    .build();
            GetSavingsPlansCoverageResponse spCoverageResponse = ceClient.getSavingsPlansCoverage(spCoverageRequest);
            // A null or empty coverage list skips this section and logs, but the fetch continues
            // with the RI calls.
            if (spCoverageResponse.savingsPlansCoverages() != null && !spCoverageResponse.savingsPlansCoverages().isEmpty()) {
                spCoverageResponse.savingsPlansCoverages().stream()
                .filter(cov -> cov != null && cov.coverage() != null) // Ensure the structure is valid before streaming
                .forEach(coverage -> {
                    // Each daily entry is dated by its own period start, falling back to the
                    // requested startDate string when the entry has none.
                    String reportDate = (coverage.timePeriod() != null && coverage.timePeriod().start() != null) ? coverage.timePeriod().start() : startDate.toString();
                    CommittedUseReport report = createBaseReport(DataSourceType.AWS, dataSourceName, accountId, ReportType.COVERAGE, reportDate); 
                    SavingsPlansCoverageData coverageData = coverage.coverage();
                    double percentage = 0.0;
                    double costImpact = 0.0;
                    // Both parses share one catch. If the percentage parses to 42.0 but
                    // onDemandCost is malformed, the row keeps 42.0 with a cost impact of 0.0 and
                    // is still added.
                    try {
                        if (coverageData.coveragePercentage() != null) {
                            percentage = Double.parseDouble(coverageData.coveragePercentage());
                        }
                        if (coverageData.onDemandCost() != null) {
                            // For Savings Plans coverage, the cost impact is the on-demand spend
                            // that the plans did not cover.
                            costImpact = Double.parseDouble(coverageData.onDemandCost());
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("⚠️ Invalid number in SavingsPlansCoverageData: " + e.getMessage());
                    }

                    report.setPercentage(percentage);
                    report.setCostImpact(costImpact);
                    report.setPlanType("SP");

                    Map<String, String> details = new HashMap<>(coverage.attributes() != null ? coverage.attributes() : new HashMap<>());
                    // Raw strings from the response are kept verbatim in details, with "0"
                    // standing in for absent values.
                    details.put("OnDemandCost", coverageData.onDemandCost() != null ? coverageData.onDemandCost() : "0");
                    details.put("SpendCoveredBySavingsPlans", coverageData.spendCoveredBySavingsPlans() != null ? coverageData.spendCoveredBySavingsPlans() : "0");
                    details.put("TotalCost", coverageData.totalCost() != null ? coverageData.totalCost() : "0");
                    // The same covered-spend value is stored under a second key alongside
                    // SpendCoveredBySavingsPlans.
                    details.put("CoveredBySavingsPlans", coverageData.spendCoveredBySavingsPlans() != null ? coverageData.spendCoveredBySavingsPlans() : "0");
                    report.setReportDetails(details);
                    reports.add(report);
                });
        } else {
            System.out.println("⚠️ No SavingsPlansCoverage data returned from Cost Explorer (null or empty list)");
        }
            
            // 3. Fetch Reserved Instance (RI) Utilization (grouped by region, instance type, platform and tenancy)
            GetReservationUtilizationRequest ruRequest = GetReservationUtilizationRequest.builder()
                    .timePeriod(timePeriod)
                    .granularity(Granularity.DAILY)
                    .groupBy(REGION_GROUP, RI_INSTANCE_TYPE_GROUP, PLATFORM_GROUP, TENANCY_GROUP) 
                    .build();
            // Daily RI utilization, with one group per region, instance type, platform and tenancy
            // combination in each day.
            GetReservationUtilizationResponse ruResponse = ceClient.getReservationUtilization(ruRequest);

            if (ruResponse.utilizationsByTime() != null) {
                ruResponse.utilizationsByTime().forEach(utilizationByTime -> {
                    if (utilizationByTime.groups() != null) {
                        utilizationByTime.groups().forEach(group -> {
                            // Each row is dated by its day's period start, which is read without a
                            // null check.
                            CommittedUseReport report = createBaseReport(DataSourceType.AWS, dataSourceName, accountId, ReportType.UTILIZATION, utilizationByTime.timePeriod().start());
                            
                            // Generate stable planKey from attributes
                            String planKey = group.attributes().entrySet().stream()
                                .map(entry -> entry.getKey() + ":" + entry.getValue())
                                .sorted() // Sort for a consistent planKey
                                .collect(Collectors.joining("|"));
                            // The entries are sorted after joining, so map iteration order does
                            // not matter: attributes {b=2, a=1} always give "a:1|b:2".
                            report.setPlanId(planKey);
                            report.setPlanKey(planKey);

                            ReservationAggregates utilization = group.utilization();
                            
                            // This return leaves only the current lambda invocation. A group
                            // without utilization data yields no row, and the report built above
                            // is dropped.
                            if (utilization == null) return;
                            
                            // An absent percentage is treated as "0", and the same string, not the
                            // parsed double, is written into details.
                            String utilizationPctStr = Optional.ofNullable(utilization.utilizationPercentage()).orElse("0");
                            double utilizationPct = Double.parseDouble(utilizationPctStr);

                            report.setPercentage(utilizationPct); 
                            
                            // RI cost impact is expressed in percentage points of unused
                            // reservation, not money: 87.5 percent utilization gives 12.5.
                            report.setCostImpact(100.0 - utilizationPct); 
                            
                            report.setPlanType("RI");

                            // Details start from the group's attributes, then the hour and unit
                            // counts are added as raw strings, which may be null.
                            Map<String, String> details = new HashMap<>(group.attributes());
                            details.put("UtilizationPercentage", utilizationPctStr);
                            details.put("PurchasedHours", utilization.purchasedHours());
                            details.put("PurchasedUnits", utilization.purchasedUnits());
                            details.put("UsedHours", utilization.totalActualHours());
                            details.put("UsedUnits", utilization.totalActualUnits());
                            details.put("UnusedHours", utilization.unusedHours());
                            details.put("UnusedUnits", utilization.unusedUnits());
                            report.setReportDetails(details);

                            reports.add(report);
                        });
                    }
                });
            }
            
            // 4. Fetch Reserved Instance (RI) Coverage (Uses TENANCY_GROUP for uniqueness)
            GetReservationCoverageRequest rCoverageRequest = GetReservationCoverageRequest.builder()
                    .timePeriod(timePeriod)
                    .granularity(Granularity.DAILY)
                    .groupBy(REGION_GROUP, RI_INSTANCE_TYPE_GROUP, PLATFORM_GROUP, TENANCY_GROUP)
                    .build();
            // Daily RI coverage uses the same four groupings as the utilization request, so the
            // two sets of rows describe matching groups.
            GetReservationCoverageResponse rCoverageResponse = ceClient.getReservationCoverage(rCoverageRequest);
            if (rCoverageResponse != null && rCoverageResponse.coveragesByTime() != null) {
                rCoverageResponse.coveragesByTime().forEach(coverageByTime -> {
                    if (coverageByTime.groups() != null) {
                        coverageByTime.groups().forEach(group -> {
                            CommittedUseReport report = createBaseReport(DataSourceType.AWS, dataSourceName, accountId, ReportType.COVERAGE, coverageByTime.timePeriod().start());
                            
                            Coverage coverage = group.coverage();
                            // The coverage percentage is hours based. Absent percentage or
                            // on-demand cost strings fall back to "0" before parsing.
                            String coveragePctStr = Optional.ofNullable(coverage.coverageHours().coverageHoursPercentage()).orElse("0");
                            String onDemandCostStr = Optional.ofNullable(coverage.coverageCost().onDemandCost()).orElse("0");
                            
                            double coveragePct = Double.parseDouble(coveragePctStr);
                            double onDemandCost = Double.parseDouble(onDemandCostStr);
                            
                            report.setPercentage(coveragePct);
                            // For RI coverage, the cost impact is the on-demand cost of usage that
                            // was not covered by reservations.
                            report.setCostImpact(onDemandCost);
                            report.setPlanType("RI");

                            Map<String, String> details = new HashMap<>();
                            // Attributes are copied only when present here. The utilization
                            // section copies them unconditionally.
                            if(group.attributes() != null) group.attributes().forEach((k, v) -> details.put(k, v));
                            
                            details.put("CoveragePercentage", coveragePctStr);
                            details.put("OnDemandCost", onDemandCostStr);
                            details.put("OnDemandHours", coverage.coverageHours().onDemandHours());
                            details.put("ReservedHours", coverage.coverageHours().reservedHours());
                            details.put("TotalRunningHours", coverage.coverageHours().totalRunningHours());

                            report.setReportDetails(details);
                            
                            // Built with the same sorted key:value join as the utilization rows,
                            // so utilization and coverage rows for the same group share one
                            // planKey.
                            String planKey = group.attributes().entrySet().stream()
                                .map(entry -> entry.getKey() + ":" + entry.getValue())
                                .sorted()
                                .collect(Collectors.joining("|"));
                            report.setPlanId(planKey);
                            report.setPlanKey(planKey);

                            reports.add(report);
                        });
                    }
                });
            }

        }

        // Rows come back in call order: Savings Plans utilization, Savings Plans coverage, RI
        // utilization, then RI coverage.
        return reports;
    }
}
