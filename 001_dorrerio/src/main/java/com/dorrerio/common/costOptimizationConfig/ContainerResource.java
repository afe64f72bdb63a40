/*
 * Holds one container's CPU and memory bounds as text, with Lombok-generated getters and setters.
 */
package com.dorrerio.common.costOptimizationConfig;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ContainerResource {

    private String containerName;

    private String workload;

    /**
     * Kept unparsed; nothing here checks that minimum stays below maximum.
     */
    private String minimumCpu;

    private String maximumCpu;

    private String minimumMemory;

    private String maximumMemory;

    private String controlledValues;


}
