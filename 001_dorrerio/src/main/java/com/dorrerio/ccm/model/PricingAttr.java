package com.dorrerio.ccm.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which attributes a pricing request filters on: attributeList is a comma-separated list of
 * name:$SKU.key or name:$RES.key entries, providerName the cloud ("aws", "azure", "gcp").
 */
@Data
@NoArgsConstructor
public class PricingAttr {
    private String attributeList;
    private String providerName;
}
