package com.dorrerio.spi.gcp.client.impl;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.compute.v1.Commitment;
import com.google.cloud.compute.v1.Reservation;
import com.google.cloud.compute.v1.ResourceCommitment;

import java.util.Arrays;
import java.util.List;

/**
 * Supplies clients for GCP Commitments and billing Reports.
 *
 * Both clients are lightweight mock implementations
 * that simulate responses from Google Cloud.
 */

public class GcpCommitmentsClientProvider {

    /**
     * Returns a mocked implementation of the RegionCommitmentsService.
     * The behavior mimics GCP Compute Committed Use Discounts.
     */
	public RegionCommitmentsService getCommitmentClient() {
		// Each call builds a new mock instance and prints a console line; nothing is cached
		// between calls.
		System.out.println("✅ Using MockRegionCommitmentsService (GCP)");
		return new MockRegionCommitmentsService();
	}

	// Define RegionCommitmentsService interface
	public interface RegionCommitmentsService extends AutoCloseable {

		/**
		 * Lists commitments for a given project and region.
		 */
		Iterable<Commitment> list(String projectId, String region) throws Exception;

		/**
		 * Retrieves a specific commitment by its unique ID.
		 */
		Commitment get(String projectId, String region, String commitmentId) throws Exception;

		@Override
		void close();
	}

	// Mock implementation
	public static class MockRegionCommitmentsService implements RegionCommitmentsService {
		@Override
		public Iterable<Commitment> list(String projectId, String region) {
			// Fresh objects are built on every call. The region field takes the form
			// "projects/<projectId>/regions/<region>", for example
			// "projects/p1/regions/us-central1". The plan strings match the values that
			// convertCommitment tests, so plan-1 maps to RESOURCE_CUD and plan-2 to SPEND_CUD.
			return java.util.Arrays.asList(
					Commitment.newBuilder()
							.setId(101L)
							.setName("mock-cud-plan-1")
							.setPlan("COMPUTE_RESOURCE_COMMITMENT") // RESOURCE-BASED
							.setRegion("projects/" + projectId + "/regions/" + region)
							.setStartTimestamp("2025-01-01T00:00:00Z")
							.setEndTimestamp("2026-01-01T00:00:00Z")

							// Merge sources & reservations
							.addMergeSourceCommitments("source-A")
							.addMergeSourceCommitments("source-B")
							.addExistingReservations("ex-res-A")
							.addExistingReservations("ex-res-B")
							.addReservations(Reservation.newBuilder()
									.setName("test-reservation-A")
									.setDescription("Mock reservation for plan-1")
									.setZone("us-central1-a")
									.setCommitment("test-commitment-101")
									.setStatus(Reservation.Status.CREATING.name())
									.build())

							// Resource commitments
							.addResources(ResourceCommitment.newBuilder()
									.setType("VCPU")
									.setAmount(8)
									.build())
							.addResources(ResourceCommitment.newBuilder()
									.setType("MEMORY")
									.setAmount(32)
									.build())
							.build(),

					Commitment.newBuilder()
							.setId(102L)
							.setName("mock-cud-plan-2")
							.setPlan("SPEND_BASED_COMMITMENT") // SPEND-BASED
							.setRegion("projects/" + projectId + "/regions/" + region)
							.setStartTimestamp("2025-03-01T00:00:00Z")
							.setEndTimestamp("2026-03-01T00:00:00Z")

							// Merge sources & reservations
							.addMergeSourceCommitments("source-1")
							.addMergeSourceCommitments("source-2")
							.addExistingReservations("ex-res-1")
							.addExistingReservations("ex-res-2")
							.addReservations(Reservation.newBuilder()
									.setName("test-reservation-1")
									.setDescription("Mock reservation description")
									.setZone("us-central1-a")
									.setCommitment("test-commitment")
									.setStatus(Reservation.Status.CREATING.name())
									.build())

							// Resource commitments (spend in amount)
							.addResources(ResourceCommitment.newBuilder()
									.setType("CPU")
									.setAcceleratorType("NONE")
									.build())
							.addResources(ResourceCommitment.newBuilder()
									.setType("SPEND")
									.setAmount(500)
									.build())
							.build());
		}

		@Override
		public Commitment get(String projectId, String region, String commitmentId) {
			// The match compares the decimal text of the numeric id, so "101" finds plan-1 but
			// "0101" or " 101" finds nothing. projectId and region only shape the region field;
			// they do not filter.
			for (Commitment c : list(projectId, region)) {
				if (String.valueOf(c.getId()).equals(commitmentId)) {
					return c;
				}
			}
			// No id matched, so callers must handle null rather than an exception.
			return null;
		}

		/**
		 * There is nothing to release, so wrapping this in try-with-resources costs nothing.
		 */
		@Override
		public void close() {
			// no-op for mock
		}
	}

	/**
	 * Returns a mocked implementation of the GCP BigQueryService client.
	 *
	 * This simulates query responses for the two main billing report types:
	 * 1. Commitment Utilization Report (for linking usage to commitment ID).
	 * 2. Service/SKU Usage Report (for On-Demand cost analysis).
	 */
	public BigQueryService getReportClient() {
		System.out.println("✅ Using MockBigQueryService (GCP Reports)");
		return new MockBigQueryService();
	}

	// Define Interface
	public interface BigQueryService {
		/**
		 * Runs a SQL query against the BigQuery billing datasets.
		 *
		 * @param query The SQL query string.
		 * @return An Iterable of FieldValueList representing the result rows.
		 * @throws Exception on query failure.
		 */
		Iterable<FieldValueList> runQuery(String query) throws Exception;
	}

	// Mock Implementation Class
	public static class MockBigQueryService implements BigQueryService {

		/**
		 * The branch depends only on this exact, case-sensitive substring of the SQL. Any other
		 * query text, including a different spacing of the same clause, gets the SKU usage rows. A
		 * null sql throws NullPointerException.
		 */
		@Override
		public Iterable<FieldValueList> runQuery(String sql) throws Exception {

			// 1. Mock for Commitment Utilization (Savings calculation)
			// --------------------------------------------------------
			if (sql.contains("commitment.id IS NOT NULL")) {

				// Row 1: Underutilized Plan (60% utilization, 40 units unused)
				List<FieldValue> row1Values = Arrays.asList(
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "2025-01-10"), // usageDate
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "101"), // commitmentId
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "60"), // usageAmount
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "100"), // commitmentAmount
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "60.0"), // utilizationPercentage
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "40"), // unused (units)
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "50.0") // totalCost ($)
				);

				// Row 2: Well-Utilized Plan (75% utilization, 25% unused)
				List<FieldValue> row2Values = Arrays.asList(
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "2025-01-10"), // usageDate
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "102"), // commitmentId
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "150"), // usageAmount
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "200"), // commitmentAmount
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "75.0"), // utilizationPercentage
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "50"), // unused (units)
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "90.0") // totalCost ($)
				);

				// Schema Fields
				List<Field> schemaFields = Arrays.asList(
						Field.of("usageDate", StandardSQLTypeName.STRING),
						Field.of("commitmentId", StandardSQLTypeName.STRING),
						Field.of("usageAmount", StandardSQLTypeName.STRING), // Representing total usage
						Field.of("commitmentAmount", StandardSQLTypeName.STRING),
						Field.of("utilizationPercentage", StandardSQLTypeName.STRING),
						Field.of("unusedAmount", StandardSQLTypeName.STRING),
						Field.of("totalCost", StandardSQLTypeName.STRING) // CUD Cost
				);

				// FieldValueList pairs values with fields by position, so each row list must keep
				// the same order and length as schemaFields. Every column is STRING, so readers
				// must parse the numbers themselves. Row 1: 60 / 100 = 60.0% used and 100 - 60 =
				// 40 unused. Row 2: 150 / 200 = 75.0% used and 50 unused.
				FieldList schema = FieldList.of(schemaFields);

				// Create FieldValueList objects
				return Arrays.asList(
						FieldValueList.of(row1Values, schema),
						FieldValueList.of(row2Values, schema));
			}

			// 2. Mock for Service/SKU Usage (On-Demand Cost Analysis)
			// --------------------------------------------------------
			else {
				// Row 3: High On-Demand Usage for CPU
				List<FieldValue> row3Values = Arrays.asList(
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "2025-01-10"), // usageDate
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "Compute Engine"), // service
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "Compute Engine"), // serviceId
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "N1 Standard Instance Core"), // skuDescription
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "1000.0"), // totalUnits
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "600.0"), // onDemandUnits
						FieldValue.of(FieldValue.Attribute.PRIMITIVE, "500.0") // onDemandCost ($)
				);

				// Schema Fields
				List<Field> schemaFields = Arrays.asList(
						Field.of("usageDate", StandardSQLTypeName.STRING),
						Field.of("service", StandardSQLTypeName.STRING),
						Field.of("serviceId", StandardSQLTypeName.STRING),
						Field.of("skuDescription", StandardSQLTypeName.STRING),
						Field.of("totalUnits", StandardSQLTypeName.STRING),
						Field.of("onDemandUnits", StandardSQLTypeName.STRING),
						Field.of("onDemandCost", StandardSQLTypeName.STRING));

				// The values must stay in the same positional order as the row above. There is a
				// single row, with 600 of 1000 units on demand.
				FieldList schema = FieldList.of(schemaFields);

				// The list is fixed-size, so callers cannot add or remove rows.
				return Arrays.asList(FieldValueList.of(row3Values, schema));
			}
		}
	}

}
