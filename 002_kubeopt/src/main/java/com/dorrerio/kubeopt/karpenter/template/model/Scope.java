package com.dorrerio.kubeopt.karpenter.template.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Scope for template application
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class Scope {
    /**
     * List of cluster names to apply template to
     */
    private List<String> clusterNames;
    
    /**
     * Flag to explicitly apply to all clusters in data source
     * If true, clusterNames is ignored
     */
    private boolean applyToAllClusters;
    
    /**
     * Leaves clusterNames null. The service reads that list only when applyToAllClusters is false.
     */
    public static Scope allClusters() {
        return Scope.builder()
                .applyToAllClusters(true)
                .build();
    }
    
    /**
     * Each name here becomes one apply attempt per template.
     */
    public static Scope specificClusters(List<String> clusterNames) {
        return Scope.builder()
                .clusterNames(clusterNames)
                .applyToAllClusters(false)
                .build();
    }
}
