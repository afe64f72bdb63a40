package com.dorrerio.spi.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.ccm.model.PricingAttr;
import com.dorrerio.ccm.model.PricingDocument;
import com.dorrerio.common.constant.DataSourceType;

import java.util.List;
import java.util.Map;

/**
 * On-demand price documents of one cloud, read from the cache or the database and fetched from
 * the cloud's pricing API when missing.
 */
public interface PricingService {

    DataSourceType getDataSourceType();

    List<PricingDocument> fetchAndUpdatePricingData(CloudDataSource<?> cloudDataSource, PricingAttr pricingAttr,
            String serviceCode, String sku, String familyTypeKey, String familyTypeValue,
            Map<String, Object> resourceMap) throws Exception;
}
