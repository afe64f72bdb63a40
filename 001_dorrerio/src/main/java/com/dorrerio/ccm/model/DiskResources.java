package com.dorrerio.ccm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One disk SKU a cloud offers, with the locations it is sold in and its limits (IOPS,
 * throughput in MB/s, size in GiB).
 */
@Data
@NoArgsConstructor
public class DiskResources {
    private String name;
    private String resourceType;
    private String tier;
    private String size;
    private List<String> locations;
    private int maxIops;
    private int maxThroughput;
    private int maxStorage;
}
