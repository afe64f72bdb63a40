package com.dorrerio.spi.aws.client.impl;

import com.dorrerio.CloudDataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.aws.model.AwsKey;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.pricing.PricingClient;
import software.amazon.awssdk.services.pricing.model.Filter;
import software.amazon.awssdk.services.pricing.model.FilterType;
import software.amazon.awssdk.services.pricing.model.GetProductsRequest;
import software.amazon.awssdk.services.pricing.model.GetProductsResponse;

/**
 * One PricingClient is built on the first fetch call and reused afterwards. The credentials of
 * that first call therefore serve every later call, even when a later data source carries
 * different keys.
 */
public class AwsPricingClient {

  /**
   * Null until the first fetch call and never replaced after that.
   */
  private PricingClient pricingClient;

  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Creates a PricingClient using the provided AWS credentials.
   * The client is always configured for us-east-1.
   *
   * @param credentials AWS credentials (access key and secret key)
   * @return PricingClient instance configured for the given credentials
   */
  private PricingClient createPricingClient(AwsBasicCredentials credentials) {
    // This is only the endpoint region of the Pricing API. The region being priced is chosen
    // through a "location" filter in fetchPricingData.
    return PricingClient.builder()
        .region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(credentials))
        .build();
  }

  /**
   * Fetches pricing details for a specific product using the AWS Pricing API.
   * This method retrieves the first pricing item matching the given SKU and service code.
   *
   * @param cloudDataSource  CloudDataSource containing AWS credentials
   * @param serviceCode The AWS service code (e.g., "AmazonEC2", "AmazonS3")
   * @param sku The unique SKU of the product to fetch pricing for
   * @return A Map containing pricing attributes as key-value pairs, or an empty map if none found
   * @throws Exception if client creation or API call fails
   */
  public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku)
      throws Exception {

    // Checked before any credentials or client are built, so a blank SKU never creates the shared
    // client.
    if (sku == null || sku.isEmpty()) {
      throw new IllegalArgumentException("SKU cannot be null or empty");
    }

    // Throws ClassCastException if the data source is not an AwsDataSource.
    AwsDataSource awsDataSource = (AwsDataSource) cloudDataSource.getDataSource();
    AwsKey awsKey = awsDataSource.getAwsKey();

    AwsBasicCredentials credentials =
        AwsBasicCredentials.create(awsKey.getAccessKey(), awsKey.getSecretKey());

    // Credentials are built on every call but used only here, on the first call.
    if (pricingClient == null) {
      pricingClient = createPricingClient(credentials);
    }

    // Build filter using SKU
    List<Filter> filters = new ArrayList<>();
    filters.add(Filter.builder()
        .type(FilterType.TERM_MATCH)
        .field("sku")
        .value(sku)
        .build());

    // At most one price item is requested and parsed, since one SKU is expected to match a single
    // product.
    GetProductsRequest request = GetProductsRequest.builder()
        .serviceCode(serviceCode)
        .filters(filters)
        .maxResults(1)
        .build();

    GetProductsResponse response = pricingClient.getProducts(request);

    if (!response.priceList().isEmpty()) {
      String priceItemJson = response.priceList().get(0);
      // Each priceList entry is a JSON document in a string. A parse failure propagates to the
      // caller here, unlike in fetchPricingData.
      Map<String, Object> rawData = objectMapper.readValue(priceItemJson, new TypeReference<Map<String, Object>>(){});
      return flattenPricingData(rawData);
    }

    // The empty result is immutable, while a flattened result is a mutable HashMap.
    return Collections.emptyMap();
  }

  /**
   * Flattens nested attributes from AWS Pricing API into a simple key-value map.
   *
   * @param rawData Raw data fetched from the AWS Pricing API
   * @return Flattened map containing pricing attributes
   */
@SuppressWarnings("unchecked")
private Map<String, String> flattenPricingData(Map<String, Object> rawData) {
  // Three layers are written in order: top-level scalars, then product scalars, then product
  // attributes. A later put replaces an earlier one with the same key, so product attributes win.
  // Nested maps are skipped in the first two layers.
  Map<String, String> flatMap = new HashMap<>();

  if (rawData == null) return flatMap;

  for (Map.Entry<String, Object> entry : rawData.entrySet()) {
    if (entry.getValue() != null && !(entry.getValue() instanceof Map)) {
      flatMap.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
  }

  if (rawData.containsKey("product")) {
    Object productObj = rawData.get("product");
    if (productObj instanceof Map) {
      Map<String, Object> product = (Map<String, Object>) productObj;

      for (Map.Entry<String, Object> entry : product.entrySet()) {
        String key = entry.getKey();
        if (entry.getValue() != null && !(entry.getValue() instanceof Map)) {
          flatMap.put(key, String.valueOf(entry.getValue()));
        }
      }

      if (product.containsKey("attributes")) {
        Object attributesObj = product.get("attributes");
        if (attributesObj instanceof Map) {
          Map<String, Object> attributes = (Map<String, Object>) attributesObj;
          for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String key = entry.getKey();
            // Unlike the layers above, null attribute values are kept, as the text "null".
            flatMap.put(key, String.valueOf(entry.getValue()));
          }
        }
      }
    }
  }

  if (rawData.containsKey("terms")) {
    Object termsObj = rawData.get("terms");
    if (termsObj instanceof Map) {
      Map<String, Object> terms = (Map<String, Object>) termsObj;
      for (Map.Entry<String, Object> termEntry : terms.entrySet()) {
        String termType = termEntry.getKey();
        // Both keys are overwritten on every iteration, so only the last term type and the last
        // offer code in map order remain. If the last term type has no offers, offerCode keeps a
        // code from an earlier term type.
        flatMap.put("marketoption", termType);

        Object termDetails = termEntry.getValue();
        if (termDetails instanceof Map) {
          Map<String, Object> termDetailMap = (Map<String, Object>) termDetails;
          for (String offerCode : termDetailMap.keySet()) {
            flatMap.put("offerCode", offerCode);
          }
        }
      }
    }
  }

  return flatMap;
}

  /**
   * Fetches pricing data from the AWS Pricing API based on the given attribute filters.
   * A "region" attribute is converted from a region code to the Pricing API location name.
   *
   * @param cloudDataSource  CloudDataSource containing AWS credentials
   * @param attributeMap Map containing serviceCode and attribute filters (e.g., region, instanceType)
   * @return A list of pricing results, each represented as a Map of attribute keys and values
   * @throws Exception if an error occurs during client creation or pricing API call
   */
  public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource,
      Map<String, String> attributeMap) throws Exception {
    // serviceCode may still be absent, and then a null service code is sent.
    if (attributeMap == null || attributeMap.isEmpty()) {
      throw new IllegalArgumentException("Attribute map cannot be null or empty");
    }

    String serviceCode = attributeMap.get("serviceCode");

    AwsDataSource awsDataSource = (AwsDataSource) cloudDataSource.getDataSource();
    AwsKey awsKey = awsDataSource.getAwsKey();

    AwsBasicCredentials credentials =
        AwsBasicCredentials.create(awsKey.getAccessKey(), awsKey.getSecretKey());

    if (pricingClient == null) {
      pricingClient = createPricingClient(credentials);
    }

    // Build dynamic filters
    List<Filter> filters = new ArrayList<>();
    // Every non-empty entry becomes a TERM_MATCH filter, including the serviceCode entry itself.
    for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      if (value == null || value.isEmpty()) {
        continue;
      }

      // The key is matched case-insensitively and sent as "location". An unmapped code is sent
      // unchanged.
      if ("region".equalsIgnoreCase(key)) {
        String location = convertAwsRegionName(value);
        filters.add(Filter.builder()
            .type(FilterType.TERM_MATCH)
            .field("location")
            .value(location)
            .build());
      } else {
        filters.add(Filter.builder()
            .type(FilterType.TERM_MATCH)
            .field(key)
            .value(value)
            .build());
      }
    }

    // No next token is followed, so at most this one page of up to 100 items is returned.
    GetProductsRequest request = GetProductsRequest.builder()
        .serviceCode(serviceCode)
        .filters(filters)
        .maxResults(100)
        .build();

    GetProductsResponse response = pricingClient.getProducts(request);

    List<Map<String, Object>> allPricingData = new ArrayList<>();

    // An item that fails to parse is logged and skipped, so the result can hold fewer entries than
    // priceList.
    for (String priceItemJson : response.priceList()) {
      try {
        Map<String, Object> productMap = objectMapper.readValue(priceItemJson, new TypeReference<Map<String, Object>>() {});
        allPricingData.add(productMap);
      } catch (IOException e) {
        System.err.println("Error parsing AWS price item JSON: " + e.getMessage());
      }
    }

    return allPricingData;
  }

  /**
   * Mapping from standard AWS region codes to pricing location names used by AWS Price List API.
   * Example: "us-east-1" -> "US East (N. Virginia)"
   */
  public static final Map<String, String> REGION_CODE_TO_PRICING_LOCATION;

  static {
    // Keys must stay lowercase because convertAwsRegionName lowercases its input before the
    // lookup.
    Map<String, String> map = new HashMap<>();
    map.put("us-east-1", "US East (N. Virginia)");
    map.put("us-east-2", "US East (Ohio)");
    map.put("us-west-1", "US West (N. California)");
    map.put("us-west-2", "US West (Oregon)");
    map.put("af-south-1", "Africa (Cape Town)");
    map.put("ap-east-1", "Asia Pacific (Hong Kong)");
    map.put("ap-south-1", "Asia Pacific (Mumbai)");
    map.put("ap-south-2", "Asia Pacific (Hyderabad)");
    map.put("ap-southeast-1", "Asia Pacific (Singapore)");
    map.put("ap-southeast-2", "Asia Pacific (Sydney)");
    map.put("ap-southeast-3", "Asia Pacific (Jakarta)");
    map.put("ap-southeast-4", "Asia Pacific (Melbourne)");
    map.put("ap-northeast-1", "Asia Pacific (Tokyo)");
    map.put("ap-northeast-2", "Asia Pacific (Seoul)");
    map.put("ap-northeast-3", "Asia Pacific (Osaka)");
    map.put("ca-central-1", "Canada (Central)");
    map.put("ca-west-1", "Canada West (Calgary)");
    map.put("eu-central-1", "Europe (Frankfurt)");
    map.put("eu-central-2", "Europe (Zurich)");
    map.put("eu-west-1", "Europe (Ireland)");
    map.put("eu-west-2", "Europe (London)");
    map.put("eu-west-3", "Europe (Paris)");
    map.put("eu-north-1", "Europe (Stockholm)");
    map.put("eu-south-1", "Europe (Milan)");
    map.put("eu-south-2", "Europe (Spain)");
    map.put("il-central-1", "Israel (Tel Aviv)");
    map.put("me-south-1", "Middle East (Bahrain)");
    map.put("me-central-1", "Middle East (UAE)");
    map.put("sa-east-1", "South America (São Paulo)");

    REGION_CODE_TO_PRICING_LOCATION = Collections.unmodifiableMap(map);
  }

  /**
   * Converts a region code (like "us-east-1") to the AWS pricing-location string used in the Price List API.
   * @param regionCode The AWS region code
   * @return The corresponding location string or the code itself if not found (fallback)
   */
  public static String convertAwsRegionName(String regionCode) {
    // A null code throws NullPointerException. For example, "EU-WEST-1" gives "Europe (Ireland)",
    // while an unmapped "Mars-1" comes back as "Mars-1" with its original case.
    return REGION_CODE_TO_PRICING_LOCATION.getOrDefault(regionCode.toLowerCase(), regionCode);
  }

}
