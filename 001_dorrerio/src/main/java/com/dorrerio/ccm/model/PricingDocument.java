/*
 * One price record of a cloud product, with its identity fields, a free attribute map, a purchase
 * term, a list of price rows and where it was fetched from. Lombok builds getters, setters, value
 * equality and a builder; the no-argument constructors let a JSON mapper bind the nested classes.
 */
package com.dorrerio.ccm.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One on-demand or reserved price of a cloud product, as stored in the pricing collection under
 * _id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PricingDocument {
    private String _id;
    private String provider;
    private String service;
    private String region;
    private String sku;
    private String description;
    private String productFamily;
    private Map<String, Object> attributes;
    private Term term;
    /**
     * A list, so one product can carry several price rows, each with its own unit and currency.
     */
    private List<PriceTier> pricing;
    private Source source;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Term {
        private String termType;
        private String purchaseOption;
        private String leaseLength;
        private String offeringClass;
        private String effectiveDate;
        private String endDate;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PriceTier {
        private String unit;
        /**
         * A double, so prices with fractions of a cent keep their value, within floating-point
         * precision.
         */
        private double pricePerUnit;
        private String currency;
        private int tierStart;
        private int tierEnd;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Source {
        private String source;
        private String fetchedAt;
    }
}
