/*
 * Turns GCP Compute commitments into CommittedUsePlan objects for the data source's project.
 * fetchPlans and getPlan open a commitments service from GcpCommitmentsClientProvider, close it
 * when done, and pass each Commitment through convertCommitment. That method fills the identity
 * and date fields, picks a plan type, and builds a property map from the commitment's protobuf
 * JSON, adding vCPU and memory totals or a spend amount. createPlan and updatePlan log and then
 * throw UnsupportedOperationException on every call.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.compute.v1.Commitment;
import com.google.cloud.compute.v1.ResourceCommitment;
import com.google.protobuf.util.JsonFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcpCommittedUsePlanCloudClientImpl implements CommittedUsePlanCloudClient {

	private static final Logger logger = LogManager.getLogger(GcpCommittedUsePlanCloudClientImpl.class);
	private final GcpCommitmentsClientProvider commitmentsClientProvider = new GcpCommitmentsClientProvider();
	private final GcpCloudClient gcpCloudClient;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public GcpCommittedUsePlanCloudClientImpl(CloudClient cloudClient) {
		// The cast happens here, so passing a CloudClient that is not a GcpCloudClient fails when
		// the object is built, not on the first fetch.
		this.gcpCloudClient = (GcpCloudClient) cloudClient;
	}

	@Override
	public List<CommittedUsePlan> fetchPlans(String region) throws Exception {
		List<CommittedUsePlan> plans = new ArrayList<>();
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();

		// Try-with-resources closes the service after listing. Any failure during listing or
		// conversion is logged and rethrown, so callers never get a partial list.
		try (GcpCommitmentsClientProvider.RegionCommitmentsService client = commitmentsClientProvider
				.getCommitmentClient()) {
			for (Commitment commitment : client.list(projectId, region)) {
				plans.add(convertCommitment(commitment));
			}
		} catch (Exception e) {
			logger.error("Failed to fetch GCP Committed Use Discounts: {}", e.getMessage());
			throw e;
		}
		return plans;
	}

	@SuppressWarnings("unchecked") // used for Map cast
	private Map<String, Object> convertCommitmentToMap(Commitment commitment) {
		// Use the Protobuf JSON printer for reliable conversion
		try {
			// includingDefaultValueFields adds unset fields to the JSON with their default values.
			// Jackson then reads the JSON into nested Maps and Lists. If either step fails, an
			// empty map is returned.
			String json = JsonFormat.printer().includingDefaultValueFields().print(commitment);
			return objectMapper.readValue(json, Map.class);
		} catch (Exception e) {
			logger.error("Failed to convert GCP Commitment to Map: {}", e.getMessage());
			return Collections.emptyMap();
		}
	}

	private CommittedUsePlan convertCommitment(Commitment commitment) {
		CommittedUsePlan plan = new CommittedUsePlan();

		plan.setProvider(DataSourceType.GCP);
		plan.setAccountId(gcpCloudClient.getGcpDataSource().getProjectId());
		plan.setDataSourceName(gcpCloudClient.getGcpDataSource().getName());
		plan.setPlanKey(String.valueOf(commitment.getId()));
		plan.setPlanName(commitment.getName());
		plan.setPlanType("CUD");

		// Extract region: projects/(project-id)/regions/(region)
		String regionUrl = commitment.getRegion();
		// Keeps the text after the last slash, so "projects/p/regions/us-central1" becomes
		// "us-central1". A value with no slash is kept whole, because lastIndexOf returns -1.
		String region = regionUrl.substring(regionUrl.lastIndexOf('/') + 1);
		plan.setPlanRegion(region);

		if (commitment.getStartTimestamp() != null) {
			// Parses an ISO-8601 timestamp with an offset and stores it as epoch milliseconds.
			plan.setStartDate(
					java.time.OffsetDateTime.parse(commitment.getStartTimestamp()).toInstant().toEpochMilli());
		}
		if (commitment.getEndTimestamp() != null) {
			plan.setEndDate(java.time.OffsetDateTime.parse(commitment.getEndTimestamp()).toInstant().toEpochMilli());
		}

		plan.setTotalCost(0.0);// default
		plan.setHourlyCommitment(0.0);// default

		Map<String, Object> details = convertCommitmentToMap(commitment);

		String cudType = commitment.getPlan();

		// The spend check runs first. So a spend-based commitment that also lists resources, like
		// mock plan 102, becomes SPEND_CUD, not RESOURCE_CUD. Any other plan that has resources
		// becomes RESOURCE_CUD.
		if ("SPEND_BASED_COMMITMENT".equalsIgnoreCase(cudType)) {
			plan.setPlanType("SPEND_CUD");
		} else if ("COMPUTE_RESOURCE_COMMITMENT".equalsIgnoreCase(cudType)
				|| commitment.getResourcesCount() > 0) {
			plan.setPlanType("RESOURCE_CUD");
		} else {
			plan.setPlanType("CUD");
		}

		// Extract planProperties from resources for RESOURCE CUD
		if ("RESOURCE_CUD".equals(plan.getPlanType())) {
			double vcpu = 0, memory = 0;

			// Adds up amounts by type, ignoring case. MEMORY and RAM share one total, and other
			// types are skipped. For example, VCPU 8 and MEMORY 32 give VCPU 8.0 and MEMORY_GB
			// 32.0.
			for (ResourceCommitment rc : commitment.getResourcesList()) {
				String type = rc.getType();
				double amount = rc.getAmount();

				if ("VCPU".equalsIgnoreCase(type)) {
					vcpu = vcpu + amount;

				} else if ("MEMORY".equalsIgnoreCase(type) || "RAM".equalsIgnoreCase(type)) {
					memory = memory + amount;
				}

			}

			details.put("VCPU", vcpu);
			details.put("MEMORY_GB", memory);
		}

		// Extract cost info for SPEND_CUD
		if ("SPEND_CUD".equals(plan.getPlanType())) {

			Double spendAmount = null;

			// common possible keys
			String[] candidateKeys = { "amount", "commitmentAmount", "commitment_amount", "total_amount", "units",
					"subtotal", "usageAmount" };

			// Keys are tried in order, and the first usable value wins. A number is used as is. A
			// string is parsed, and if it does not parse, the next key is tried. A nested map is
			// read through its "units" entry.
			for (String key : candidateKeys) {
				Object value = details.get(key);

				if (value != null) {
					if (value instanceof Number) {
						spendAmount = ((Number) value).doubleValue();
						break;

					} else if (value instanceof String) {
						try {
							spendAmount = Double.parseDouble((String) value);
							break;
						} catch (Exception ignored) {
						}

					} else if (value instanceof Map) {
						Map<?, ?> nested = (Map<?, ?>) value;
						Object units = nested.get("units");
						if (units instanceof Number) {
							spendAmount = ((Number) units).doubleValue();
							break;
						} else if (units instanceof String) {
							try {
								spendAmount = Double.parseDouble((String) units);
								break;
							} catch (Exception ignored) {
							}
						}
					}
				}
			}

			// If no key gave a value, the total cost falls back to 0.
			if (spendAmount == null) {
				logger.debug("SPEND_CUD detected but no spend amount found in Commitment details={}", details);
				spendAmount = 0D;
			}

			plan.setTotalCost(spendAmount);
		}
		// Both properties get the same map, including the added VCPU, MEMORY_GB entries.
		plan.setPlanProperties(details);
		plan.setOriginalProviderData(details);
		return plan;
	}

	public CommittedUsePlan getPlan(String planId) throws Exception {
		String projectId = gcpCloudClient.getGcpDataSource().getProjectId();
		// Only this region is searched, so a plan ID from another region returns null. Lookup
		// exceptions also turn into null and are logged only at debug level.
		String region = "us-central1"; // Must find the region for the specific ID (simplification)

		try (GcpCommitmentsClientProvider.RegionCommitmentsService client = commitmentsClientProvider
				.getCommitmentClient()) {
			Commitment c = client.get(projectId, region, planId);
			return c != null ? convertCommitment(c) : null;
		} catch (Exception e) {
			logger.debug("GCP Commitment not found for ID {}: {}", planId, e.getMessage());
			return null;
		}
	}

	public CommittedUsePlan createPlan(Map<String, Object> planDetails) throws Exception {
		// The request is logged before the exception, so attempted creations still show in the
		// logs.
		logger.info("MOCK: Attempting to create new GCP CUD with details: {}", planDetails);
		throw new UnsupportedOperationException(
				"Creation of GCP Committed Use Discounts is a complex, transactional operation.");
	}

	public CommittedUsePlan updatePlan(String planId, Map<String, Object> updateDetails) throws Exception {
		logger.info("MOCK: Attempting to update/modify GCP CUD plan {} with details: {}", planId, updateDetails);
		throw new UnsupportedOperationException(
				"GCP Committed Use Discounts are generally non-modifiable after purchase.");
	}

}
