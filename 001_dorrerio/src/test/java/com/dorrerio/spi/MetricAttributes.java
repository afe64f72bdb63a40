package com.dorrerio.spi;

import com.dorrerio.tsdb.dto.common.MAttrCtx;

/**
 * The metric attributes (CPMName, DimensionMap, ResourceType, services...) a request carries.
 */
public final class MetricAttributes {

    private MetricAttributes() {
    }

    public static MAttrCtx attr(String key, String value) {
        MAttrCtx attr = new MAttrCtx();
        attr.setKey(key);
        attr.setValue(value);
        return attr;
    }
}
