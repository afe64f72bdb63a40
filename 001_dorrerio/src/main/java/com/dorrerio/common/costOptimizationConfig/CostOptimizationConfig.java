package com.dorrerio.common.costOptimizationConfig;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The coc object of a data source: the VPA entries and the Karpenter provisioner entries, each
 * kept as the raw map the UI stored.
 */
@Getter
@Setter
@ToString
public class CostOptimizationConfig {
    private List<Map<String, Object>> vpaConfig;
    private List<Map<String, Object>> kprList;
}
