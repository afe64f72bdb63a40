/*
 * Collects one Azure subscription's savings plans and reservations and turns each into a
 * CommittedUsePlan, deduplicated by plan key. fetchPlans takes the credential and tenant from the
 * wrapped AzureCloudClient and builds a profile. It then queries the billing-benefits manager
 * twice, first through each order's plan ids and then through a full listing, and after that the
 * reservations manager order by order. Both converters fill in the shared account fields, dates
 * and costs, and flatten the SDK model into a details map through the shared ObjectMapper. Each
 * source catches and logs its own failures, so a partial list is still returned; getPlan returns
 * null and createPlan and updatePlan throw.
 */
package com.dorrerio.spi.azure.client.impl;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.resourcemanager.billingbenefits.BillingBenefitsManager;
import com.azure.resourcemanager.billingbenefits.models.SavingsPlanModel;
import com.azure.resourcemanager.billingbenefits.models.SavingsPlanOrderModel;
import com.azure.resourcemanager.reservations.ReservationsManager;
import com.azure.resourcemanager.reservations.models.ReservationResponse;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CommittedUsePlanCloudClient;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.dto.CommittedUsePlan;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureCommittedUsePlanCloudClientImpl implements CommittedUsePlanCloudClient {
    private static final Logger logger = LogManager.getLogger(AzureCommittedUsePlanCloudClientImpl.class);
    /**
     * Obtained by casting in the constructor; it supplies the credential, and its data source
     * supplies the tenant id and name written into every plan.
     */
    private final AzureCloudClient azureCloudClient;

    /**
     * Shared by both converters to flatten SDK models into maps. Fields are read whatever their
     * visibility, unknown properties and empty beans do not fail, and JavaTimeModule with
     * timestamps disabled writes dates as strings rather than numbers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * The cast throws ClassCastException at construction if the given client is not an
     * AzureCloudClient, so a wrong client fails here rather than inside fetchPlans.
     */
    public AzureCommittedUsePlanCloudClientImpl(CloudClient cloudClient) {
        this.azureCloudClient = (AzureCloudClient) cloudClient;
    }

    @Override
    public List<CommittedUsePlan> fetchPlans(String subscriptionId) throws Exception {
        // Null or empty ids are rejected before any credential or network work; this is the only
        // exception fetchPlans lets escape by design.
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            throw new IllegalArgumentException("subscriptionId must be provided");
        }

        // Keyed by the provider's plan name and shared by savings plans and reservations;
        // putIfAbsent keeps the first entry seen, so a reservation whose name matches an already
        // stored savings plan is dropped.
        Map<String, CommittedUsePlan> uniquePlans = new HashMap<>();
        ClientSecretCredential credential = azureCloudClient.getClientSecretCredential();

        logger.info("Fetching Committed Use Plans for subscription {}...", subscriptionId);

        try {
            // Building the profile sits inside the outermost try, so a failure reading the tenant
            // id is logged at the end and an empty list is returned.
            AzureProfile profile = new AzureProfile(azureCloudClient.getAzureDataSource().getTenantId(), subscriptionId, AzureEnvironment.AZURE);

            // --- Savings Plans ---
            try {
                BillingBenefitsManager benefitsManager = AzureClientProvider.getBillingBenefitsManager(credential, profile);
                PagedIterable<SavingsPlanOrderModel> orders = benefitsManager.savingsPlanOrders().list();

                // Orders with a null plan list are skipped; the listing at the end of this block
                // still picks up plans reachable without an order.
                for (SavingsPlanOrderModel order : orders) {
                    if (order.savingsPlans() != null) {
                        for (String planId : order.savingsPlans()) {
                            try {
                                // Plan ids are full resource paths, and only the last segment is
                                // passed as the plan name under the order's name, e.g.
                                // ".../savingsPlans/abc" gives "abc".
                                SavingsPlanModel sp = benefitsManager.savingsPlans()
                                        .get(order.name(), extractNameFromId(planId));
                                if (sp != null) {
                                    CommittedUsePlan plan = convertSavingsPlan(sp);
                                    uniquePlans.putIfAbsent(plan.getPlanKey(), plan);
                                }
                            } catch (Exception e) {
                                // A single plan that cannot be fetched is logged at debug level
                                // and skipped, so the remaining plans of the order are still read.
                                logger.debug("Skipping Savings Plan {} in sub {}: {}", planId, subscriptionId, e.getMessage());
                            }
                        }
                    }
                }

                // Has its own try so a failing full listing keeps the plans already gathered per
                // order; plans found both ways stay as first stored.
                try {
                    benefitsManager.savingsPlans().listAll().forEach(sp -> {
                        CommittedUsePlan plan = convertSavingsPlan(sp);
                        uniquePlans.putIfAbsent(plan.getPlanKey(), plan);
                    });
                } catch (Exception e) {
                    logger.warn("Failed to list Savings Plans for subscription {}: {}", subscriptionId, e.getMessage());
                }

            } catch (Exception e) {
                logger.warn("Failed to fetch Savings Plans for subscription {}: {}", subscriptionId, e.getMessage());
            }

            // --- Reserved Instances ---
            try {
                // Runs even when the savings-plan block failed, because that block's exceptions
                // are caught above.
                ReservationsManager reservationsManager = AzureClientProvider.getReservationsManager(credential, profile);

                reservationsManager.reservationOrders().list().forEach(order -> {
                    try {
                        // Each order's reservations are listed separately and an order that fails
                        // is only logged, so the other orders still contribute.
                        reservationsManager.reservations().list(order.name()).forEach(ri -> {
                            CommittedUsePlan plan = convertReservedInstance(ri);
                            uniquePlans.putIfAbsent(plan.getPlanKey(), plan);
                        });
                    } catch (Exception innerEx) {
                        logger.debug("Failed to list reservations for Order {}: {}", order.name(), innerEx.getMessage());
                    }
                });
            } catch (Exception e) {
                logger.warn("Failed to fetch Reserved Instances for subscription {}: {}", subscriptionId, e.getMessage());
            }

        } catch (Exception e) {
            // Reached only by failures outside the two inner blocks, such as building the profile;
            // whatever was collected so far is still returned.
            logger.error("Error processing subscription {}: {}", subscriptionId, e.getMessage());
        }

        // The order of the result follows HashMap iteration, not the order in which Azure returned
        // the plans.
        return new ArrayList<>(uniquePlans.values());
    }

    /**
     * Returns an empty string for null. An id without '/' is returned whole, because lastIndexOf
     * gives -1 and the substring starts at 0.
     */
    private String extractNameFromId(String id) {
        if (id == null) return "";
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private CommittedUsePlan convertSavingsPlan(SavingsPlanModel sp) {
        CommittedUsePlan plan = new CommittedUsePlan();
        plan.setProvider(DataSourceType.AZURE);
        plan.setAccountId(azureCloudClient.getAzureDataSource().getTenantId());
        plan.setDataSourceName(azureCloudClient.getAzureDataSource().getName()); // Set dataSourceName

        // The name, not the display name, is the key used for deduplication in fetchPlans.
        plan.setPlanKey(sp.name());
        plan.setPlanName(sp.displayName());
        plan.setPlanType("SP");
        plan.setPlanRegion("Global");

        // Zero defaults mean that a missing date or commitment leaves the condition below false
        // and the total cost at 0.0.
        long start = 0; long end = 0; double hourlyCommitment = 0.0;

        if (sp.effectiveDateTime() != null) {
            start = sp.effectiveDateTime().toInstant().toEpochMilli();
            plan.setStartDate(start);
        }
        if (sp.expiryDateTime() != null) {
            end = sp.expiryDateTime().toInstant().toEpochMilli();
            plan.setEndDate(end);
        }

        if (sp.commitment() != null) {
            hourlyCommitment = sp.commitment().amount();
            plan.setHourlyCommitment(hourlyCommitment);
        }

        // ✅ Compute (Amount per hour * hours)
        if (start > 0 && end > start && hourlyCommitment > 0.0) {
            // 3,600,000 milliseconds make an hour. A 365-day plan lasts 8760 hours, so a
            // commitment of 2.5 gives a total cost of 21900.
            double durationHours = (end - start) / 3600000.0; // milliseconds to hours
            plan.setTotalCost(hourlyCommitment * durationHours);
        } else {
            plan.setTotalCost(0.0);
        }

        // The three entries come first so that keys from the converted model, such as id and name,
        // replace them when they collide.
        Map<String, Object> details = new HashMap<>();
        details.put("id", sp.id());
        details.put("name", sp.displayName());
        details.put("commitmentAmount", hourlyCommitment);

        try {
            // Falls back to the wrapper itself when there is no inner model; a conversion failure
            // only logs, and the plan keeps the three basic entries.
            Object sourceObject = sp.innerModel() != null ? sp.innerModel() : sp;
            Map<String, Object> innerDetails = objectMapper.convertValue(sourceObject, Map.class);
            if (innerDetails != null && !innerDetails.isEmpty()) {
                details.putAll(innerDetails);
            }
        } catch (Exception e) {
            logger.warn("Failed to convert inner model to map: {}", e.getMessage());
        }

        plan.setPlanProperties(details);
        plan.setOriginalProviderData(details);

        return plan;
    }

    private CommittedUsePlan convertReservedInstance(ReservationResponse ri) {
        CommittedUsePlan plan = new CommittedUsePlan();
        plan.setProvider(DataSourceType.AZURE);
        plan.setAccountId(azureCloudClient.getAzureDataSource().getTenantId());
        plan.setDataSourceName(azureCloudClient.getAzureDataSource().getName()); // Set dataSourceName

        // Unlike savings plans, the name serves as both key and display name, and region comes
        // from the reservation's location.
        plan.setPlanKey(ri.name());
        plan.setPlanName(ri.name());
        plan.setPlanType("RI");
        plan.setPlanRegion(ri.location());

        int quantity = 1;
        long startMillis = 0;
        long endMillis = 0;

        if (ri.properties() != null) {
            // Starts at 1 so that a missing quantity, or an exception raised before it is read,
            // still counts one resource. Dates read before such an exception are kept.
            int q = 1;
            try {
                if (ri.properties().effectiveDateTime() != null) {
                    startMillis = ri.properties().effectiveDateTime().toInstant().toEpochMilli();
                    plan.setStartDate(startMillis);
                }
                if (ri.properties().expiryDateTime() != null) {
                    endMillis = ri.properties().expiryDateTime().toInstant().toEpochMilli();
                    plan.setEndDate(endMillis);
                }
                if (ri.properties().quantity() != null) {
                    q = ri.properties().quantity();
                }
            } catch (Exception e) {
                logger.debug("Error reading RI properties (id={}): {}", ri.id(), e.getMessage());
            }
            quantity = q;
        }

        plan.setResourceCount(quantity);
        // Provisional value; the end of this method sets it again from the total cost or back to
        // 0.0.
        plan.setHourlyCommitment(0.0);

        Map<String, Object> details = new HashMap<>();
        details.put("id", ri.id());
        details.put("name", ri.name());
        details.put("quantity", quantity);
        // A missing SKU is stored as an empty string so the key is always present.
        details.put("sku", ri.sku() != null ? ri.sku().name() : "");

        double totalCost = 0.0;

        try {
            Object sourceObject = ri.innerModel() != null ? ri.innerModel() : ri;
            Map<String, Object> innerDetails = objectMapper.convertValue(sourceObject, Map.class);

            // A null conversion result is replaced so the later containsKey, putAll and lookups
            // work on an empty map.
            if (innerDetails == null) {
                innerDetails = new HashMap<>();
            }

            // Adds the converted properties only when the inner model's map lacks them, so the
            // details and the fallback lookup below can find them.
            if (!innerDetails.containsKey("properties") && ri.properties() != null) {
                Map<String, Object> propsMap = objectMapper.convertValue(ri.properties(), Map.class);
                innerDetails.put("properties", propsMap);
            }

            details.putAll(innerDetails);

            logger.debug("Reservation innerDetails for id {}: {}", ri.id(), innerDetails.keySet());

            Map<String, Object> propsMap = null;
            logger.info("RI.properties() class={} value={}",
                    ri.properties() != null ? ri.properties().getClass().getName() : "null",
                    ri.properties());
            logger.info("innerDetails JSON = {}", objectMapper.writeValueAsString(innerDetails));
            // 1) first try converting ri.properties() directly
            try {
                // The direct conversion is preferred; an empty or failed result leaves propsMap
                // null so the next step can try the inner map.
                if (ri.properties() != null) {
                    Map<String, Object> tmp = objectMapper.convertValue(ri.properties(), Map.class);
                    if (tmp != null && !tmp.isEmpty()) propsMap = tmp;
                }
            } catch (Exception e) {
                // direct conversion failed — we'll try fallback below
            }

// 2) fallback: read "properties" from innerDetails (this is what Jackson produced for innerModel)
            if (propsMap == null && innerDetails.containsKey("properties")) {
                try {
                    // An unchecked cast: a "properties" value that is not a Map throws
                    // ClassCastException, which is caught so propsMap stays null.
                    Map<String, Object> tmp = (Map<String, Object>) innerDetails.get("properties");
                    if (tmp != null && !tmp.isEmpty()) propsMap = tmp;
                } catch (Exception e) {
                    // ignore
                }
            }

// 3) then extract totals from propsMap if we have it
            if (propsMap != null) {
                // The total may be a map holding "amount", a number or a numeric string; anything
                // else, or an unparseable string, leaves the cost at 0.0.
                Object billingTotal = propsMap.get("billingCurrencyTotal");
                if (billingTotal instanceof Map) {
                    billingTotal = ((Map<?,?>) billingTotal).get("amount");
                }
                if (billingTotal instanceof Number) {
                    totalCost = ((Number) billingTotal).doubleValue();
                } else if (billingTotal instanceof String) {
                    try { totalCost = Double.parseDouble(((String) billingTotal).trim()); } catch (Exception ignored) {}
                }

                // The pricing-currency total is used only when the billing total produced exactly
                // 0.0, including when it was absent.
                if (totalCost == 0.0) {
                    Object pricingTotal = propsMap.get("pricingCurrencyTotal");
                    if (pricingTotal instanceof Map) pricingTotal = ((Map<?,?>) pricingTotal).get("amount");
                    if (pricingTotal instanceof Number) totalCost = ((Number) pricingTotal).doubleValue();
                    else if (pricingTotal instanceof String) {
                        try { totalCost = Double.parseDouble(((String) pricingTotal).trim()); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the block above leaves totalCost at whatever it reached, possibly
            // 0.0, and the details map only partly filled.
            logger.warn("Failed to convert Reservation to map (id={}): {}", ri.id(), e.getMessage());
        }

// set total cost
        plan.setTotalCost(totalCost);

// compute hourlyCommitment per resource (if possible)
        if (totalCost > 0.0 && startMillis > 0 && endMillis > startMillis) {
            // Example: a total of 8760 over 8760 hours is 1.0 per hour for all resources, and with
            // quantity 4 this gives 0.25 per resource.
            double durationHours = (endMillis - startMillis) / 3600000.0;
            if (durationHours > 0.0) {
                double hourlyAllResources = totalCost / durationHours;
                // A quantity of zero or below is not divided by, and the hourly figure covers all
                // resources.
                double hourlyPerResource = (quantity > 0) ? (hourlyAllResources / quantity) : hourlyAllResources;
                plan.setHourlyCommitment(hourlyPerResource);
                logger.debug("Computed hourlyCommitment for id {} = {} (totalCost={}, hours={}, qty={})",
                        ri.id(), hourlyPerResource, totalCost, durationHours, quantity);
            }
        } else {
            // Zero cost, a missing date or an end not after the start all give 0.0; only a
            // non-zero cost with bad dates is logged.
            plan.setHourlyCommitment(0.0);
            if (totalCost > 0.0) {
                logger.debug("Could not compute hourlyCommitment for id {} due to missing dates (start={}, end={})",
                        ri.id(), startMillis, endMillis);
            }
        }


        plan.setPlanProperties(details);
        plan.setOriginalProviderData(details);

        return plan;
    }

    /**
     * Follows the same map, number and string rules as the inline extraction, but returns the
     * fallback for null, blank, other types and parse failures instead of throwing.
     */
    private double parseAmountFromTotalObject(Object totalObj, double fallback) {
        if (totalObj == null) return fallback;
        try {
            if (totalObj instanceof Map) {
                Object amt = ((Map<?,?>) totalObj).get("amount");
                if (amt instanceof Number) return ((Number) amt).doubleValue();
                if (amt instanceof String) {
                    String s = ((String) amt).trim();
                    if (!s.isEmpty()) return Double.parseDouble(s);
                }
                return fallback;
            } else if (totalObj instanceof Number) {
                return ((Number) totalObj).doubleValue();
            } else if (totalObj instanceof String) {
                String s = ((String) totalObj).trim();
                if (s.isEmpty()) return fallback;
                return Double.parseDouble(s);
            } else {
                return fallback;
            }
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns null for every id; single plans cannot be looked up through this client.
     */
    public CommittedUsePlan getPlan(String planId) throws Exception {
        return null;
    }

    /**
     * Creating and updating plans are not supported and always throw
     * UnsupportedOperationException.
     */
    public CommittedUsePlan createPlan(Map<String, Object> planDetails) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }

    public CommittedUsePlan updatePlan(String planId, Map<String, Object> updateDetails) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
}
