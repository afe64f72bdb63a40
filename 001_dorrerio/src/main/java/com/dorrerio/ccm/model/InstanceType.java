package com.dorrerio.ccm.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One machine type of a cloud. attributes holds the cloud's own description; every cloud writes
 * vcpuInfo.defaultVCpus and memoryInfo.sizeInMiB, from which cpu and memory are read.
 */
@Data
@NoArgsConstructor
public class InstanceType {
    private String id;
    private String service;
    private String region;
    private String instanceTypeName;
    private Map<String, Object> attributes;

    /**
     * The default vCPU count, or null when attributes do not hold it.
     */
    public Integer getCpu() {
        Object cpus = attribute("vcpuInfo", "defaultVCpus");
        return cpus instanceof Number ? ((Number) cpus).intValue() : null;
    }

    /**
     * Memory in GiB: a whole number prints without a fraction (16384 MiB gives 16, 512 MiB gives
     * 0.5); null when attributes do not hold it.
     */
    public Number getMemory() {
        Object mib = attribute("memoryInfo", "sizeInMiB");
        if (!(mib instanceof Number)) {
            return null;
        }
        double gib = ((Number) mib).doubleValue() / 1024;
        return gib == Math.rint(gib) ? (Number) (long) gib : (Number) gib;
    }

    private Object attribute(String group, String key) {
        Object values = attributes == null ? null : attributes.get(group);
        return values instanceof Map ? ((Map<?, ?>) values).get(key) : null;
    }
}
