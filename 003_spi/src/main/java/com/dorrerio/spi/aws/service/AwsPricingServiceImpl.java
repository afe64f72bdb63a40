/*
 * Turns one raw AWS price-list item into a PricingDocument for the shared PricingServiceImpl flow;
 * the item is a nested map of product, attributes and terms. mapRawDataToPricingDocument reads
 * product fields with fallbacks, picks a single term and price dimension, and builds a composite
 * _id. It uses createPriceTier for the price, createAwsTerm for term metadata and
 * createAwsAttributes for a null-free attribute map. The CostSavingCloudClient is only handed to
 * the superclass.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.service.PricingServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * AWS-specific pricing service implementation.
 */
@Service
public class AwsPricingServiceImpl extends PricingServiceImpl {

    public AwsPricingServiceImpl(final CostSavingCloudClient costSavingCloudClient) {
        super(costSavingCloudClient);
    }

    @Override
    protected PricingDocument mapRawDataToPricingDocument(final Map<String, Object> rawDataItem) {
        // Assumes product and its attributes map are present: a missing product throws
        // NullPointerException on the next line, and missing attributes throw when regionCode is
        // read.
        final var product = (Map<String, Object>) rawDataItem.get("product");
        final var productAttributes = (Map<String, Object>) product.get("attributes");
        
        // Basic fields for building the document
        var provider = "aws";
        var service = Objects.toString(rawDataItem.get("serviceCode"), "unknown");
        var sku = Objects.toString(product.get("sku"), "");
        // No fallback is given, so a missing productFamily becomes the text "null" and ends up in
        // the last segment of the _id.
        var productFamily = Objects.toString(product.get("productFamily"));
        var region = Objects.toString(productAttributes.get("regionCode"), "global");
        var instanceType = Objects.toString(productAttributes.get("instanceType"), "");
        var platform = Objects.toString(productAttributes.get("operatingSystem"), "");
        // Uses productFamily when present; only when it is absent does the description fall back
        // to service and instance type, e.g. "AmazonEC2 t3.micro".
        var description = Objects.toString(product.get("productFamily"), service + " " + instanceType);

        // Term and Price Tiers - focus on On-Demand and SavingsPlans
        final var terms = (Map<String, Object>) rawDataItem.get("terms");
        final var priceTiers = new ArrayList<PricingDocument.PriceTier>();
        PricingDocument.Term term = null;
        // Stays OnDemand when no term yields a price, so the _id still ends in ondemand while term
        // is null and priceTiers is empty.
        var termType = "OnDemand";
        
        if (terms != null) {
            // Check for OnDemand pricing first
            if (terms.containsKey("OnDemand")) {
                final var onDemandTerm = (Map<String, Object>) terms.get("OnDemand");
                if (!onDemandTerm.isEmpty()) {
                    // Only the first SKU offer and its first price dimension are used; later
                    // entries are ignored, and which entry comes first depends on the map's
                    // iteration order.
                    final var item = onDemandTerm.entrySet().iterator().next();
                    final var onDemandSkuDetails = (Map<String, Object>) item.getValue();
                    var priceDimensions = (Map<String, Object>) onDemandSkuDetails.get("priceDimensions");

                    if (priceDimensions != null && !priceDimensions.isEmpty()) {
                        var priceEntry = priceDimensions.entrySet().iterator().next();
                        final var priceDetails = (Map<String, Object>) priceEntry.getValue();
                        priceTiers.add(createPriceTier(priceDetails));
                        termType = "OnDemand";
                        term = createAwsTerm(termType, onDemandSkuDetails);
                    }
                }
            }
            // Check for SavingsPlans pricing
            else if (terms.containsKey("SavingsPlans")) {
                final var savingsPlansTerm = (Map<String, Object>) terms.get("SavingsPlans");
                if (!savingsPlansTerm.isEmpty()) {
                    final var item = savingsPlansTerm.entrySet().iterator().next();
                    final var savingsPlansSkuDetails = (Map<String, Object>) item.getValue();
                    var priceDimensions = (Map<String, Object>) savingsPlansSkuDetails.get("priceDimensions");

                    if (priceDimensions != null && !priceDimensions.isEmpty()) {
                        var priceEntry = priceDimensions.entrySet().iterator().next();
                        final var priceDetails = (Map<String, Object>) priceEntry.getValue();
                        priceTiers.add(createPriceTier(priceDetails));
                        termType = "SavingsPlans";
                        term = createAwsTerm(termType, savingsPlansSkuDetails);
                    }
                }
            }
        }
        
        // Region and product family are lowercased with spaces turned into hyphens, while service
        // keeps its case; e.g. AmazonEC2, us-east-1, t3.micro, Linux, OnDemand, "Compute Instance"
        // gives aws-AmazonEC2-us-east-1-t3-micro-linux-ondemand-compute-instance.
        final var _id = String.format("%s-%s-%s-%s-%s-%s-%s", 
            provider,
            service,
            region.replace(" ", "-").toLowerCase(),
            instanceType.replace(".", "-"),
            platform.toLowerCase(),
            termType.toLowerCase(),
            productFamily.replace(" ", "-").toLowerCase()
        );

        // The attributes field gets a new map built from the raw attributes, and the source names
        // the AWS pricing API with a null second field.
        return PricingDocument.builder()
                ._id(_id)
                .provider(provider)
                .service(service)
                .region(region)
                .sku(sku)
                .description(description)
                .productFamily(productFamily)
                .attributes(createAwsAttributes(productAttributes))
                .term(term)
                .pricing(priceTiers)
                .source(new PricingDocument.Source("aws-pricing-api", null))
                .build();
    }

    /**
     * Copies the non-null product attributes into a new map.
     */
    private HashMap<String, Object> createAwsAttributes(final Map<String, Object> productAttributes) {
        // Returns an empty map, never null, when the input is null or empty; entries with null
        // values are dropped and all other values are shared by reference.
        final var attributes = new HashMap<String, Object>();
        if (productAttributes != null && !productAttributes.isEmpty()) {
            for (var entry : productAttributes.entrySet()) {
                if (entry.getValue() != null) {
                    attributes.put(entry.getKey(), entry.getValue());
                }
            }
            return attributes;
        }
        return attributes;
    }

    /**
     * Helper method to create a Term.
     */
    private PricingDocument.Term createAwsTerm(final String termType, final Map<String, Object> termDetails) {
        // Reads term metadata from the chosen SKU offer map; every missing field except
        // effectiveDate stays null.
        final var purchaseOption = Objects.toString(termDetails.get("purchaseOption"), null);
        final var leaseLength = Objects.toString(termDetails.get("leaseLength"), null);
        final var offeringClass = Objects.toString(termDetails.get("offeringClass"), null);
        var effectiveDate = Objects.toString(termDetails.get("effectiveDate"), "N/A"); // Providing a default value
        final var endDate = Objects.toString(termDetails.get("endDate"), null);
        return new PricingDocument.Term(termType, purchaseOption, leaseLength, offeringClass, effectiveDate, endDate);
    }

    /**
     * Helper method to create a PriceTier.
     */
    private PricingDocument.PriceTier createPriceTier(final Map<String, Object> priceDetails) {
        // A missing unit defaults to hours.
        final var unit = Objects.toString(priceDetails.get("unit"), "Hrs");
        final var pricePerUnitMap = (Map<String, String>) priceDetails.get("pricePerUnit");
        var pricePerUnit = 0.0;
        final var currency = "USD";
        // Only a USD price is read; any other currency leaves 0.0.
        if (pricePerUnitMap != null && pricePerUnitMap.containsKey(currency)) {
            // The price arrives as a string, so {"USD":"0.0416"} gives 0.0416, and a non-numeric
            // value throws NumberFormatException.
            pricePerUnit = Double.parseDouble(pricePerUnitMap.get(currency));
        }
        // Range bounds must be numbers and are truncated by intValue; an absent key gives 0, so a
        // dimension without ranges yields 0 to 0.
        final var tierStart = priceDetails.containsKey("startingRange") ? ((Number) priceDetails.get("startingRange")).intValue() : 0;
        final var tierEnd = priceDetails.containsKey("endingRange") ? ((Number) priceDetails.get("endingRange")).intValue() : 0;
        return new PricingDocument.PriceTier(unit, pricePerUnit, currency, tierStart, tierEnd);
    }

    public DataSourceType getDataSourceType() {
        return DataSourceType.AWS;
    }
}
