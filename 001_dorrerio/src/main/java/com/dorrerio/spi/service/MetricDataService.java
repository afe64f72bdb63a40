/*
 * Declares how a cloud serves metric data. It covers a metric hierarchy, metric data requested
 * either through a request DTO or through explicit arguments with a time range and interval, cloud
 * metadata selected by MetadataType, and tag keys and values for a list of attribute contexts. The
 * ten-argument form is answered by the eight-argument form, so a cloud implements only the latter.
 */
package com.dorrerio.spi.service;

import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.spi.DataService;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;

import java.util.List;
import java.util.Map;

public interface MetricDataService extends DataService {
    HierarchicalResponseDTO getMetricHierarchy(HierarchicalRequestDTO request);

    DataResponseDTO getMetricsData(DataContextRequestDTO request);
    
    GetMetricDataResponseDTO getMetricsData(String queryId, long startTime, long endTime, int interval,
    								List<List<SubjectTags>> subjectTags, List<String> metricNames,
                                     String rebuildCacheId, String requestDistribution);

    /**
     * The form 003's resource metric job calls: the eight arguments above plus two maps that no
     * cloud reads, so every cloud answers it as the eight-argument form.
     */
    default GetMetricDataResponseDTO getMetricsData(String region, long startTime, long endTime, int interval,
            List<List<SubjectTags>> subjectTags, List<String> namespaces, String accountName, String metricName,
            Map<String, ?> queryOptions, Map<String, Object> params) {
        // Arguments pass by position, not by name: region lands in queryId, namespaces in
        // metricNames, accountName in rebuildCacheId and metricName in requestDistribution, and
        // both maps are dropped.
        return getMetricsData(region, startTime, endTime, interval, subjectTags, namespaces, accountName, metricName);
    }

    Map<String, Object> getCloudMetadata(MetadataType type);
    
    List<String> getTagKeys(List<MAttrCtx> data);
    
    /**
     * tagKey selects which key's values are listed for the given contexts.
     */
    List<String> getTagValues(List<MAttrCtx> data, String tagKey);	
}
