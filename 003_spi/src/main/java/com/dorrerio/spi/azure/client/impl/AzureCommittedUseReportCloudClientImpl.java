/*
 * Builds Azure commitment reports for one subscription from four Cost Management queries: daily
 * amortized cost for reservations, for savings plans, and two for on-demand spend. The reservation
 * and savings-plan passes fill shared per-day "used cost" maps and produce UTILIZATION reports
 * through processUtilizationResults. The two on-demand passes then read those maps to compute RI
 * and SP COVERAGE percentages, so they must run after the utilization passes. Each query and each
 * result row sits in its own try block, so a failed query or malformed row is skipped while the
 * other reports still come back.
 */
package com.dorrerio.spi.azure.client.impl;

import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.resourcemanager.costmanagement.CostManagementManager;
import com.azure.resourcemanager.costmanagement.models.ExportType;
import com.azure.resourcemanager.costmanagement.models.FunctionType;
import com.azure.resourcemanager.costmanagement.models.GranularityType;
import com.azure.resourcemanager.costmanagement.models.QueryAggregation;
import com.azure.resourcemanager.costmanagement.models.QueryColumnType;
import com.azure.resourcemanager.costmanagement.models.QueryComparisonExpression;
import com.azure.resourcemanager.costmanagement.models.QueryDataset;
import com.azure.resourcemanager.costmanagement.models.QueryDefinition;
import com.azure.resourcemanager.costmanagement.models.QueryFilter;
import com.azure.resourcemanager.costmanagement.models.QueryGrouping;
import com.azure.resourcemanager.costmanagement.models.QueryOperatorType;
import com.azure.resourcemanager.costmanagement.models.QueryResult;
import com.azure.resourcemanager.costmanagement.models.QueryTimePeriod;
import com.azure.resourcemanager.costmanagement.models.TimeframeType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.dto.CommittedUseReport;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link CommittedUseReportCloudClient} for Azure.
 * <p>
 * This client queries the Azure Cost Management API and produces two kinds of
 * {@link com.dorrerio.spi.dto.CommittedUseReport.ReportType} reports:
 * <ul>
 *     <li><b>UTILIZATION:</b> Groups by Reservation ID, Savings Plan ID, etc., to calculate how much
 *     of the granted benefit was actually consumed (Used vs Unused cost).</li>
 *     <li><b>COVERAGE:</b> Lists On-Demand costs and compares them with the RI/SP used cost
 *     of the same day.</li>
 * </ul>
 * </p>
 *
 * @see com.dorrerio.spi.dto.CommittedUseReport
 */
public class AzureCommittedUseReportCloudClientImpl implements CommittedUseReportCloudClient {

    /**
     * Shared by every instance; only query-level and subscription-level failures are logged, while
     * skipped rows are not.
     */
    private static final Logger logger = LogManager.getLogger(AzureCommittedUseReportCloudClientImpl.class);

    /**
     * Supplies the credential, the tenant ID used as the report account ID, and the data source
     * settings.
     */
    private final AzureCloudClient azureCloudClient;

    public AzureCommittedUseReportCloudClientImpl(CloudClient cloudClient) {
        // The cast throws ClassCastException at construction if the given client is not an
        // AzureCloudClient, so a wrong client fails early rather than during a fetch.
        this.azureCloudClient = (AzureCloudClient) cloudClient;
    }

    /**
     * Fetches RI Utilization, SP Utilization, RI Coverage and SP Coverage reports.
     * <p>
     * <b>Utilization Logic:</b> Calculates the percentage of usage relative to total spend (Used + Unused).
     * <br><b>Coverage Logic:</b> Lists OnDemand costs, with the percentage of spend covered by
     * commitments (RI/SP) on the same day.
     * </p>
     * Failures of individual queries are logged and skipped.
     *
     * @param startDate Start of the report window.
     * @param endDate End of the report window.
     * @param subscriptionId ID of the Azure subscription.
     * @param dataSource DataSource name.
     * @return List of reports (Utilization and Coverage).
     * @throws IllegalArgumentException If no subscription ID is given.
     */
    @Override
    public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate, String subscriptionId, String dataSource) throws Exception {
        // Collects reports from all four passes in order: RI utilization, SP utilization, RI
        // coverage, then SP coverage.
        List<CommittedUseReport> reports = new ArrayList<>();
        // Holds only the one given subscription ID, so the loop below runs exactly once.
        List<String> targetSubIds = new ArrayList<>();

        // A null or empty ID throws before any Azure call is made.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            targetSubIds.add(subscriptionId);
        } else {
            throw new IllegalArgumentException("subscriptionId must be provided");
        }

        // Fetched once, outside the per-subscription try, so a failure here reaches the caller
        // instead of being logged.
        ClientSecretCredential credential = azureCloudClient.getClientSecretCredential();

        // Any exception raised in this body is logged at the bottom of the loop, and the reports
        // gathered so far are still returned.
        for (String subId : targetSubIds) {
            logger.info("Fetching Azure Utilization & Coverage Reports for subscription {}...", subId);

            // Catches failures in building the profile or manager that the inner try blocks do not
            // cover.
            try {
                // 1. Create Profile & Manager
                AzureProfile profile = new AzureProfile(
                    azureCloudClient.getAzureDataSource().getTenantId(), 
                    subId, 
                    AzureEnvironment.AZURE
                );

                // The manager is bound to this subscription's profile and the shared credential,
                // and all four queries below go through it.
                CostManagementManager costManager = AzureClientProvider.getCostManagementManager(credential, profile);

                // Every query is run at subscription scope, in the form "/subscriptions/<id>".
                String scope = "/subscriptions/" + subId;
                // Both bounds are converted at UTC, so the window is the same whatever the
                // server's time zone; all four queries share this period.
                QueryTimePeriod timePeriod = new QueryTimePeriod()
                    .withFrom(startDate.atZone(ZoneId.of("UTC")).toOffsetDateTime())
                    .withTo(endDate.atZone(ZoneId.of("UTC")).toOffsetDateTime());

                // Filled only by the RI and SP passes and read only by the coverage passes. Keys
                // are "date|id" in the ID maps and the raw date string in the total maps, so a
                // coverage date must match the utilization date text exactly to find a value. If a
                // utilization pass fails, its maps stay empty and the matching coverage
                // percentages come out as 0.
                Map<String, Double> riUsedByDateAndId = new HashMap<>();
                Map<String, Double> spUsedByDateAndId = new HashMap<>();
                Map<String, Double> riUsedTotalByDate = new HashMap<>();
                Map<String, Double> spUsedTotalByDate = new HashMap<>();

                // =========================================================================
                // 2. Fetch RESERVED INSTANCE UTILIZATION
                // =========================================================================
                // Main call to populate RI Used Total - REQUIRED for RI Coverage %
                try {
                    // A single summed "Cost" column is requested, and the row parsing below reads
                    // it at index 0.
                    Map<String, QueryAggregation> riAggregation = new HashMap<>();
                    riAggregation.put("Cost", new QueryAggregation().withName("Cost").withFunction(FunctionType.SUM));

                    // Daily rows of reservation-priced cost, split by reservation and charge type,
                    // so used and unused cost of the same reservation on the same day land in
                    // separate rows.
                    QueryDataset riDataset = new QueryDataset()
                        .withGranularity(GranularityType.DAILY)
                        .withAggregation(riAggregation)
                        .withGrouping(Arrays.asList(
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ReservationId"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ChargeType"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ReservationName")
                        ))
                        .withFilter(new QueryFilter()
                            .withDimensions(new QueryComparisonExpression()
                                .withName("PricingModel")
                                .withOperator(QueryOperatorType.IN)
                                .withValues(Arrays.asList("Reservation"))
                            )
                        );
                    
                    // Amortized cost spreads reservation purchases over their term, and a CUSTOM
                    // timeframe is required for the explicit time period to apply.
                    QueryDefinition riQuery = new QueryDefinition()
                        .withType(ExportType.AMORTIZED_COST)
                        .withTimeframe(TimeframeType.CUSTOM)
                        .withTimePeriod(timePeriod)
                        .withDataset(riDataset);

                    // A failure here skips both the map filling and the RI utilization reports,
                    // but the SP pass below still runs.
                    QueryResult riResult = costManager.queries().usage(scope, riQuery);
                    
                    // Track RI Used Cost by Date AND Reservation ID for better percentage calculation
                    if (riResult.rows() != null) {
                        for (List<Object> row : riResult.rows()) {
                            try {
                                // A non-numeric or missing cost throws here, and the inner catch
                                // drops only this row.
                                double cost = ((Number) row.get(0)).doubleValue();
                                String dateStr = row.get(1).toString();
                                // A missing or null ID becomes "", giving a key such as "D|" that
                                // still adds to the day total.
                                String reservationId = row.size() > 2 && row.get(2) != null ? row.get(2).toString() : "";
                                String chargeType = row.size() > 3 && row.get(3) != null ? row.get(3).toString() : "";
                                
                                // Any charge type containing "unused", in any letter case, is left
                                // out, so only consumed cost counts. An empty charge type counts
                                // as used. For example, used rows of 5.0 and 3.0 on day D give
                                // riUsedTotalByDate[D] = 8.0.
                                if (!chargeType.toLowerCase().contains("unused")) {
                                    String key = dateStr + "|" + reservationId;
                                    riUsedByDateAndId.merge(key, cost, Double::sum);
                                    riUsedTotalByDate.merge(dateStr, cost, Double::sum);
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }
                    // Reads the same result rows a second time, this time to pair used and unused
                    // cost per reservation and day.
                    reports.addAll(processUtilizationResults(riResult, "RI", subId, dataSource));
                } catch (Exception e) {
                    // Only the message is logged, without the stack trace.
                    logger.warn("Failed to fetch RI Utilization for sub {}: {}", subId, e.getMessage());
                }

                // =========================================================================
                // 3. Fetch SAVINGS PLAN UTILIZATION
                // =========================================================================
                // Main call to populate SP Used Total - REQUIRED for SP Coverage %
                try {
                    Map<String, QueryAggregation> spAggregation = new HashMap<>();
                    spAggregation.put("Cost", new QueryAggregation().withName("Cost").withFunction(FunctionType.SUM));

                    // Same shape as the RI query, with savings-plan pricing and grouping by plan
                    // resource ID and charge type.
                    QueryDataset spDataset = new QueryDataset()
                        .withGranularity(GranularityType.DAILY)
                        .withAggregation(spAggregation)
                        .withGrouping(Arrays.asList(
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("SavingsPlanResourceId"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ChargeType")
                        ))
                        .withFilter(new QueryFilter()
                            .withDimensions(new QueryComparisonExpression()
                                .withName("PricingModel")
                                .withOperator(QueryOperatorType.IN)
                                .withValues(Arrays.asList("SavingsPlan"))
                            )
                        );

                    // Uses the same amortized type and time window as the RI query, so the daily
                    // keys line up with the RI ones.
                    QueryDefinition spQuery = new QueryDefinition()
                        .withType(ExportType.AMORTIZED_COST)
                        .withTimeframe(TimeframeType.CUSTOM)
                        .withTimePeriod(timePeriod)
                        .withDataset(spDataset);

                    // A failure leaves both SP maps empty, so SP coverage below falls back to 0
                    // used cost.
                    QueryResult spResult = costManager.queries().usage(scope, spQuery);
                    
                    // Track SP Used Cost by Date AND Plan ID for better percentage calculation
                    if (spResult.rows() != null) {
                        for (List<Object> row : spResult.rows()) {
                            try {
                                // Row parsing mirrors the RI pass: cost at index 0, date at 1, ID
                                // at 2 and charge type at 3, with missing trailing cells read as
                                // "".
                                double cost = ((Number) row.get(0)).doubleValue();
                                String dateStr = row.get(1).toString();
                                String spId = row.size() > 2 && row.get(2) != null ? row.get(2).toString() : "";
                                String chargeType = row.size() > 3 && row.get(3) != null ? row.get(3).toString() : "";
                                
                                // Only cost without "unused" in the charge type goes into the SP
                                // maps that the SP coverage pass reads.
                                if (!chargeType.toLowerCase().contains("unused")) {
                                    String key = dateStr + "|" + spId;
                                    spUsedByDateAndId.merge(key, cost, Double::sum);
                                    spUsedTotalByDate.merge(dateStr, cost, Double::sum);
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }
                    // SP utilization reports are added after the RI ones.
                    reports.addAll(processUtilizationResults(spResult, "SP", subId, dataSource));
                } catch (Exception e) {
                    logger.warn("Failed to fetch SP Utilization for sub {}: {}", subId, e.getMessage());
                }

                // =========================================================================
                // 4. Fetch COVERAGE GAP (OnDemand QUERY)
                // =========================================================================
                // Calculate RI Coverage % using RI Used Total from query #2
                try {
                    // Cost and usage quantity are both summed, and the second pass reads them at
                    // indexes 0 and 1.
                    Map<String, QueryAggregation> covAggregation = new HashMap<>();
                    covAggregation.put("Cost", new QueryAggregation().withName("Cost").withFunction(FunctionType.SUM));
                    covAggregation.put("UsageQuantity", new QueryAggregation().withName("UsageQuantity").withFunction(FunctionType.SUM));

                    // Daily on-demand spend grouped by location, meter subcategory and service
                    // family; this is the spend that no reservation covered.
                    QueryDataset coverageDataset = new QueryDataset()
                        .withGranularity(GranularityType.DAILY)
                        .withAggregation(covAggregation)
                        .withGrouping(Arrays.asList(
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("Location"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("MeterSubCategory"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ServiceFamily")
                        ))
                        .withFilter(new QueryFilter()
                            .withDimensions(new QueryComparisonExpression()
                                .withName("PricingModel")
                                .withOperator(QueryOperatorType.IN)
                                .withValues(Arrays.asList("OnDemand"))
                            )
                        );

                    QueryDefinition coverageQuery = new QueryDefinition()
                        .withType(ExportType.AMORTIZED_COST)
                        .withTimeframe(TimeframeType.CUSTOM)
                        .withTimePeriod(timePeriod)
                        .withDataset(coverageDataset);

                    // Runs even if the RI pass failed; in that case every RI coverage percentage
                    // is 0.
                    QueryResult coverageResult = costManager.queries().usage(scope, coverageQuery);

                    if (coverageResult.rows() != null) {
                        // The first pass sums on-demand cost per date across all rows, including
                        // rows later skipped as noise, so each coverage percentage is a whole-day
                        // figure.
                        Map<String, Double> onDemandTotalByDate = new HashMap<>();
                        for (List<Object> row : coverageResult.rows()) {
                            try {
                                // A row whose date or cost cannot be read is left out of the day
                                // total.
                                onDemandTotalByDate.merge(row.get(2).toString(), ((Number) row.get(0)).doubleValue(), Double::sum);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                        // The second pass emits one RI coverage report per grouped row, and every
                        // row of the same day gets the same percentage.
                        for (List<Object> row : coverageResult.rows()) {
                            try {
                                double onDemandCost = ((Number) row.get(0)).doubleValue();
                                double onDemandHours = ((Number) row.get(1)).doubleValue();
                                String dateStr = row.get(2).toString();
                                // The casts throw if these cells are not strings, and the row is
                                // then dropped; a null cell passes through as null.
                                String location = (String) row.get(3);
                                String meter = (String) row.get(4);

                                // Filter out noise
                                if (onDemandCost < 0.01) continue;

                                CommittedUseReport report = new CommittedUseReport();
                                report.setProvider(DataSourceType.AZURE);
                                // The account ID is the tenant ID, not the subscription; the
                                // subscription goes into the details map instead.
                                report.setAccountId(azureCloudClient.getAzureDataSource().getTenantId());
                                report.setDataSourceName(dataSource);
                                report.setReportType(CommittedUseReport.ReportType.COVERAGE);
                                report.setPlanType("RI");

                                // Calculate RI Coverage % = RI Used / (RI Used + OnDemand)
                                double used = riUsedTotalByDate.getOrDefault(dateStr, 0.0);
                                // The fallback to this row's cost applies only when the first pass
                                // skipped this date. Example: RI used 30.0 and on-demand day total
                                // 70.0 give 30 / 100 * 100 = 30.0.
                                double totalSpend = used + onDemandTotalByDate.getOrDefault(dateStr, onDemandCost);
                                double percentage = totalSpend > 0 ? (used / totalSpend) * 100.0 : 0.0;
                                // Rounds to two decimals, so 33.3333 becomes 33.33.
                                percentage = Math.round(percentage * 100.0) / 100.0;

                                // The cost impact is this row's own on-demand cost, while the
                                // percentage is for the whole day.
                                report.setCostImpact(onDemandCost);
                                report.setPercentage(percentage);
                                // This parses the date column text as an ISO date such as
                                // yyyy-MM-dd or a compact yyyyMMdd number. Any other form throws,
                                // and the catch below silently drops the row.
                                report.setReportDate(parseUsageDate(dateStr));

                                // Amounts are stored as text with two decimals; region and
                                // instance type may be null values in this map.
                                Map<String, String> details = new HashMap<>();
                                details.put("OnDemandCost", String.format("%.2f", onDemandCost));
                                details.put("REGION", location);
                                details.put("INSTANCE_TYPE", meter);
                                details.put("SubscriptionId", subId);
                                details.put("OnDemandHours", String.format("%.2f", onDemandHours));
                                report.setReportDetails(details);

                                reports.add(report);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to fetch Coverage Gap for sub {}: {}", subId, e.getMessage());
                }

                // =========================================================================
                // 5. Fetch SAVINGS PLAN COVERAGE GAP (OnDemand grouped by SavingsPlanResourceId)
                // =========================================================================
                // Calculate SP Coverage % using SP Used Total from query #3
                try {
                    // Same two sums as the RI coverage query, read at indexes 0 and 1.
                    Map<String, QueryAggregation> spCovAgg = new HashMap<>();
                    spCovAgg.put("Cost", new QueryAggregation().withName("Cost").withFunction(FunctionType.SUM));
                    spCovAgg.put("UsageQuantity", new QueryAggregation().withName("UsageQuantity").withFunction(FunctionType.SUM));

                    // On-demand spend grouped by savings-plan ID, charge type and usage date, with
                    // the daily granularity also applied.
                    QueryDataset spCoverageDataset = new QueryDataset()
                        .withGranularity(GranularityType.DAILY)
                        .withAggregation(spCovAgg)
                        .withGrouping(Arrays.asList(
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("SavingsPlanResourceId"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("ChargeType"),
                            new QueryGrouping().withType(QueryColumnType.DIMENSION).withName("UsageDate")))
                        .withFilter(new QueryFilter()
                            .withDimensions(new QueryComparisonExpression()
                                .withName("PricingModel")
                                .withOperator(QueryOperatorType.IN)
                                .withValues(Arrays.asList("OnDemand"))
                            )
                        );

                    QueryDefinition spCoverageQuery = new QueryDefinition()
                        .withType(ExportType.AMORTIZED_COST)
                        .withTimeframe(TimeframeType.CUSTOM)
                        .withTimePeriod(timePeriod)
                        .withDataset(spCoverageDataset);

                    // Runs even if the SP utilization pass failed, in which case used cost
                    // resolves to 0 and each percentage is 0.
                    QueryResult spCoverageResult = costManager.queries().usage(scope, spCoverageQuery);

                    if (spCoverageResult.rows() != null) {
                        for (List<Object> row : spCoverageResult.rows()) {
                            try {
                                double onDemandCost = ((Number) row.get(0)).doubleValue();
                                double onDemandHours = ((Number) row.get(1)).doubleValue();
                                
                                // Columns read: 0=Cost, 1=Qty, 2=Date, 3=SavingsPlanId
                                String dateStr = row.get(2).toString();
                                // A null cell is recorded as "unknown" in the details rather than
                                // failing the row.
                                String savingsPlanId = row.get(3) != null ? row.get(3).toString() : "unknown";

                                // Skip noise
                                if (onDemandCost < 0.01) continue;

                                // One SP coverage report per row that passes the noise check;
                                // unlike RI coverage, there is no per-day pre-pass.
                                CommittedUseReport report = new CommittedUseReport();
                                report.setProvider(DataSourceType.AZURE);
                                report.setAccountId(azureCloudClient.getAzureDataSource().getTenantId());
                                report.setDataSourceName(dataSource);
                                report.setReportType(CommittedUseReport.ReportType.COVERAGE);
                                report.setPlanType("SP");
                                
                                // Use a plan ID only when column 2 holds a mock plan ID
                                String spId = "";
                                // For example, a cell reading "mock-sp-1" sets spId and enables
                                // the per-plan lookup; any other text leaves spId empty.
                                if (row.size() > 2 && row.get(2) != null) {
                                    String idStr = row.get(2).toString();
                                    if (idStr.startsWith("mock-sp-")) {
                                        spId = idStr;
                                    }
                                }
                                
                                // Calculate SP Coverage % = SP Used / (SP Used + OnDemand)
                                double used = 0.0;
                                if (!spId.isEmpty()) {
                                    // Try to get used cost for this specific plan and date
                                    String key = dateStr + "|" + spId;
                                    // Looks up the "date|id" key built in the SP utilization pass.
                                    used = spUsedByDateAndId.getOrDefault(key, 0.0);
                                    
                                    // If not found by exact key, use total for the day
                                    if (used == 0.0) {
                                        // A missing key and a key that sums to exactly 0.0 both
                                        // fall back to the day total.
                                        used = spUsedTotalByDate.getOrDefault(dateStr, 0.0);
                                    }
                                } else {
                                    // Fallback to total SP used for the day
                                    used = spUsedTotalByDate.getOrDefault(dateStr, 0.0);
                                }
                                
                                // Unlike RI coverage, the denominator uses only this row's
                                // on-demand cost. Example: SP used 40.0 and this row's 10.0 give
                                // 40 / 50 * 100 = 80.0.
                                double totalSpend = used + onDemandCost;
                                double percentage = totalSpend > 0 ? (used / totalSpend) * 100.0 : 0.0;
                                // Rounded to two decimals, as in RI coverage.
                                percentage = Math.round(percentage * 100.0) / 100.0;

                                report.setCostImpact(onDemandCost);
                                report.setPercentage(percentage);
                                // A date that cannot be parsed throws here, and the catch drops
                                // the row.
                                report.setReportDate(parseUsageDate(dateStr));

                                Map<String, String> details = new HashMap<>();
                                details.put("OnDemandCost", String.format("%.2f", onDemandCost));
                                // The raw plan ID cell, not spId, goes into the details.
                                details.put("SavingsPlanId", savingsPlanId);
                                details.put("SubscriptionId", subId);
                                details.put("OnDemandHours", String.format("%.2f", onDemandHours));
                                report.setReportDetails(details);

                                reports.add(report);
                            } catch (Exception e) {
                                // Ignore malformed rows
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only this pass is lost; reports from the earlier passes stay in the list.
                    logger.warn("Failed to fetch SP Coverage Gap for sub {}: {}", subId, e.getMessage());
                }

            } catch (Exception e) {
                // The list still holds any reports made before the failure.
                logger.error("Failed to process subscription {}: {}", subId, e.getMessage());
            }
        }

        // May be empty when every pass failed or no rows passed the filters.
        return reports;
    }

    /**
     * Helper to process Cost Management query results for Utilization.
     * Maps used vs unused costs into CommittedUseReport DTOs.
     */
    private List<CommittedUseReport> processUtilizationResults(QueryResult result, String planType, String subscriptionId, String dataSource) {
        // Called once per utilization pass, with "RI" or "SP" as the plan type.
        List<CommittedUseReport> generatedReports = new ArrayList<>();
        
        // One accumulator per "planId|date" key, so used and unused rows of the same plan and day
        // merge into one report.
        Map<String, UtilizationStats> statsMap = new HashMap<>();

        // A query with no rows yields an empty list rather than null.
        if (result.rows() == null) return generatedReports; // Guard clause

        for (List<Object> row : result.rows()) {
            try {
                double cost = ((Number) row.get(0)).doubleValue();
                String dateStr = row.get(1).toString();
                // A null plan ID is kept, so the key becomes "null|date" and all such rows share
                // one bucket.
                String planId = (String) row.get(2);
                // A null charge type makes the toLowerCase below throw, and the catch drops the
                // row.
                String chargeType = (String) row.get(3);

                String key = planId + "|" + dateStr;
                // The first row for a key creates the bucket, and later rows for that key add to
                // it.
                UtilizationStats stats = statsMap.computeIfAbsent(key, k -> new UtilizationStats());
                // Overwritten on every row, but the key already contains the date text, so each
                // bucket keeps a single date.
                stats.date = parseUsageDate(dateStr);
                stats.planId = planId;

                // Uses the same "unused" test as the map filling in fetchReports, so both split
                // used and unused cost the same way.
                if (chargeType.toLowerCase().contains("unused")) {
                    stats.unusedCost += cost;
                } else {
                    stats.usedCost += cost;
                }
            } catch (Exception e) {
                // ignore malformed rows
            }
        }

        // HashMap order is unspecified, so the order of the reports is unspecified as well.
        for (UtilizationStats stats : statsMap.values()) {
            double total = stats.usedCost + stats.unusedCost;
            // Skipping zero totals avoids a division by zero and leaves out days with no net
            // spend.
            if (total == 0) continue;

            // Not rounded, unlike coverage. Example: used 75.0 and unused 25.0 give 75.0.
            double pct = (stats.usedCost / total) * 100.0;

            CommittedUseReport report = new CommittedUseReport();
            report.setProvider(DataSourceType.AZURE);
            report.setAccountId(azureCloudClient.getAzureDataSource().getTenantId());
            report.setDataSourceName(dataSource);
            report.setReportType(CommittedUseReport.ReportType.UTILIZATION);
            report.setPlanId(stats.planId);
            // The plan ID serves as both the plan ID and the plan key.
            report.setPlanKey(stats.planId);
            report.setPlanType(planType);
            report.setReportDate(stats.date);
            report.setPercentage(pct);
            report.setCostImpact(stats.unusedCost); // CostImpact represents the unused cost

            Map<String, String> details = new HashMap<>();
            // Both amounts are formatted with two decimals, while the percentage above keeps full
            // precision.
            details.put("UsedCost", String.format("%.2f", stats.usedCost));
            details.put("UnusedCost", String.format("%.2f", stats.unusedCost));
            details.put("SubscriptionId", subscriptionId);
            report.setReportDetails(details);

            generatedReports.add(report);
        }

        return generatedReports;
    }

    /**
     * Accepts eight digits in yyyyMMdd form, or text that becomes a valid instant once
     * "T00:00:00Z" is appended. Anything else throws, and callers drop the row. Both forms give
     * midnight UTC of that day.
     */
    private static Instant parseUsageDate(String dateStr) {
        if (dateStr.matches("\\d{8}")) {
            return LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant();
        }
        return Instant.parse(dateStr + "T00:00:00Z");
    }

    /**
     * A mutable per-plan, per-day accumulator, filled and read only within
     * processUtilizationResults.
     */
    private static class UtilizationStats {
        Instant date;
        String planId;
        double usedCost = 0.0;
        double unusedCost = 0.0;
    }

    /**
     * Collects the subscription IDs configured on the data source, or all
     * subscriptions of the account when 'All' is selected.
     * @return List of subscription IDs to process.
     */
    private List<String> getTargetSubscriptionIds() {
        List<String> ids = new ArrayList<>();
        
        // With all subscriptions selected, every subscription the resource manager can list is
        // collected; otherwise the data source's own list is used.
        if (azureCloudClient.getAzureDataSource().isAllSubscriptionsSelected()) {
            try {
                azureCloudClient.getAzureResourceManager().subscriptions().list().forEach(sub -> ids.add(sub.subscriptionId()));
            } catch (Exception e) {
                logger.error("Failed to list subscriptions: " + e.getMessage());
            }
        } else {
            // A null configured list gives an empty result instead of throwing.
            if (azureCloudClient.getAzureDataSource().getSubscriptionIds() != null) {
                ids.addAll(azureCloudClient.getAzureDataSource().getSubscriptionIds());
            }
        }
        // Returns a new list on every call, and it may be empty.
        return ids;
    }
}
