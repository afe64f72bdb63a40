package com.dorrerio.spi.azure.client.impl;

import com.dorrerio.CloudDataSource;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads price items from the Azure Retail Prices API, which needs no credentials. Every filter is
 * an exact match on a price item field (armSkuName, serviceName, priceType, ...). The address can
 * be changed with -DazurePricesUrl.
 */
public class AzurePricingClient {

  /**
   * The setting that points the price lookups of both Azure classes elsewhere, read on each lookup.
   */
  public static final String PRICES_URL_PROPERTY = "azurePricesUrl";
  private static final String PRICES_API_URL = "https://prices.azure.com/api/retail/prices";

  /**
   * Caps the NextPageLink walk of one query (100 items a page).
   */
  private static final int MAX_PAGES = 100;

  /**
   * Attribute names of the pricing templates that the price items spell differently.
   */
  private static final Map<String, String> FIELD_NAMES = Map.of(
      "region", "armRegionName",
      "servicecode", "serviceName");

  private final HttpClient httpClient = HttpClient.newHttpClient();
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * The price item of one SKU id, flattened to strings; empty when none matches.
   */
  public Map<String, String> fetchPricingBySku(CloudDataSource<?> cloudDataSource, String serviceCode, String sku)
      throws Exception {
    if (sku == null || sku.isEmpty()) {
      throw new IllegalArgumentException("SKU cannot be null or empty");
    }
    Map<String, String> filter = new LinkedHashMap<>();
    if (serviceCode != null && !serviceCode.isEmpty()) {
      filter.put("serviceName", serviceCode);
    }
    filter.put("skuId", sku);

    Map<String, String> flatMap = new HashMap<>();
    List<Map<String, Object>> items = fetchItems(filter, 1);
    if (!items.isEmpty()) {
      items.get(0).forEach((key, value) -> {
        if (value != null) {
          flatMap.put(key, String.valueOf(value));
        }
      });
    }
    return flatMap;
  }

  /**
   * Every price item matching all non-empty attributes; "region" matches armRegionName and
   * "serviceCode" serviceName.
   */
  public List<Map<String, Object>> fetchPricingData(CloudDataSource<?> cloudDataSource,
      Map<String, String> attributeMap) throws Exception {
    if (attributeMap == null || attributeMap.isEmpty()) {
      throw new IllegalArgumentException("Attribute map cannot be null or empty");
    }
    Map<String, String> filter = new LinkedHashMap<>();
    attributeMap.forEach((key, value) -> {
      if (value != null && !value.isEmpty()) {
        filter.put(FIELD_NAMES.getOrDefault(key.toLowerCase(), key), value);
      }
    });
    return fetchItems(filter, MAX_PAGES);
  }

  private List<Map<String, Object>> fetchItems(Map<String, String> filter, int maxPages)
      throws IOException, InterruptedException {
    // OData string literals double their single quotes.
    String odata = filter.entrySet().stream()
        .map(e -> e.getKey() + " eq '" + e.getValue().replace("'", "''") + "'")
        .collect(Collectors.joining(" and "));
    String url = System.getProperty(PRICES_URL_PROPERTY, PRICES_API_URL) + "?$filter="
        + URLEncoder.encode(odata, StandardCharsets.UTF_8);

    List<Map<String, Object>> items = new ArrayList<>();
    for (int page = 0; url != null && page < maxPages; page++) {
      HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
          HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        throw new IOException("Azure Retail Prices API returned " + response.statusCode() + ": " + response.body());
      }
      JsonNode root = objectMapper.readTree(response.body());
      for (JsonNode item : root.path("Items")) {
        items.add(objectMapper.convertValue(item, new TypeReference<Map<String, Object>>() {}));
      }
      JsonNode next = root.path("NextPageLink");
      url = next.isTextual() && !next.asText().isEmpty() ? next.asText() : null;
    }
    return items;
  }
}
