/*
 * Looks up Google Cloud SKU prices through the Cloud Billing Catalog API and reshapes them into
 * maps. Both public methods turn the data source's GCP fields into service-account key JSON and
 * build an authenticated Cloudbilling client from it. They then page through the SKUs of
 * "services/<serviceCode>", 500 per page, following each response's next-page token.
 * fetchPricingBySku stops at the first SKU whose id matches and returns its flattened fields,
 * while fetchPricingData runs every SKU through attribute filters and collects nested
 * product/terms maps. fetchPricingData caches its client in a field, but fetchPricingBySku builds
 * a fresh client on each call.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.CloudDataSource;
import com.dorrerio.gcp.model.GcpDataSource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudbilling.Cloudbilling;
import com.google.api.services.cloudbilling.model.ListSkusResponse;
import com.google.api.services.cloudbilling.model.PricingExpression;
import com.google.api.services.cloudbilling.model.PricingInfo;
import com.google.api.services.cloudbilling.model.Sku;
import com.google.api.services.cloudbilling.model.TierRate;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Spring bean in the default singleton scope, so the cached cloudbillingClient field is shared by
 * every caller of fetchPricingData.
 */
@Component
public class GcpPricingClient {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Null until the first fetchPricingData call creates it; after that it is reused for every
     * later call, whatever data source those calls pass.
     */
    private Cloudbilling cloudbillingClient;

    /**
     * Parses the key JSON into credentials scoped to cloud-platform and wraps them so each HTTP
     * request is authorized. It then builds the client over a trusted HTTPS transport with Jackson
     * for JSON. Throws GeneralSecurityException from transport setup and IOException when the JSON
     * cannot be read as credentials.
     */
    private Cloudbilling createCloudbillingClient(String serviceAccountKeyJson) throws GeneralSecurityException, IOException {
        // GoogleCredentials.fromStream reads a stream, so the JSON string is turned into UTF-8
        // bytes; the credential kind comes from the JSON "type" field.
        ByteArrayInputStream credentialsStream = new ByteArrayInputStream(serviceAccountKeyJson.getBytes(StandardCharsets.UTF_8));

        // Build Google credentials from JSON
        GoogleCredentials credentials = GoogleCredentials.fromStream(credentialsStream)
                .createScoped(Collections.singletonList("https://www.googleapis.com/auth/cloud-platform"));

        // Wrap credentials in HttpRequestInitializer
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credentials);

        // Build Cloudbilling client using NetHttpTransport and the JSON factory
        return new Cloudbilling.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                JacksonFactory.getDefaultInstance(),
                requestInitializer)
                .setApplicationName("dorrerio-cloud-cost-management")
                .build();
    }


/**
 * Fetches the pricing data of a single SKU of a GCP service, paging through the service's SKUs.
 *
 * @param cloudDataSource The cloud data source holding the GCP configuration.
 * @param serviceCode The GCP service to search.
 * @param skuId The SKU to look for.
 * @return Flattened pricing data of the matching SKU.
 */
public Map<String, String> fetchPricingBySku(
        CloudDataSource cloudDataSource,
        String serviceCode,
        String skuId) throws Exception {
    System.out.println("Fetching GCP pricing data for serviceCode: " + serviceCode + ", SKU: " + skuId);

    // Assumes the data source wraps a GcpDataSource; any other type fails here with
    // ClassCastException.
    GcpDataSource gcpDataSource = (GcpDataSource) cloudDataSource.getDataSource();
    String serviceAccountKeyJson = buildServiceAccountKeyJson(gcpDataSource);
    // This local shadows the cached field, so this method builds a new client every time and never
    // touches the cached one.
    Cloudbilling cloudbillingClient = createCloudbillingClient(serviceAccountKeyJson);

    // A null token asks for the first page; each later request carries the token returned by the
    // previous page.
    String nextPageToken = null;
    int pageCount = 0;

    try {
        do {
            Cloudbilling.Services.Skus.List request =
                    cloudbillingClient.services()
                            .skus()
                            .list("services/" + serviceCode)
                            .setPageToken(nextPageToken)
                            .setPageSize(500);

            ListSkusResponse response = request.execute();

            // A missing or empty page ends the search early, which falls through to the "SKU not
            // found" exception.
            if (response.getSkus() == null || response.getSkus().isEmpty()) {
                System.out.println("No SKUs found on page " + pageCount);
                break;
            }

            System.out.println("Page " + pageCount + ": fetched " + response.getSkus().size() +
                    " SKUs, nextPageToken=" + response.getNextPageToken());

            for (Sku sku : response.getSkus()) {
                // Case-insensitive, so "abcd-1234" matches "ABCD-1234". It returns on the first
                // hit, so later pages are never fetched.
                if (skuId.equalsIgnoreCase(sku.getSkuId())) {
                    System.out.println("Found matching SKU: " + sku.getSkuId());
                    return flattenGcpSkuData(sku, serviceCode);
                }
            }

            nextPageToken = response.getNextPageToken();
            pageCount++;

            // Caps the search at 1000 pages (500,000 SKUs at 500 per page) and throws rather than
            // paging without end.
            if (pageCount > 1000) {
                throw new RuntimeException("Pagination exceeded 1000 pages while searching for SKU: " + skuId);
            }

        } while (nextPageToken != null && !nextPageToken.isEmpty());

    } catch (IOException e) {
        System.err.println("Error fetching GCP pricing data: " + e.getMessage());
        // Logs and rethrows the original IOException, so the caller still sees the API failure.
        throw e;
    }

    // Reached only when the pages run out, or an empty page appears, without a match.
    throw new RuntimeException("SKU not found: " + skuId);
}
/**
 * Builds a one-level string map from only the first service region, first pricing info and first
 * tier rate. A null SKU gives an empty map, and category or pricing keys are left out when that
 * part of the SKU is missing.
 */
private Map<String, String> flattenGcpSkuData(Sku sku, String serviceId) {
    Map<String, String> flatMap = new HashMap<>();
    if (sku == null)
        return flatMap;

    flatMap.put("sku", sku.getSkuId());
    flatMap.put("serviceCode", serviceId);
    flatMap.put("description", sku.getDescription());

    if (sku.getCategory() != null) {
        flatMap.put("productFamily", sku.getCategory().getResourceFamily());
        flatMap.put("usageType", sku.getCategory().getUsageType());
        flatMap.put("resourceGroup", sku.getCategory().getResourceGroup());
    }

    if (sku.getServiceRegions() != null && !sku.getServiceRegions().isEmpty()) {
        // Only the first region is kept; a SKU with no regions is recorded as "global".
        flatMap.put("location", sku.getServiceRegions().get(0));
    } else {
        flatMap.put("location", "global");
    }

    if (sku.getPricingInfo() != null && !sku.getPricingInfo().isEmpty()) {
        PricingInfo pricingInfo = sku.getPricingInfo().get(0);
        if (pricingInfo.getPricingExpression() != null) {
            PricingExpression pricingExpression = pricingInfo.getPricingExpression();
            flatMap.put("usageUnit", pricingExpression.getUsageUnit());
            flatMap.put("usageUnitDescription", pricingExpression.getUsageUnitDescription());

            if (pricingExpression.getTieredRates() != null && !pricingExpression.getTieredRates().isEmpty()) {
                TierRate tierRate = pricingExpression.getTieredRates().get(0);
                if (tierRate.getUnitPrice() != null) {
                    // The API splits the price into whole units plus nanos (billionths). For
                    // example, units 0 and nanos 40,000,000 give 0.04, and units 1 and nanos
                    // 500,000,000 give 1.5.
                    double actualPrice= (tierRate.getUnitPrice().getNanos() / 1e9) + tierRate.getUnitPrice().getUnits();
                    flatMap.put("pricePerUnit", String.valueOf(actualPrice));
                    flatMap.put("currencyCode", tierRate.getUnitPrice().getCurrencyCode());
                }
            }
        }
        // Written outside the pricing-expression check, so the summary and conversion rate are
        // recorded even when there is no expression.
        flatMap.put("pricingSummary", pricingInfo.getSummary());
        if (pricingInfo.getCurrencyConversionRate() != null) {
            flatMap.put("currencyConversionRate", pricingInfo.getCurrencyConversionRate().toString());
        }
    }
    return flatMap;
}




/**
 * attributeMap both names the service and supplies filters. Every SKU on every page is converted
 * and kept only if it passes all filters, so the result may be an empty list.
 */
public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource, Map<String, String> attributeMap) throws Exception {
    if (attributeMap == null || attributeMap.isEmpty()) {
        throw new IllegalArgumentException("Attribute map cannot be null or empty");
    }

    // serviceCode is also applied as a filter later, and it always matches itself because the
    // flattened map stores this same value.
    String serviceCode = attributeMap.get("serviceCode");
    if (serviceCode == null || serviceCode.isEmpty()) {
        throw new IllegalArgumentException("serviceCode must be present in attribute map");
    }

    GcpDataSource gcpDataSource = (GcpDataSource) cloudDataSource.getDataSource();
    String serviceAccountKeyJson = buildServiceAccountKeyJson(gcpDataSource);

    // The client is created only once; the key JSON built above is ignored on later calls.
    if (cloudbillingClient == null) {
        cloudbillingClient = createCloudbillingClient(serviceAccountKeyJson);
    }

    List<Map<String, Object>> allPricingData = new ArrayList<>();
    String nextPageToken = null;
    int pageCount = 0;

    try {
        do {
            Cloudbilling.Services.Skus.List request = cloudbillingClient.services().skus()
                    .list("services/" + serviceCode)
                    .setPageToken(nextPageToken)
                    .setPageSize(500);

            ListSkusResponse response = request.execute();

            // Only a null SKU list stops paging here; an empty list adds nothing and paging
            // continues while a token remains.
            if (response.getSkus() == null) {
                System.out.println("No SKUs found on page " + pageCount);
                break;
            }

            System.out.println("Page " + pageCount + ": fetched " + response.getSkus().size() + " SKUs, nextPageToken=" + response.getNextPageToken());

            for (Sku sku : response.getSkus()) {
                Map<String, Object> skuMap = convertGcpSkuToMap(sku, attributeMap, serviceCode);
                if (skuMap != null) {
                    allPricingData.add(skuMap);
                    System.out.println("Format of convertGcpSkuToMap passing to gcppricingserviceimpl"+ skuMap);
                    }
            }

            nextPageToken = response.getNextPageToken();
            pageCount++;

            // Unlike the single-SKU search, hitting the cap stops paging and returns what has been
            // gathered so far.
            if (pageCount > 1000) {
                System.err.println("Aborting pagination after 1000 pages to avoid infinite loop.");
                break;
            }

        } while (nextPageToken != null && !nextPageToken.isEmpty());

    } catch (IOException e) {
        System.err.println("Error fetching GCP pricing data: " + e.getMessage());
        throw e;
    }

    System.out.println("Fetched " + allPricingData.size() + " GCP pricing items.");
    return allPricingData;
}

/**
 * Returns null when any filter fails. Otherwise it returns a nested map with product (sku,
 * productFamily, attributes), serviceCode and terms.OnDemand, in a shape the caller consumes.
 */
private Map<String, Object> convertGcpSkuToMap(Sku sku, Map<String, String> attributeMap, String serviceId) {
    Map<String, String> flatSkuData = flattenGcpSkuData(sku, serviceId);

    // Filter by attributes if specified
    for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
        String attributeName = entry.getKey();
        String filterValue = entry.getValue();

        // A "Region" key, in any letter case, filters on the flattened "location" value.
        if ("Region".equalsIgnoreCase(attributeName)) {
            attributeName = "location";
        }

        String skuAttributeValue = flatSkuData.get(attributeName);
        // Matching is a case-insensitive substring test, so Region=us-east accepts location
        // "us-east1". Null or empty filter values are skipped. A non-empty filter on a key the
        // flat map lacks rejects every SKU.
        if (filterValue != null && !filterValue.isEmpty() &&
                (skuAttributeValue == null || !skuAttributeValue.toLowerCase().contains(filterValue.toLowerCase()))) {
            return null; // Doesn't match filter
        }
    }

    Map<String, Object> skuMap = new HashMap<>();

    Map<String, Object> productMap = new HashMap<>();
    productMap.put("sku", sku.getSkuId());
    // Unlike the flattened map, a missing category is written here as "unknown" rather than left
    // out.
    productMap.put("productFamily", sku.getCategory() != null ? sku.getCategory().getResourceFamily() : "unknown");

    Map<String, Object> attributesMap = new HashMap<>();
    attributesMap.put("description", sku.getDescription());
    attributesMap.put("usageType", sku.getCategory() != null ? sku.getCategory().getUsageType() : "unknown");
    attributesMap.put("resourceGroup", sku.getCategory() != null ? sku.getCategory().getResourceGroup() : "unknown");

    attributesMap.put("location", sku.getServiceRegions() != null && !sku.getServiceRegions().isEmpty()
            ? sku.getServiceRegions().get(0)
            : "global");
    productMap.put("attributes", attributesMap);
    skuMap.put("product", productMap);
    skuMap.put("serviceCode", serviceId);

    Map<String, Object> termsMap = new HashMap<>();
    Map<String, Object> onDemandTermMap = new HashMap<>();

    if (sku.getPricingInfo() != null && !sku.getPricingInfo().isEmpty()) {
        PricingInfo pricingInfo = sku.getPricingInfo().get(0);

        Map<String, Object> skuIdTermDetails = new HashMap<>();
        Map<String, Object> priceDimensionsMap = new HashMap<>();

        if (pricingInfo.getPricingExpression() != null) {
            PricingExpression pricingExpression = pricingInfo.getPricingExpression();
            Map<String, Object> priceDetails = new HashMap<>();
            priceDetails.put("unit", pricingExpression.getUsageUnit());

            if (pricingExpression.getTieredRates() != null && !pricingExpression.getTieredRates().isEmpty()) {
                TierRate tierRate = pricingExpression.getTieredRates().get(0);
                Map<String, Object> pricePerUnit = new HashMap<>();
                if (tierRate.getUnitPrice() != null) {
                    double actualPrice= (tierRate.getUnitPrice().getNanos() / 1e9) + tierRate.getUnitPrice().getUnits();
                    // Price is keyed by currency code, for example {"USD": "0.04"}; the map stays
                    // empty when the tier has no unit price.
                    pricePerUnit.put(tierRate.getUnitPrice().getCurrencyCode(), String.valueOf(actualPrice));
                }
                priceDetails.put("pricePerUnit", pricePerUnit);
            }
            // The dimension key is always the SKU id plus ".hourly", whatever the usage unit; the
            // term key below adds ".OD".
            priceDimensionsMap.put(sku.getSkuId() + ".hourly", priceDetails);
        }
        skuIdTermDetails.put("priceDimensions", priceDimensionsMap);
        onDemandTermMap.put(sku.getSkuId() + ".OD", skuIdTermDetails);

    }

    // OnDemand is always present, and it is an empty map when the SKU has no pricing info.
    termsMap.put("OnDemand", onDemandTermMap);
    skuMap.put("terms", termsMap);
        System.out.println("SKU MAP OF GCP"+skuMap);
    return skuMap;
}


/**
 * Assembles a service-account key document from the data source and serializes it with Jackson.
 * Missing fields become empty strings, except token_uri, which falls back to the standard token
 * endpoint.
 */
private String buildServiceAccountKeyJson(GcpDataSource gcpDataSource) throws IOException {

    // Create a Map representing the service account credentials
    Map<String, Object> jsonMap = new HashMap<>();
    // This "type" value makes GoogleCredentials.fromStream load the document as service-account
    // credentials.
    jsonMap.put("type", "service_account");
    jsonMap.put("project_id", Objects.toString(gcpDataSource.getProjectId(), ""));
    jsonMap.put("private_key_id", Objects.toString(gcpDataSource.getClientId(), ""));
    jsonMap.put("private_key", Objects.toString(gcpDataSource.getPrivateKey(), ""));
    jsonMap.put("client_email", Objects.toString(gcpDataSource.getClientEmail(), ""));
    jsonMap.put("client_id", Objects.toString(gcpDataSource.getClientId(), ""));
    jsonMap.put("auth_uri", "https://accounts.google.com/o/oauth2/auth");
    jsonMap.put("token_uri", Objects.toString(gcpDataSource.getTokenUri(), "https://oauth2.googleapis.com/token"));
    jsonMap.put("auth_provider_x509_cert_url", "https://www.googleapis.com/oauth2/v1/certs");
    // The certificate URL is the fixed metadata prefix with the client email appended.
    jsonMap.put("client_x509_cert_url", "https://www.googleapis.com/robot/v1/metadata/x509/" +
            Objects.toString(gcpDataSource.getClientEmail(), ""));

    ObjectMapper mapper = new ObjectMapper();
    return mapper.writeValueAsString(jsonMap);

}
}
