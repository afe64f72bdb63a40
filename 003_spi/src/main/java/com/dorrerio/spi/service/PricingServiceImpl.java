package com.dorrerio.spi.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.ccm.model.PricingAttr;
import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.CacheType;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.adapter.CacheManagerService;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**

 * Abstract base implementation of {@link PricingService} that handles common
 * logic for fetching, caching, querying, and persisting cloud pricing data.
 *
 * <p>Subclasses should implement {@link #mapRawDataToPricingDocument(Map)} to
 * convert provider-specific raw pricing data into a standard {@link PricingDocument}.</p>
 *
 */
public abstract class PricingServiceImpl implements PricingService {

    private  static final Logger logger = LogManager.getLogger(PricingServiceImpl.class);
  
    protected final CostSavingCloudClient cloudPricingClient;
    
    /**
     * Constructs the base pricing service with a cloud-specific pricing client.
     * 
     * @param cloudPricingClient the cloud pricing client (e.g., AWS, GCP, Azure)
     */
    public PricingServiceImpl(CostSavingCloudClient cloudPricingClient) {
        this.cloudPricingClient = cloudPricingClient;
    }

    /**
     * Fetches pricing data, checks cache and DB, builds attribute filters,
     * invokes cloud pricing API, maps raw data, and persists results.
     * 
     */
    @Override
    public List<PricingDocument> fetchAndUpdatePricingData(
            CloudDataSource<?> cloudDataSource,
            PricingAttr pricingAttr,
            String serviceCode,
            String sku,
            String familyTypeKey,
            String familyTypeValue,
            Map<String, Object> resourceMap) throws Exception {

        // Only sku is validated; serviceCode and familyTypeKey may be null and then appear as
        // "null" in the key and filter.
        if (sku == null || sku.isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be null or empty");
        }

        String instanceType = familyTypeValue; // Use familyTypeValue directly
        DataSourceType dsType = cloudDataSource.getDataSourceType();
        String provider = dsType.toString().toLowerCase();

        // Extract Region from resourceMap if needed for query/cache key
        String region = resourceMap.containsKey("Region") ? String.valueOf(resourceMap.get("Region")) : null;
        String productFamily = resourceMap.containsKey("productFamily") ?String.valueOf(resourceMap.get("productFamily")) : null;
        
        if (cloudPricingClient == null) {
            throw new IllegalStateException("CloudPricingClient is not initialized for " + dsType);
        }
        
        // ---- CACHE KEY ----
        String key = provider + ":" + serviceCode + "::" + region + ":" + instanceType + ":" + productFamily;
        logger.info("Generated cache key: {}", key);

        // The loader returns null, so a miss loads nothing; an empty cached list is also treated
        // as a miss.
        List<PricingDocument> cached = (List<PricingDocument>) CacheManagerService.get(CacheType.PRICING, key, () -> null, Duration.ofMinutes(10));
        if (cached != null && !cached.isEmpty()) {
            logger.info("Returning cached pricing data for key {}. Items: {}", key, cached.size());
            return cached;
        }

        // ---- QUERY DB ----
        logger.info("Querying DB with provider={}, service={}",  provider, serviceCode,region);
        String collectionName = "pricing";
        // Build the filter as a JSON object so that values are escaped
        JSONObject filter = new JSONObject();
        filter.put("provider", provider);
        filter.put("service", String.valueOf(serviceCode));
        filter.put("region", String.valueOf(region));
        // The attribute path comes from familyTypeKey, e.g. "attributes.instanceType".
        filter.put("attributes." + familyTypeKey, String.valueOf(instanceType));
        filter.put("productFamily", String.valueOf(productFamily));
        String filterJson = filter.toJSONString();
        JSONArray jsonDocs = CommonUtil.findByFilter(collectionName, filterJson, "config_db");
        
        List<PricingDocument> dbDocs = CommonUtil.mapJsonArraytoClass(jsonDocs, PricingDocument.class);

        // Only a non-empty DB result is cached and returned; an empty one falls through to the
        // API.
        if (dbDocs != null && !dbDocs.isEmpty()) {
            CacheManagerService.put(CacheType.PRICING, key, dbDocs);
            logger.info("Returning DB pricing data for key {}. Items: {}", key, dbDocs.size());
            return dbDocs;
        }
        logger.info("No matching documents in DB for key {}", filterJson);
        
        
        // ---- FETCH FROM API ----
        logger.info("Fetching raw pricing data using {}: ", dsType);
        logger.info("Fetching pricing data by SKU: {}", sku);
        // The SKU lookup returns flat attributes, which feed the attribute map used by the second,
        // filtered pricing request.
        Map<String, String> flatSkuData = cloudPricingClient .fetchPricingBySku(cloudDataSource, serviceCode, sku);
        logger.info("Fetched pricing data by SKU: {}", flatSkuData);

        if (flatSkuData != null && !flatSkuData.isEmpty()) {
            Map<String, String> attributeMap = buildAttributeMapFromPricingAttr(pricingAttr, flatSkuData, familyTypeKey, instanceType, resourceMap);
            // The pricing clients read the service to query from the attribute map.
            attributeMap.put("serviceCode", serviceCode);
            logger.info("Mapped data : {}", attributeMap);
            
            List<Map<String, Object>> rawPricingData = cloudPricingClient.fetchPricingData(cloudDataSource, attributeMap );
            
            logger.info("Processing raw pricing data into PricingDocument for ", dsType);
            List<PricingDocument> pricingDocuments = rawPricingData.stream()
                    .map(this::mapRawDataToPricingDocument)
                    .peek(pricingDocument -> {
                        // Runs after mapping, so every mapped document must carry a non-null
                        // source.
                        pricingDocument.getSource().setFetchedAt(Instant.now().toString());
                    })
                    .collect(Collectors.toList());

            // ---- PERSIST TO DB ----
            if (pricingDocuments != null && !pricingDocuments.isEmpty()) {
                logger.info("Inserting/Updating {} documents into MongoDB for {} ", pricingDocuments.size(), dsType);

                try {
                    for (PricingDocument doc : pricingDocuments) {
                        String json = CommonUtil.convertTOJSON(doc);

                        // 1. Build the _id filter and the "$set" update
                        JSONObject filterObj = new JSONObject();
                        filterObj.put("_id", doc.get_id());

                        JSONObject updateObj = new JSONObject();
                        JSONParser parser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) parser.parse(json);
                        // $set overwrites only the fields present in the new document; other
                        // stored fields are kept.
                        updateObj.put("$set", jsonObject); 

                        // 2. Try update first
                        JSONObject updateResult = CommonUtil.update(collectionName, "config_db", filterObj, updateObj);

                        // 3. If not matched, insert new doc
                        if (updateResult != null && updateResult.containsKey("status") 
                                && !((Boolean) updateResult.get("status"))) {
                            CommonUtil.insert(collectionName, json);
                        }

                    }
                    logger.info("Saved {} documents to DB for key {}", pricingDocuments.size(), key);
                    
                    // Cache freshly fetched data
                    CacheManagerService.put(CacheType.PRICING, key, pricingDocuments);
                    return pricingDocuments;

                } catch (Exception e) {
                    logger.error("Failed to save documents", e);
                    // Nothing is cached on failure, but documents written before the failure stay
                    // in the DB.
                    throw e; // propagate exception
                }
            } else {
                logger.warn("No documents to save");
                return Collections.emptyList();
            }
        }else {
        logger.warn("No pricing data found for SKU: {}", sku);
        return Collections.emptyList();
        }
    }

    /**
     * Maps raw pricing data (fetched using {@link #fetchAndUpdatePricingData}) 
     * into a standardized {@link PricingDocument}.
     *
     * <p>Subclasses must override this method with provider-specific mapping logic.</p>
     *
     * @param rawDataItem raw pricing data map
     * @return transformed {@link PricingDocument}
     */
    protected abstract PricingDocument mapRawDataToPricingDocument(Map<String, Object> rawDataItem);
    
    public Map<String, String> buildAttributeMapFromPricingAttr(
            PricingAttr pricingAttr,
            Map<String, String> flatSkuData, String familyTypeKey, String instanceType, Map<String, Object> resourceMap) {
        

             Map<String, String> attributeMap = new HashMap<>();
            // A null pricingAttr gives an empty map, so the pricing request runs with no attribute
            // filters.
            if (pricingAttr == null) return attributeMap;
            List<String> keys = Arrays.stream(pricingAttr.getAttributeList().split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());

            for (String keyTemplate : keys) {
                String actualKey = null;
                String sourceHint = null;
                // If template includes source (like $SKU.or $RES.)
                if (keyTemplate.contains(":")) {
                    // Only the text after the first colon is used; the name before it is ignored.
                    // Entries without a colon add no value of their own.
                    String[] parts = keyTemplate.split(":");
                    sourceHint = parts[1].trim();     // e.g  $SKU.instanceType or $RES.instanceType
                }

                String value = null;
                
                /*
                * SCENARIO-1: instance_type:$SKU.InstanceType
                * SCENARIO-2: instance_type:$RES.InstanceType
                * SCENARIO-3: os:$RES.platform
                */
               if (sourceHint != null) {
                   if (sourceHint.startsWith("$SKU.")) {
                       // $SKU.instanceType
                       // Use sourceHint.replace("$SKU.", "") as the key
                       String skuKey = sourceHint.replace("$SKU.", "").trim();
                       // The map key is the name after the $SKU. prefix, e.g.
                       // "instance_type:$SKU.InstanceType" stores flatSkuData's InstanceType under
                       // "InstanceType".
                       actualKey = skuKey;
                       value = flatSkuData.get(skuKey); 
                   } else if (sourceHint.startsWith("$RES.")) {
                       // $RES.InstanceType
                       // Use sourceHint.replace("$RES.", "") as the key
                       String resKey = sourceHint.replace("$RES.", "").trim();
                       actualKey = resKey;
                       Object resVal = (resourceMap != null) ? resourceMap.get(resKey) : null; 
                       if (resVal != null) value = String.valueOf(resVal);
                   } 
               }
               // Missing or empty values are skipped rather than stored as empty filters.
               if (value != null && !value.isEmpty()) {
                 attributeMap.put(actualKey, value);  
              }
     // Add the instance type value under the family key
                if (instanceType != null && !instanceType.isEmpty()) {
                    attributeMap.put(familyTypeKey, instanceType); 
                }
                
     // AWS filters additionally by usage type
                if (instanceType != null && !instanceType.isEmpty() && pricingAttr.getProviderName().equalsIgnoreCase("aws")) {
                    attributeMap.put("usagetype", "BoxUsage:" + instanceType); 
                }
            }
        
        return attributeMap;
    }
}
