/*
 * Creates AWS SDK v2 clients for Cost Explorer, Savings Plans and EC2 only when first asked for,
 * keeps one of each per provider instance, and nests client classes that answer a few operations
 * with fixed in-memory responses. Each getter returns its cached field if set. Otherwise it reads
 * the mockAws system property (Cost Explorer also checks the MOCK_AWS environment variable),
 * builds either the nested class or a live client for the given region, stores it and returns it.
 * Because the field is filled on first use, the first call fixes the choice and the region, until
 * setClient or reset changes the Cost Explorer field.
 */
package com.dorrerio.spi.aws.client.impl;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.costexplorer.CostExplorerClient;
import software.amazon.awssdk.services.costexplorer.model.Coverage;
import software.amazon.awssdk.services.costexplorer.model.CoverageByTime;
import software.amazon.awssdk.services.costexplorer.model.CoverageCost;
import software.amazon.awssdk.services.costexplorer.model.CoverageHours;
import software.amazon.awssdk.services.costexplorer.model.DateInterval;
import software.amazon.awssdk.services.costexplorer.model.GetReservationCoverageRequest;
import software.amazon.awssdk.services.costexplorer.model.GetReservationCoverageResponse;
import software.amazon.awssdk.services.costexplorer.model.GetReservationUtilizationRequest;
import software.amazon.awssdk.services.costexplorer.model.GetReservationUtilizationResponse;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansCoverageRequest;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansCoverageResponse;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationDetailsRequest;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationDetailsResponse;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationRequest;
import software.amazon.awssdk.services.costexplorer.model.GetSavingsPlansUtilizationResponse;
import software.amazon.awssdk.services.costexplorer.model.ReservationAggregates;
import software.amazon.awssdk.services.costexplorer.model.ReservationCoverageGroup;
import software.amazon.awssdk.services.costexplorer.model.ReservationUtilizationGroup;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansCoverage;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansCoverageData;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansUtilization;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansUtilizationAggregates;
import software.amazon.awssdk.services.costexplorer.model.SavingsPlansUtilizationDetail;
import software.amazon.awssdk.services.costexplorer.model.UtilizationByTime;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeReservedInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeReservedInstancesResponse;
import software.amazon.awssdk.services.ec2.model.ReservedInstances;
import software.amazon.awssdk.services.savingsplans.SavingsplansClient;
import software.amazon.awssdk.services.savingsplans.model.DescribeSavingsPlansRequest;
import software.amazon.awssdk.services.savingsplans.model.DescribeSavingsPlansResponse;
import software.amazon.awssdk.services.savingsplans.model.SavingsPlan;

/**
 * CostExplorerClientProvider
 *
 * Provides AWS SDK v2 clients for Cost Explorer, Savings Plans, and EC2.
 * Supports switching between live AWS clients and in-memory mock clients
 * controlled via system property `mockAws` (and, for Cost Explorer, also
 * environment variable `MOCK_AWS`).
 */
public class CostExplorerClientProvider {

  /**
   * Cached clients, null until the matching getter first runs; only this one can later be replaced
   * or cleared, through setClient and reset.
   */
  private CostExplorerClient client;
  private SavingsplansClient spClient;
  private Ec2Client ec2Client;

  /**
   * Returns a CostExplorerClient instance, live or mock, based on configuration.
   *
   * @param region AWS region
   * @return CostExplorerClient (live or mock)
   */
  public CostExplorerClient getClient(String region) {
    // Returning the cached instance means the region argument is ignored after the first call; for
    // example getClient("us-east-1") followed by getClient("eu-west-1") returns the us-east-1
    // client both times.
    if (client != null) {
      return client;
    }

    // The property defaults to "false", so an unset property selects the live path unless MOCK_AWS
    // is set.
    String mockEnabled = System.getProperty("mockAws", "false");

    // Both comparisons ignore case, so TRUE or True also select the nested class; System.getenv
    // returns null when MOCK_AWS is unset, and equalsIgnoreCase(null) is false, so no null check
    // is needed.
    if ("true".equalsIgnoreCase(mockEnabled) || "true".equalsIgnoreCase(System.getenv("MOCK_AWS"))) {
      client = new MockCostExplorerClient();
      System.out.println("✅ Using MockCostExplorerClient for CostExplorer datasource");
    } else {
      // No credentials provider is set, so the SDK's default credentials chain supplies them.
      client = CostExplorerClient.builder().region(Region.of(region)).build();
    }
    return client;
  }

  /**
   * Returns a SavingsplansClient instance, live or mock.
   */
  public SavingsplansClient getSavingsPlansClient(String region) {
    if (spClient != null) {
      return spClient;
    }

    String mockAws = System.getProperty("mockAws", "false");

    // Unlike getClient, only the system property is read here; MOCK_AWS has no effect on this
    // client or on the EC2 client.
    if ("true".equalsIgnoreCase(mockAws)) {
      spClient = new MockSavingsPlansClient();
      System.out.println("✅ Using MockSavingsPlansClient");
    } else {
      spClient = SavingsplansClient.builder().region(Region.of(region)).build();
    }
    return spClient;
  }

  /**
   * Returns an Ec2Client instance, live or mock.
   */
  public Ec2Client getEc2Client(String region) {
    if (ec2Client != null) {
      return ec2Client;
    }

    String mockAws = System.getProperty("mockAws", "false");

    if ("true".equalsIgnoreCase(mockAws)) {
      ec2Client = new MockEc2Client();
      System.out.println("✅ Using MockEc2Client");
    } else {
      // Built for the region of the first call and then cached, like the other two clients.
      ec2Client = Ec2Client.builder().region(Region.of(region)).build();
    }
    return ec2Client;
  }

  /**
   * Injects a custom CostExplorerClient.
   */
  public void setClient(CostExplorerClient customClient) {
    // Passing null has the same effect as reset: the next getClient call builds a new client from
    // the current property and environment.
    this.client = customClient;
  }

  /**
   * Clears the cached CostExplorerClient to allow reinitialization.
   */
  public void reset() {
    // Only the Cost Explorer field is cleared; spClient and ec2Client stay cached. The dropped
    // client is not closed here.
    this.client = null;
  }

  /**
   * Mock CostExplorerClient for testing and local simulation
   */
  public static class MockCostExplorerClient implements CostExplorerClient {

    /**
     * Operations not overridden in this class fall back to the SDK interface's default methods,
     * which throw UnsupportedOperationException, so only the five Cost Explorer calls defined here
     * return data.
     */
    @Override
    public GetReservationUtilizationResponse getReservationUtilization(GetReservationUtilizationRequest request) {
      // The request is ignored; every call returns one time period holding one group with these
      // fixed hour and unit figures, passed as strings as the SDK model requires.
      ReservationAggregates utilization = ReservationAggregates.builder()
          .utilizationPercentage("70")
          .purchasedHours("100")
          .purchasedUnits("100")
          .unusedHours("20")
          .unusedUnits("20")
          .totalActualHours("80")
          .totalActualUnits("80")
          .build();

      // Keys follow Cost Explorer dimension names, so callers that read REGION and INSTANCE_TYPE
      // from group attributes find values.
      Map<String, String> attributes = new HashMap<>();
      attributes.put("REGION", "us-east-1");
      attributes.put("INSTANCE_TYPE", "t2.micro");

      ReservationUtilizationGroup group = ReservationUtilizationGroup.builder()
          .attributes(attributes)
          .utilization(utilization)
          .build();

      // The interval is fixed and does not follow the time period in the request.
      UtilizationByTime utilizationByTime = UtilizationByTime.builder()
          .timePeriod(DateInterval.builder().start("2025-10-01T00:00:00Z").end("2025-10-02T00:00:00Z").build())
          .groups(Collections.singletonList(group))
          .build();

      return GetReservationUtilizationResponse.builder()
          .utilizationsByTime(Collections.singletonList(utilizationByTime))
          .build();
    }

    @Override
    public GetReservationCoverageResponse getReservationCoverage(GetReservationCoverageRequest request) {
      Map<String, String> attributes = new HashMap<>();
      attributes.put("REGION", "us-east-1");
      attributes.put("INSTANCE_TYPE", "t2.micro");
      // PLATFORM and TENANCY hold the literal text "null", not a Java null, so lookups on these
      // keys return a non-null string.
      attributes.put("PLATFORM", "null");
      attributes.put("TENANCY", "null");

      Coverage coverage = Coverage.builder()
          .coverageHours(CoverageHours.builder()
              .onDemandHours("586")
              .reservedHours("700")
              .totalRunningHours("730")
              .coverageHoursPercentage("80.0")
              .build())
          .coverageCost(CoverageCost.builder().onDemandCost("250.00").build())
          .build();

      ReservationCoverageGroup group = ReservationCoverageGroup.builder()
          .attributes(attributes)
          .coverage(coverage)
          .build();

      // The same Coverage object is used both as the single group's figures and as the period
      // total, so the group and total values always match.
      CoverageByTime coverageByTime = CoverageByTime.builder()
          .timePeriod(DateInterval.builder().start("2025-10-01T00:00:00Z").end("2025-10-02T00:00:00Z").build())
          .groups(Collections.singletonList(group))
          .total(coverage)
          .build();

      return GetReservationCoverageResponse.builder()
          .coveragesByTime(Collections.singletonList(coverageByTime))
          .build();
    }

    /**
     * Only the total aggregate is set, with no per-period list; 90 used out of 100 committed
     * matches the 90.00 percentage.
     */
    public GetSavingsPlansUtilizationResponse getSavingsPlansUtilization(GetSavingsPlansUtilizationRequest request) {
      return GetSavingsPlansUtilizationResponse.builder()
          .total(SavingsPlansUtilizationAggregates.builder()
              .utilization(SavingsPlansUtilization.builder()
                  .utilizationPercentage("90.00")
                  .totalCommitment("100")
                  .usedCommitment("90")
                  .unusedCommitment("10")
                  .build())
              .build())
          .build();
    }

    @Override
    public GetSavingsPlansUtilizationDetailsResponse getSavingsPlansUtilizationDetails(GetSavingsPlansUtilizationDetailsRequest request) {
      // One detail keyed by a Savings Plan ARN; 8.00 used out of 10.00 committed matches the 80.00
      // utilization percentage.
      SavingsPlansUtilizationDetail detail = SavingsPlansUtilizationDetail.builder()
          .savingsPlanArn("arn:aws:savingsplans::123456789012:savingsplan/mock-sp-001")
          .utilization(SavingsPlansUtilization.builder()
              .totalCommitment("10.00")
              .usedCommitment("8.00")
              .unusedCommitment("2.00")
              .utilizationPercentage("80.00")
              .build())
          .attributes(Collections.singletonMap("region", "us-east-1"))
          .build();

      // The request's timePeriod is echoed back, so the caller's period appears in the response; a
      // request without one gets a response without one.
      return GetSavingsPlansUtilizationDetailsResponse.builder()
          .savingsPlansUtilizationDetails(Collections.singletonList(detail))
          .timePeriod(request.timePeriod())
          .build();
    }

    @Override
    public GetSavingsPlansCoverageResponse getSavingsPlansCoverage(GetSavingsPlansCoverageRequest request) {
      // One coverage entry with empty attributes, so it is not tied to any grouping dimension.
      SavingsPlansCoverageData coverageData = SavingsPlansCoverageData.builder()
          .coveragePercentage("36.17")
          .spendCoveredBySavingsPlans("85.00")
          .onDemandCost("250.00")
          .build();

      SavingsPlansCoverage savingsPlansCoverage = SavingsPlansCoverage.builder()
          .attributes(Collections.emptyMap())
          .coverage(coverageData)
          .build();

      return GetSavingsPlansCoverageResponse.builder()
          .savingsPlansCoverages(Collections.singletonList(savingsPlansCoverage))
          .build();
    }

    /**
     * Nothing to release, because these classes hold no connections.
     */
    @Override
    public void close() {}

    @Override
    public String serviceName() {
      return null;
    }
  }

  /**
   * Mock SavingsPlansClient for local testing
   */
  public static class MockSavingsPlansClient implements SavingsplansClient {

    @Override
    public DescribeSavingsPlansResponse describeSavingsPlans(DescribeSavingsPlansRequest request) {
      // Start is 86400 seconds (one day) before now and end is 31536000 seconds (365 days) after
      // now, computed on every call, so the plan always spans the current moment; the request's
      // filters are ignored.
      SavingsPlan mockPlan = SavingsPlan.builder()
          .savingsPlanId("mock-sp-001")
          .savingsPlanArn("arn:aws:savingsplans::123456789012:savingsplan/mock-sp-001")
          .region("us-east-1")
          .commitment("100.00")
          .upfrontPaymentAmount("0.00")
          .start(Instant.now().minusSeconds(86400).toString())
          .end(Instant.now().plusSeconds(31536000).toString())
          .state("active")
          .savingsPlanType("Compute")
          .build();

      // Always a single-element list, whatever IDs or states the request asks for.
      return DescribeSavingsPlansResponse.builder()
          .savingsPlans(Collections.singletonList(mockPlan))
          .build();
    }

    @Override
    public void close() {}

    @Override
    public String serviceName() {
      return null;
    }
  }

  /**
   * Mock EC2 Client that simulates Reserved Instances.
   */
  public static class MockEc2Client implements Ec2Client {

    @Override
    public DescribeReservedInstancesResponse describeReservedInstances(DescribeReservedInstancesRequest request) {
      // Uses the same window as the Savings Plans response, one day back to 365 days ahead, giving
      // one active t2.micro reservation with an instance count of 1 regardless of the request.
      ReservedInstances mockRi = ReservedInstances.builder()
          .reservedInstancesId("mock-ri-001")
          .instanceType("t2.micro")
          .availabilityZone("us-east-1a")
          .start(Instant.now().minusSeconds(86400))
          .end(Instant.now().plusSeconds(31536000))
          .fixedPrice(100.0f)
          .usagePrice(0.01f)
          .instanceCount(1)
          .state("active")
          .build();

      // Always a single-element list; request filters such as IDs or availability zone do not
      // narrow it.
      return DescribeReservedInstancesResponse.builder()
          .reservedInstances(Collections.singletonList(mockRi))
          .build();
    }

    @Override
    public void close() {}

    @Override
    public String serviceName() {
      return null;
    }
  }
}
