/*
 * Supplies a hierarchy posting and lists regions for a service operation. Builds nested concurrent
 * maps of integer lists for a region, namespace and metric. Fills dimension and response maps for
 * a SubjectContext from MAttrCtx entries and keys.
 */
package com.dorrerio.spi;

import com.dorrerio.cds.model.HierarchyPosting;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface MetricCloudClient extends BaseCloudClient {
    HierarchyPosting getHierarchyPosting();

    List<String> getRegions(String serviceName, String operation);
    
    ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> generateDimensionMap(String region, String namespace, String metricName) throws Exception;

    String getSubkey(String namespace, String metricName);

    void generateDimMap(SubjectContext subjectContext, List<MAttrCtx> attributes, List<String> keys);

    void generateResponseMap(SubjectContext subjectContext, List<MAttrCtx> attributes, List<String> keys, String dataKey);
}
