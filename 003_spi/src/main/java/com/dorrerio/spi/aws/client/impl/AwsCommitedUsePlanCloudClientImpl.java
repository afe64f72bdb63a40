package com.dorrerio.spi.aws.client.impl;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeReservedInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeReservedInstancesResponse;
import software.amazon.awssdk.services.ec2.model.ReservedInstances;
import software.amazon.awssdk.services.savingsplans.SavingsplansClient;
import software.amazon.awssdk.services.savingsplans.model.DescribeSavingsPlansRequest;
import software.amazon.awssdk.services.savingsplans.model.DescribeSavingsPlansResponse;
import software.amazon.awssdk.services.savingsplans.model.SavingsPlan;

/**
 * An implementation of the CommittedUsePlanCloudClient interface for AWS.
 * This class uses the AWS SDK v2 clients (Ec2Client and SavingsplansClient)
 * to fetch commitment plan data (Savings Plans and Reserved Instances) from the AWS APIs.
 */
public class AwsCommitedUsePlanCloudClientImpl implements CommittedUsePlanCloudClient {

	private static final Logger logger = LogManager.getLogger(AwsCommitedUsePlanCloudClientImpl.class);
	private final AwsCloudClient awsCloudClient;
	private final ObjectMapper objectMapper = new ObjectMapper();
	private final CostExplorerClientProvider clientProvider;
	private SavingsplansClient spClient;
	private Ec2Client ec2Client;

	public AwsCommitedUsePlanCloudClientImpl(CloudClient cloudClient) {
		this.clientProvider = new CostExplorerClientProvider();
		// A CloudClient that is not an AwsCloudClient fails here with ClassCastException.
		this.awsCloudClient = (AwsCloudClient) cloudClient;
	}

	@Override
	public List<CommittedUsePlan> fetchPlans(String region) throws Exception {
		// Savings Plans are added first, then Reserved Instances. A failure in either call is
		// logged and rethrown, so a partial list is never returned.
		List<CommittedUsePlan> plans = new ArrayList<>();

		SavingsplansClient spClient = clientProvider.getSavingsPlansClient(region);
		Ec2Client ec2Client = clientProvider.getEc2Client(region);

		try {
			// Fetch Savings Plans
			String nextToken = null;
			do {
				DescribeSavingsPlansRequest spRequest = DescribeSavingsPlansRequest.builder().nextToken(nextToken).build();
				DescribeSavingsPlansResponse spResponse = spClient.describeSavingsPlans(spRequest);
				System.out.println(spResponse.savingsPlans().size());
				for (SavingsPlan sp : spResponse.savingsPlans()) {
					plans.add(convertSavingsPlan(sp));
				}
				nextToken = spResponse.nextToken();
			} while (nextToken != null && !nextToken.isEmpty());
		} catch (Exception e) {
			logger.error("Failed to fetch AWS Savings Plans: {}", e.getMessage());
			throw e;
		}

		try {
			// Fetch Reserved Instances
			DescribeReservedInstancesRequest riRequest = DescribeReservedInstancesRequest.builder().build();
			DescribeReservedInstancesResponse riResponse = ec2Client.describeReservedInstances(riRequest);
			System.out.println(riResponse.reservedInstances().size());
			for (ReservedInstances ri : riResponse.reservedInstances()) {
				plans.add(convertReservedInstance(ri));
			}
		} catch (Exception e) {
			logger.error("Failed to fetch AWS Reserved Instances: {}", e.getMessage());
			throw e;
		}

		return plans;
	}

	/**
	 * Converts an AWS Savings Plan model to the agnostic CommittedUsePlan DTO.
	 *
	 * @param sp The AWS SavingsPlan object.
	 * @return A standardized CommittedUsePlan DTO.
	 */
	private CommittedUsePlan convertSavingsPlan(SavingsPlan sp) {
		CommittedUsePlan plan = new CommittedUsePlan();
		plan.setProvider(DataSourceType.AWS);
		// Splitting a Savings Plan ARN on ':' puts the account ID at index 4. For example,
		// "arn:aws:savingsplans::123456789012:savingsplan/x" gives "123456789012", because the
		// region field is empty. An ARN with fewer than five fields throws
		// ArrayIndexOutOfBoundsException.
		plan.setAccountId(sp.savingsPlanArn().split(":")[4]); // ARN contains account ID
		plan.setDataSourceName(awsCloudClient.getAwsDataSource().getName());

		plan.setPlanKey(sp.savingsPlanArn());
		plan.setPlanName(sp.savingsPlanId());
		plan.setPlanType("SP");
		plan.setPlanRegion(sp.region());
		// Instant.parse accepts only ISO-8601 instant text; any other format throws
		// DateTimeParseException.
		plan.setStartDate(Instant.parse(sp.start()).toEpochMilli());
		plan.setEndDate(Instant.parse(sp.end()).toEpochMilli());
		// A null amount throws NullPointerException, and non-numeric text throws
		// NumberFormatException.
		plan.setTotalCost(Double.parseDouble(sp.upfrontPaymentAmount()));
		plan.setHourlyCommitment(Double.parseDouble(sp.commitment()));

		Map<String, Object> planMap = new HashMap<>();
		planMap.put("id", sp.savingsPlanId());
		planMap.put("arn", sp.savingsPlanArn());
		planMap.put("region", sp.region());
		planMap.put("state", sp.state());
		planMap.put("commitment", sp.commitment());
		plan.setPlanProperties(planMap);
		// The same map instance is passed to both setters.
		plan.setOriginalProviderData(planMap);
		return plan;
	}

	/**
	 * Converts an AWS Reserved Instance model to the agnostic CommittedUsePlan DTO.
	 *
	 * @param ri The AWS ReservedInstances object.
	 * @return A standardized CommittedUsePlan DTO.
	 */
	private CommittedUsePlan convertReservedInstance(ReservedInstances ri) {
		CommittedUsePlan plan = new CommittedUsePlan();
		plan.setProvider(DataSourceType.AWS);
		plan.setAccountId(awsCloudClient.getAwsDataSource().getAccountId());
		plan.setDataSourceName(awsCloudClient.getAwsDataSource().getName());

		plan.setPlanKey(createRiCompositeKey(ri));
		plan.setPlanName(ri.instanceTypeAsString());
		plan.setPlanType("RI");
		// This drops the last character of the zone, so "us-east-1a" becomes "us-east-1". An empty
		// zone throws StringIndexOutOfBoundsException.
		plan.setPlanRegion(ri.availabilityZone().substring(0, ri.availabilityZone().length() - 1)); // Derive region from AZ
		plan.setStartDate(ri.start().toEpochMilli());
		plan.setEndDate(ri.end().toEpochMilli());
		plan.setTotalCost(ri.fixedPrice().doubleValue());
		plan.setHourlyCommitment(ri.usagePrice().doubleValue()); // For RIs, usage price is the hourly rate

		Map<String, Object> riMap = new HashMap<>();
		riMap.put("reservedInstancesId", ri.reservedInstancesId());
		riMap.put("instanceType", ri.instanceTypeAsString());
		riMap.put("availabilityZone", ri.availabilityZone());
		riMap.put("state", ri.stateAsString());
		riMap.put("fixedPrice", ri.fixedPrice());
		riMap.put("usagePrice", ri.usagePrice());
		riMap.put("start", ri.start().toString());
		riMap.put("end", ri.end().toString());
		riMap.put("instanceCount", ri.instanceCount());
		plan.setPlanProperties(riMap);
		plan.setOriginalProviderData(riMap);

		return plan;
	}

	/**
	 * Creates the composite key for an AWS Reserved Instance.
	 */
	private String createRiCompositeKey(ReservedInstances ri) {
		List<String> keyParts = new ArrayList<>();
		String az = ri.availabilityZone();
		keyParts.add("REGION:" + az.substring(0, az.length() - 1));
		keyParts.add("INSTANCE_TYPE:" + ri.instanceType());
		keyParts.add("PLATFORM:" + ri.productDescription());
		keyParts.add("TENANCY:" + ri.instanceTenancyAsString());
		// The parts are sorted before joining, so the key is always ordered INSTANCE_TYPE,
		// PLATFORM, REGION, TENANCY, for example
		// "INSTANCE_TYPE:m5.large|PLATFORM:Linux/UNIX|REGION:us-east-1|TENANCY:default". The
		// reservation ID is not part of the key, so reservations with equal attributes share a
		// key.
		return keyParts.stream().sorted().collect(Collectors.joining("|"));
	}

	/**
	 * Retrieves details for a specific AWS Savings Plan or Reserved Instance.
	 */
    public CommittedUsePlan getPlan(String planId) throws Exception {
		// A Savings Plan ARN starts with "arn:aws:savingsplans"
		if (planId.startsWith("arn:aws:savingsplans")) {
		    // Lookups use fixed US_EAST_1 clients built with the cloud client's credentials, and
		    // try-with-resources closes them after each call.
		    try (SavingsplansClient spClient = SavingsplansClient.builder()
		            .region(Region.US_EAST_1)
		            .credentialsProvider(awsCloudClient.getAwsCredentialsProvider())
		            .build()) {

		        DescribeSavingsPlansRequest spRequest = DescribeSavingsPlansRequest.builder()
		            .savingsPlanArns(planId)
		            .build();

		        DescribeSavingsPlansResponse result = spClient.describeSavingsPlans(spRequest);
		        // Only the first match is converted. An empty result falls through to the warning
		        // and a null return.
		        if (!result.savingsPlans().isEmpty()) {
		            return convertSavingsPlan(result.savingsPlans().get(0));
		        }
		    }
		} else {
		    // Assume it's a Reserved Instance ID
		    try (Ec2Client ec2Client = Ec2Client.builder()
		            .region(Region.US_EAST_1)
		            .credentialsProvider(awsCloudClient.getAwsCredentialsProvider())
		            .build()) {

		        // Any ID without the Savings Plan prefix is sent here as a Reserved Instance ID.
		        DescribeReservedInstancesRequest riRequest = DescribeReservedInstancesRequest.builder()
		            .reservedInstancesIds(planId)
		            .build();

		        DescribeReservedInstancesResponse result = ec2Client.describeReservedInstances(riRequest);
		        if (!result.reservedInstances().isEmpty()) {
		            return convertReservedInstance(result.reservedInstances().get(0));
		        }
		    }
		}

		logger.warn("Committed use plan not found for ID: {}", planId);
		// Null means not found; SDK errors propagate instead of reaching this line.
		return null;
    }

    /**
     * Plan creation is not implemented.
     *
     * For the "SP" and "RI" plan types (default "SP") this method logs the request
     * and throws an exception.
     *
     * @param planDetails A map of the parameters required to create the plan.
     * @return null for any other plan type.
     * @throws UnsupportedOperationException for "SP" and "RI" plan types.
     */
	public CommittedUsePlan createPlan(Map<String, Object> planDetails) throws Exception {
	
		// The handling depends on the plan type
		String planType = (String) planDetails.getOrDefault("planType", "SP");
	
		// The type is matched case-insensitively, and a missing key counts as "SP", so only other
		// values reach the null return. A non-String value fails at the cast above.
		if ("SP".equalsIgnoreCase(planType)) {
			logger.info("MOCK: Attempting to create new Savings Plan with details: {}", planDetails);
			throw new UnsupportedOperationException(
					"SP creation is a transactional operation and requires full business logic implementation.");
		} else if ("RI".equalsIgnoreCase(planType)) {
			logger.info("MOCK: Attempting to create new Reserved Instance with details: {}", planDetails);
			throw new UnsupportedOperationException(
					"RI creation is a transactional operation and requires full business logic implementation.");
		}
	
		return null;
	}

	/**
	 * Plan updates are not implemented.
	 *
	 * This method logs the request and always throws an exception, with a
	 * distinct message for Savings Plans and Reserved Instances.
	 *
	 * @param planId The ID of the plan to update.
	 * @param updateDetails A map of the parameters to change.
	 * @return never returns normally.
	 * @throws UnsupportedOperationException always.
	 */
	public CommittedUsePlan updatePlan(String planId, Map<String, Object> updateDetails) throws Exception {
		// Log the request before throwing the operation-specific exception
		logger.info("MOCK: Attempting to update/exchange plan {} with details: {}", planId, updateDetails);
	
		// Both branches throw; the prefix only selects the message. A null planId throws
		// NullPointerException here.
		if (planId.startsWith("arn:aws:savingsplans")) {
			throw new UnsupportedOperationException("Savings Plans are immutable and cannot be updated via exchange.");
		} else {
			throw new UnsupportedOperationException(
					"RI updates (exchange/modification) require full business logic implementation.");
		}
	}

}
