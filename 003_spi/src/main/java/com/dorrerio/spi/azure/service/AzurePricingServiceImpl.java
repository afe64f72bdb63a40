/*
 * Turns one Azure Retail Prices item, given as a map of its JSON fields, into a PricingDocument
 * for the shared pricing flow of PricingServiceImpl, which this class extends with the Azure
 * mapping and the AZURE data source type. Each field is read with a default, so a sparse item
 * still gives a document, and every non-null field is also kept as an attribute.
 */
package com.dorrerio.spi.azure.service;

import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.service.PricingServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Azure-specific pricing service: maps the items of the Azure Retail Prices API.
 */
public class AzurePricingServiceImpl extends PricingServiceImpl {

    public AzurePricingServiceImpl(CostSavingCloudClient azurePricingClient) {
        super(azurePricingClient);
    }

    /**
     * One price item gives one document with one price tier. Consumption prices are stored as the
     * OnDemand term. Example: Virtual Machines, eastus, Standard_D2s_v3, sku DZH318Z0BQPS/00TG,
     * Consumption gives "azure-virtual-machines-eastus-standard_d2s_v3-dzh318z0bqps-00tg-ondemand".
     */
    @Override
    protected PricingDocument mapRawDataToPricingDocument(Map<String, Object> rawDataItem) {
        String provider = "azure";
        String service = Objects.toString(rawDataItem.get("serviceName"), "unknown");
        String sku = Objects.toString(rawDataItem.get("skuId"), "");
        String region = Objects.toString(rawDataItem.get("armRegionName"), "global");
        String armSkuName = Objects.toString(rawDataItem.get("armSkuName"), "");
        // A null default makes a missing serviceFamily a null productFamily rather than text.
        String productFamily = Objects.toString(rawDataItem.get("serviceFamily"), null);
        // Without productName the description is built from the service and SKU names, for example
        // "Virtual Machines Standard_D2s_v3".
        String description = Objects.toString(rawDataItem.get("productName"), service + " " + armSkuName);
        String type = Objects.toString(rawDataItem.get("type"), "Consumption");
        // Only Consumption, in any letter case, is renamed; another type such as "Reservation"
        // passes through as it is, so its id ends in "-reservation".
        String termType = "Consumption".equalsIgnoreCase(type) ? "OnDemand" : type;

        List<PricingDocument.PriceTier> priceTiers = new ArrayList<>();
        // An item whose unitPrice is missing or not numeric gets no tier, and its document then
        // carries an empty pricing list.
        if (rawDataItem.get("unitPrice") instanceof Number) {
            // A numeric tierMinimumUnits is cut to an int, so 0.0 gives 0; any other value counts
            // as 0.
            Object tierMinimum = rawDataItem.get("tierMinimumUnits");
            priceTiers.add(new PricingDocument.PriceTier(
                    Objects.toString(rawDataItem.get("unitOfMeasure"), "1 Hour"),
                    ((Number) rawDataItem.get("unitPrice")).doubleValue(),
                    Objects.toString(rawDataItem.get("currencyCode"), "USD"),
                    tierMinimum instanceof Number ? ((Number) tierMinimum).intValue() : 0, 0));
        }
        PricingDocument.Term term = new PricingDocument.Term(termType, null,
                Objects.toString(rawDataItem.get("reservationTerm"), null), null,
                Objects.toString(rawDataItem.get("effectiveStartDate"), "N/A"), null);

        // Spaces and slashes both become dashes before lowercasing, and an empty part leaves a
        // doubled dash: service "Storage", no region, no armSkuName and sku "X1" give
        // "azure-storage-global--x1-ondemand".
        String _id = String.join("-", provider, service, region, armSkuName, sku, termType)
                .replace(" ", "-").replace("/", "-").toLowerCase();

        HashMap<String, Object> attributes = new HashMap<>();
        // Null values are skipped, so the attributes hold only the fields the item actually gave.
        rawDataItem.forEach((key, value) -> {
            if (value != null) {
                attributes.put(key, value);
            }
        });

        return PricingDocument.builder()
                ._id(_id)
                .provider(provider)
                .service(service)
                .region(region)
                .sku(sku)
                .description(description)
                .productFamily(productFamily)
                .attributes(attributes)
                .term(term)
                .pricing(priceTiers)
                .source(new PricingDocument.Source("azure-retail-prices-api", null))
                .build();
    }

    @Override
    public DataSourceType getDataSourceType() {
        // Marks this pricing service as the one for AZURE data sources.
        return DataSourceType.AZURE;
    }
}
