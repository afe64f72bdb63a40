package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUseReportCloudClient;
import com.dorrerio.spi.dto.CommittedUseReport;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.TableResult;
import com.google.cloud.compute.v1.Commitment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds GCP committed use reports from the billing export table in BigQuery: one UTILIZATION
 * report per commitment row and up to two COVERAGE reports per service/SKU row.
 */
public class GcpCommittedUseReportCloudClientImpl implements CommittedUseReportCloudClient {

	private final GcpCloudClient gcpCloudClient;
	/**
	 * Used only by resolvePlanType. fetchReports creates its own provider for the mock report
	 * service.
	 */
	private final GcpCommitmentsClientProvider commitmentsClientProvider = new GcpCommitmentsClientProvider();

	/**
	 * Constructor initializes the GCP cloud client. The CloudClient passed must be
	 * an instance of GcpCloudClient. (If not, a ClassCastException will be thrown
	 * at runtime.)
	 *
	 * @param cloudClient the generic CloudClient that should be instance of
	 *                    GcpCloudClient
	 */
	public GcpCommittedUseReportCloudClientImpl(CloudClient cloudClient) {
		this.gcpCloudClient = (GcpCloudClient) cloudClient;
	}

	/**
	 * Looks up the commitment and classifies it as SPEND_CUD, RESOURCE_CUD or,
	 * if it cannot be determined, CUD.
	 */
	private String resolvePlanType(String commitmentId, String region) {
		// try-with-resources closes the commitments client after each lookup. This method runs
		// once per utilization row, so one client is opened per row.
		try (GcpCommitmentsClientProvider.RegionCommitmentsService client = commitmentsClientProvider
				.getCommitmentClient()) {
			String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
			Commitment c = client.get(projectId, region, commitmentId);

			// If the commitment cannot be found, the row gets the generic plan type.
			if (c == null)
				return "CUD";

			String planType = c.getPlan();
			int resources = c.getResourcesCount();

			// The spend-based check runs before the resource count. A spend plan that also lists
			// resources is still reported as SPEND_CUD.
			if ("SPEND_BASED_COMMITMENT".equalsIgnoreCase(planType))
				return "SPEND_CUD";

			// Non-spend commitments with at least one resource become RESOURCE_CUD. Commitments
			// with zero resources fall through to "CUD".
			if (resources > 0)
				return "RESOURCE_CUD";
		} catch (Exception e) {
		}

		// Also reached when the lookup throws, because the exception is discarded. A failed lookup
		// and an unclassifiable commitment both yield "CUD".
		return "CUD";
	}

	/**
	 * This method fetches GCP committed use utilization and coverage data from the
	 * billing export table between the given start and end instants.
	 * 
	 * @param startDate  The start date of the report period (inclusive).
	 * @param endDate    The end date of the report period (inclusive).
	 * @param region     The region identifier for the GCP commitments.
	 * @param dataSource The data source identifier.
	 * @return A list of CommittedUseReport objects containing UTILIZATION and
	 *         COVERAGE reports.
	 */
	@Override
	public List<CommittedUseReport> fetchReports(Instant startDate, Instant endDate,
	String region, String dataSource) throws Exception {

		// Initialize flag to control whether we use actual BigQuery service or mock
		// service
		// This flag is read from system properties with default value "false" (meaning
		// use actual service)
		boolean mockEnabled = Boolean.parseBoolean(System.getProperty("mockAws", "false"));

		// Initialize the provider class that creates the mock BigQuery service
		GcpCommitmentsClientProvider provider = new GcpCommitmentsClientProvider();

		// Report service used when mockEnabled is true
		GcpCommitmentsClientProvider.BigQueryService reportService = provider.getReportClient();

		// Initialize list to store all CommittedUseReport objects that will be returned
		List<CommittedUseReport> committedUseReports = new ArrayList<>();

		// ==================== BIGQUERY SETUP ====================

		// Get reference to the actual BigQuery client instance
		// This is used when mockEnabled is false
		BigQuery bigQuery = gcpCloudClient.getBigQueryClient();

		// Get the GCP Project ID from the data source
		String accountId = gcpCloudClient.getGcpDataSource().getProjectId();

		// The billing export table is addressed by the project ID
		String billingAccountId = gcpCloudClient.getGcpDataSource().getProjectId();

		// Get the dataset name where billing data is stored from data source configuration
		String datasetId = gcpCloudClient.getGcpDataSource().getGcpCloudCostManagemetConfiguration()
				.getBillingDataSetName();

		// Get the table name where billing data is stored from data source configuration
		String tableId = gcpCloudClient.getGcpDataSource().getGcpCloudCostManagemetConfiguration()
				.getBillingTableName();

		// Convert start Instant to date string in "yyyy-MM-dd" format
		// GCP uses date format instead of full timestamp for date comparisons
		String start = startDate.toString().substring(0, 10);

		// Convert end Instant to date string in "yyyy-MM-dd" format
		String end = endDate.toString().substring(0, 10);

		// ==================== GET COMMITMENT UTILIZATION ====================

		// GCP SQL query: Extract committed use discount (CUD) usage and utilization data
		
		String utilizationQuery = String.format(
				"SELECT " +
				"  DATE(usage_start_time) AS usageDate, " +
				"  commitment.id AS commitmentId, " +
				"  commitment.usage_amount AS usageAmount, " +
				"  commitment.commitment_amount AS commitmentAmount, " +
				"  (commitment.usage_amount / commitment.commitment_amount) * 100 AS utilizationPercentage, " +
				"  (commitment.commitment_amount - commitment.usage_amount) AS unusedAmount, " +
				"  sum(cost) AS totalCost " +
				"FROM `%s.%s.gcp_billing_export_v1_%s` " +
				"WHERE _PARTITIONDATE BETWEEN '%s' AND '%s' " +
				"AND commitment.id IS NOT NULL " +
				"GROUP BY 1, 2, 3, 4, 6 " +
				"ORDER BY usageDate",
				billingAccountId, datasetId, tableId, start, end);

		// Build GCP BigQuery query configuration
		QueryJobConfiguration utilizationQueryJobConfig = QueryJobConfiguration.newBuilder(utilizationQuery).build();

		// Both branches below must yield rows with the same aliases as the SQL SELECT list. The
		// loop reads columns by those names.
		Iterable<FieldValueList> utilizationRows;

		// ==================== EXECUTE UTILIZATION QUERY ====================

		if (mockEnabled) {
			// The mock service takes the raw SQL string, so the job configuration built above is
			// not used on this path.
			System.out.println("\u26a0 Using MockBigQueryService for Utilization Query");
			utilizationRows = reportService.runQuery(utilizationQuery);
		} else {
			// BigQuery.query waits for the job to finish. iterateAll then fetches further result
			// pages as the loop advances.
			TableResult result = bigQuery.query(utilizationQueryJobConfig);
			utilizationRows = result.iterateAll();
		}

		// ==================== PROCESS UTILIZATION RESULTS ====================

		// Loop through each row of utilization results
		for (FieldValueList row : utilizationRows) {

			// Create a new CommittedUseReport object
			// Only ONE type of report is generated here: UTILIZATION
			CommittedUseReport report = new CommittedUseReport();

			report.setProvider(DataSourceType.GCP);
			report.setAccountId(accountId);

			// Set plan ID from commitment ID
			report.setPlanId(row.get("commitmentId").getStringValue());

			// Plan key is also the commitment ID
			report.setPlanKey(row.get("commitmentId").getStringValue());
			// The commitment is looked up in the region passed to this method. A commitment that
			// appears on several dates is looked up again for each row.
			report.setPlanType(resolvePlanType(row.get("commitmentId").getStringValue(), region));

			// Set report type to UTILIZATION
			report.setReportType(CommittedUseReport.ReportType.UTILIZATION);

			// Set data source name from the GCP client
			report.setDataSourceName(gcpCloudClient.getGcpDataSource().getName());

			// Parse usage date and convert to Instant
			// GCP date format: "yyyy-MM-dd"
			String dateString = row.get("usageDate").getStringValue();
			// usageDate is a BigQuery DATE ("yyyy-MM-dd"). Appending midnight UTC makes it a valid
			// ISO instant for Instant.parse, for example "yyyy-MM-ddT00:00:00Z".
			Instant reportInstant = Instant.parse(dateString + "T00:00:00Z");
			report.setReportDate(reportInstant);

			// Get utilization percentage directly from GCP (already calculated in SQL)
			double percentage = row.get("utilizationPercentage").getDoubleValue();
			report.setPercentage(percentage);

			// Calculate cost impact based on unused units
			// Parse unused amount (committed amount not used)
			double unusedUnits = Double.parseDouble(row.get("unusedAmount").getStringValue());
			
			// Parse total committed amount
			double totalUnits = Double.parseDouble(row.get("commitmentAmount").getStringValue());
			
			// Parse total cost
			double totalCost = Double.parseDouble(row.get("totalCost").getStringValue());

			// Calculate cost impact: (unused / total) * total_cost
			// This represents how much waste is caused by underutilization
			// If utilization is 100%, cost impact = 0 (no waste)
			double costImpact = (totalUnits == 0) ? 0 : (unusedUnits / totalUnits) * totalCost;
			// Example: unused 25 of 100 committed units with total cost 80 gives 25/100 × 80 = 20.
			// A zero commitment amount yields 0 instead of NaN or infinity.
			report.setCostImpact(costImpact);

			// Create report details map for additional utilization-specific data
			Map<String, String> reportDetails = new HashMap<>();

			// Store unused units for reference
			reportDetails.put("UnusedUnits", row.get("unusedAmount").getStringValue());
			
			// Store total committed amount for reference
			reportDetails.put("TotalUnits", row.get("commitmentAmount").getStringValue());
			
			// Store used amount for reference
			reportDetails.put("UsedUnits", row.get("usageAmount").getStringValue());
			
			// Store utilization percentage
			reportDetails.put("UtilizationPercentage", row.get("utilizationPercentage").getStringValue());
			
			// Store total cost
			reportDetails.put("TotalCost", row.get("totalCost").getStringValue());

			// The detail values are the raw strings returned by the query, not the parsed doubles
			// used above.
			report.setReportDetails(reportDetails);

			// Add to reports list
			committedUseReports.add(report);
		}

		// ==================== GET COMMITMENT COVERAGE ====================

		// GCP SQL query: Extract committed use discount usage data
		// Fetch both covered (committed) and uncovered (on-demand) usage
		
		String coverageQuery = String.format(
				"SELECT " +
				"  DATE(usage_start_time) AS usageDate, " +
				"  service.description AS service, " +
				"  service.id AS serviceId, " +
				"  sku.description AS skuDescription, " +
				"  SUM(usage.amount) AS totalUnits, " +
				"  SUM(IF(commitment.id IS NULL, usage.amount, 0)) AS onDemandUnits, " +
				"  SUM(IF(commitment.id IS NULL, cost, 0)) AS onDemandCost " +
				"FROM `%s.%s.gcp_billing_export_v1_%s` " +
				"WHERE _PARTITIONDATE BETWEEN '%s' AND '%s' " +
				"  AND cost_type = 'Usage' " +
				"  AND service.id IN ('Compute Engine', 'Cloud Run', 'Kubernetes Engine') " +
				"GROUP BY 1, 2, 3, 4 " +
				"HAVING onDemandUnits > 0 " +
				"ORDER BY onDemandCost DESC",
				billingAccountId, datasetId, tableId, start, end);

		// Build GCP BigQuery coverage query configuration
		QueryJobConfiguration coverageQueryJobConfig = QueryJobConfiguration.newBuilder(coverageQuery).build();

		// As with the utilization rows, the mock and real paths must expose the column aliases
		// read by createCoverageReport.
		Iterable<FieldValueList> coverageRows;

		// ==================== EXECUTE COVERAGE QUERY ====================

		if (mockEnabled) {
			System.out.println("\u26a0 Using MockBigQueryService for Coverage Query");
			coverageRows = reportService.runQuery(coverageQuery);
		} else {
			TableResult coverageResult = bigQuery.query(coverageQueryJobConfig);
			coverageRows = coverageResult.iterateAll();
		}

		// ==================== PROCESS COVERAGE RESULTS ====================

		// Loop through each row of coverage results
		for (FieldValueList row : coverageRows) {

			// These values are compared against the same service names the query filters on with
			// service.id IN (...).
			String serviceId = row.get("serviceId").getStringValue();
			String skuDesc = row.get("skuDescription").getStringValue();

			// Create Resource CUD report only if:
			// 1. Service is Compute Engine
			// 2. AND the SKU is not Preemptible or Spot
			boolean isResourceCUDEligible = "Compute Engine".equals(serviceId) 
					&& !skuDesc.contains("Preemptible") 
					&& !skuDesc.contains("Spot");

			// A qualifying Compute Engine row also passes the spend check below. It therefore
			// yields both a RESOURCE_CUD and a SPEND_CUD report with the same on-demand cost. The
			// Preemptible/Spot checks are case-sensitive substring matches.
			if (isResourceCUDEligible) {
				// Create one RESOURCE_CUD report for each usage record
				CommittedUseReport report = createCoverageReport(row, gcpCloudClient, "RESOURCE_CUD", accountId);
				committedUseReports.add(report);
			}

			// Create Spend CUD report only if:
			// Service is Compute Engine, Cloud Run, or Kubernetes Engine
			boolean isSpendCUDEligible = "Compute Engine".equals(serviceId)
					|| "Cloud Run".equals(serviceId)
					|| "Kubernetes Engine".equals(serviceId);

			// The query only returns these three services, so every returned row produces a
			// SPEND_CUD report.
			if (isSpendCUDEligible) {
				// Create one SPEND_CUD report for each usage record
				CommittedUseReport report = createCoverageReport(row, gcpCloudClient, "SPEND_CUD", accountId);
				committedUseReports.add(report);
			}
		}

		// Return the list of all CommittedUseReport objects (UTILIZATION + up to 2 COVERAGE reports per row)
		return committedUseReports;
	}

	/**
	 * Helper method to create a coverage report
	 * 
	 * @param row          BigQuery result row
	 * @param gcpCloudClient GCP cloud client instance
	 * @param planType     "RESOURCE_CUD" or "SPEND_CUD"
	 * @param accountId    GCP project ID
	 * @return CommittedUseReport object for coverage
	 */
	private CommittedUseReport createCoverageReport(FieldValueList row, GcpCloudClient gcpCloudClient,
			String planType,String accountId) {

		// Coverage reports carry no plan ID or key, because each row describes a service/SKU pair
		// rather than a commitment.
		CommittedUseReport report = new CommittedUseReport();

		report.setProvider(DataSourceType.GCP);
		report.setAccountId(accountId);

		// Set report type to COVERAGE
		report.setReportType(CommittedUseReport.ReportType.COVERAGE);

		// Set CUD type directly
		report.setPlanType(planType);

		// Set data source name
		report.setDataSourceName(gcpCloudClient.getGcpDataSource().getName());

		// Parse and set usage date
		String dateString = row.get("usageDate").getStringValue();
		// Same date conversion as for utilization rows: the BigQuery DATE gets midnight UTC
		// appended.
		Instant reportInstant = Instant.parse(dateString + "T00:00:00Z");
		report.setReportDate(reportInstant);

		// Get on-demand (non-covered) cost from BigQuery
		double onDemandCost = row.get("onDemandCost").getDoubleValue();
		
		// Parse on-demand units (non-covered usage)
		double UnusedUnits = Double.parseDouble(row.get("onDemandUnits").getStringValue());
		
		// Parse total units
		double totalUnits = Double.parseDouble(row.get("totalUnits").getStringValue());

		// Calculate covered units = total - on-demand
		double coveredUnits = totalUnits - UnusedUnits;

		// Calculate coverage percentage: (covered / total) * 100
		// This tells us how much of our usage is protected by commitments
		double coveragePercentage = 0;
		// Example: 100 total units with 30 on demand gives 70 covered units, or 70%. A
		// non-positive total leaves the percentage at 0.
		if (totalUnits > 0) {
			coveragePercentage = (coveredUnits / totalUnits) * 100;
		}

		// Set coverage percentage
		report.setPercentage(coveragePercentage);

		// Set cost impact - for COVERAGE reports, the cost impact is the on-demand cost
		// This represents the extra cost incurred due to lack of commitment coverage
		report.setCostImpact(onDemandCost);

		// Create report details
		Map<String, String> reportDetails = new HashMap<>();
		// PLATFORM holds the service description and INSTANCE_TYPE the SKU description, not
		// instance identifiers.
		reportDetails.put("PLATFORM", row.get("service").getStringValue());
		reportDetails.put("INSTANCE_TYPE", row.get("skuDescription").getStringValue());

		// Store on-demand units/hours for reference
		reportDetails.put("OnDemandUnits", String.valueOf(UnusedUnits));
		// OnDemandHours holds the same value as OnDemandUnits. No unit conversion is applied.
		reportDetails.put("OnDemandHours", String.valueOf(UnusedUnits));
		reportDetails.put("OnDemandCost", String.valueOf(onDemandCost));

		// Store total applicable usage
		reportDetails.put("TotalUnits", String.valueOf(totalUnits));
		// CoveredUnits is derived as total minus on-demand, not read from the query.
		reportDetails.put("CoveredUnits", String.valueOf(coveredUnits));

		report.setReportDetails(reportDetails);

		return report;
	}

}
