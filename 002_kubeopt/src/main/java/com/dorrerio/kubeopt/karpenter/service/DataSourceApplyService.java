package com.dorrerio.kubeopt.karpenter.service;

import com.dorrerio.kubeopt.karpenter.common.model.CloudDataSource;

/**
 * Service for applying templates to cloud data sources
 */
public interface DataSourceApplyService {
    
    /**
     * Apply all relevant templates to a data source
     * Applies NodeClass and NodePool templates based on scope
     */
    void applyTemplates(CloudDataSource<?> dataSource);
    
    /**
     * Apply NodePool templates to a data source based on scope
     */
    void applyNodePoolTemplates(CloudDataSource<?> dataSource);
    
    /**
     * Apply NodeClass templates to a data source based on scope  
     */
    void applyNodeClassTemplates(CloudDataSource<?> dataSource);
}
