/*
 * Turns one raw GCP pricing item, a nested map with product, attributes and terms keys, into a
 * PricingDocument for the shared flow in PricingServiceImpl, which calls
 * mapRawDataToPricingDocument once per item the pricing client returns. The mapping reads the
 * basic fields with fallbacks and keeps only the first OnDemand term and its first price
 * dimension. It builds a repeatable _id from provider, service, region, sku and term type. Helpers
 * copy a fixed set of product attributes, build the term from the effective date, and parse the
 * unit price and currency.
 */
package com.dorrerio.spi.gcp.service;

import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.service.PricingServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class GcpPricingServiceImpl extends PricingServiceImpl{
	
	/**
	 * The injected client is stored by the superclass as cloudPricingClient and used by
	 * fetchAndUpdatePricingData to fetch the raw items mapped here.
	 */
	@Autowired
    public GcpPricingServiceImpl(CostSavingCloudClient gcpPricingClient) {
        super(gcpPricingClient);
    }

    @Override
    protected PricingDocument mapRawDataToPricingDocument(Map<String, Object> rawDataItem) {
        
        // The product and attributes maps must be present, because later lines dereference both
        // without null checks.
        Map<String, Object> product = (Map<String, Object>) rawDataItem.get("product");
        Map<String, Object> productAttributes = (Map<String, Object>) product.get("attributes");

        // 1. Basic Fields
        String provider = "gcp";
        String service = Objects.toString(rawDataItem.get("serviceCode"), "unknown");
        String sku = Objects.toString(product.get("sku"), "");
        String region = Objects.toString(productAttributes.get("location"), "global");
        // The description is productFamily when present; otherwise it is built from the service
        // and the description attribute. For example, serviceCode "Compute" with description "N1
        // core" gives "Compute N1 core".
        String description = Objects.toString(product.get("productFamily"), service + " " + Objects.toString(productAttributes.get("description"), ""));
        
        // 2. Term and Price Extraction
        Map<String, Object> termsData = (Map<String, Object>) rawDataItem.get("terms");
        List<PricingDocument.PriceTier> priceTiers = new ArrayList<>();
        // The term stays null and priceTiers stays empty unless an OnDemand entry with non-empty
        // priceDimensions is found. termType is still "OnDemand", so the _id always ends in
        // "-ondemand".
        PricingDocument.Term term = null;
        String termType = "OnDemand";
        
        // Select the OnDemand term
        if (termsData != null && termsData.containsKey("OnDemand")) {
            Map<String, Object> onDemandTermData = (Map<String, Object>) termsData.get("OnDemand");
            
            if (!onDemandTermData.isEmpty()) {
                // Get the first SKU term details
                Map.Entry<String, Object> entry = onDemandTermData.entrySet().iterator().next();
                // Only the first entry in the map's iteration order is used, and any further SKU
                // terms are ignored.
                Map<String, Object> skuDetails = (Map<String, Object>) entry.getValue();
                
                // Extract price tiers from priceDimensions
                Map<String, Object> priceDimensions = (Map<String, Object>) skuDetails.get("priceDimensions");
                
                if (priceDimensions != null && !priceDimensions.isEmpty()) {
                    // Only the first price dimension is taken, so each document carries at most
                    // one price tier.
                    Map.Entry<String, Object> priceEntry = priceDimensions.entrySet().iterator().next();
                    Map<String, Object> priceDetails = (Map<String, Object>) priceEntry.getValue();
                    
                    // Add the extracted price tier
                    priceTiers.add(createPriceTier(priceDetails));

                    // Build the Term object
                    termType = "OnDemand";
                    term = createGcpTerm(termType, rawDataItem);
                }
            }
        }
        
        // Only the region is lowercased and has its spaces replaced. For example, "Compute", "us
        // central1" and "ABC" give "gcp-Compute-us-central1-ABC-ondemand". The base class upserts
        // by this _id, so the same inputs overwrite the same record.
        String _id = String.format("%s-%s-%s-%s-%s", 
                provider, service, region.replace(" ", "-").toLowerCase(), sku, termType.toLowerCase());


        // The source's fetchedAt is left null here; the base class stamps it after mapping.
        return PricingDocument.builder()
                ._id(_id)
                .provider(provider)
                .service(service)
                .region(region)
                .sku(sku)
                .description(description)
                .attributes(createGcpAttributes(productAttributes))
                .term(term)
                .pricing(priceTiers)
                .source(new PricingDocument.Source("gcp-pricing-api", null))
                .build();
    }
    
    // --- Helper Methods ---

    private HashMap<String, Object> createGcpAttributes(Map<String, Object> productAttributes) {
        // Only six keys are copied. Absent keys are omitted rather than stored as null.
        HashMap<String, Object> attributes = new HashMap<>();
        if (productAttributes.containsKey("instanceType")) {
            attributes.put("instanceType", productAttributes.get("instanceType"));
        }
        if (productAttributes.containsKey("operatingSystem")) {
            // Stored under "platform" rather than the raw "operatingSystem" key.
            attributes.put("platform", productAttributes.get("operatingSystem"));
        }
        if (productAttributes.containsKey("description")) {
            attributes.put("description", productAttributes.get("description"));
        }
        if (productAttributes.containsKey("usageType")) {
            attributes.put("usageType", productAttributes.get("usageType"));
        }
        if (productAttributes.containsKey("vcpu")) {
            attributes.put("vcpu", productAttributes.get("vcpu"));
        }
        if (productAttributes.containsKey("memoryGiB")) {
            attributes.put("memoryGiB", productAttributes.get("memoryGiB"));
        }
        return attributes;
    }
    
    private PricingDocument.Term createGcpTerm(String termType, Map<String, Object> rawDataItem) {
        String effectiveDate = Objects.toString(rawDataItem.get("effectiveDate"), "N/A");
		// Only the term type and effective date are carried, with "N/A" when no date is given; the
		// other fields are null.
		return new PricingDocument.Term(termType, null, null, null, effectiveDate, null);
    }

    private PricingDocument.PriceTier createPriceTier(Map<String, Object> priceDetails) {
        // The unit defaults to "Hrs" when the price details have none.
        String unit = Objects.toString(priceDetails.get("unit"), "Hrs");
        Map<String, String> pricePerUnitMap = (Map<String, String>) priceDetails.get("pricePerUnit");
        
        double pricePerUnit = 0.0;
        String currency = "USD";

        // A null or empty price map yields 0.0 USD. When both "USD" and "value" are present, "USD"
        // wins, so {"USD":"0.0316"} gives 0.0316.
        if (pricePerUnitMap != null && !pricePerUnitMap.isEmpty()) {
            // Use the specific "USD" key if available, otherwise parse the "value" field
            if (pricePerUnitMap.containsKey("USD")) {
                // A non-numeric USD or "value" price throws out of the mapping; a bad "value" is
                // logged as a warning first.
                pricePerUnit = Double.parseDouble(pricePerUnitMap.get("USD"));
            } else if (pricePerUnitMap.containsKey("value")) {
                try {
                    pricePerUnit = Double.parseDouble(pricePerUnitMap.get("value"));
                } catch (NumberFormatException e) {
                    System.err.println("Warning: Could not parse pricePerUnit 'value': " + pricePerUnitMap.get("value"));
                    throw e;
                }
            }
            // An explicit currency overrides the default even when the price came from the "USD"
            // key.
            if (pricePerUnitMap.containsKey("currency")) {
                currency = Objects.toString(pricePerUnitMap.get("currency"), "USD");
            }
        }
        return new PricingDocument.PriceTier(unit, pricePerUnit, currency, 0, 0);
    }
    
    @Override
    public DataSourceType getDataSourceType() {
        // Reports GCP so this service pairs with the GCP data source type.
        return DataSourceType.GCP;
    }

}
