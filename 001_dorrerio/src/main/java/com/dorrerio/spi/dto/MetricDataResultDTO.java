package com.dorrerio.spi.dto;

import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One metric series of a flat metric query: values[i] was taken at timestamps[i].
 */
@Data
@NoArgsConstructor
public class MetricDataResultDTO {
    private String id;
    private String label;
    private String metric;
    private String dataSourceName;
    private String region;
    private List<String> namespace;
    private List<List<SubjectTags>> tags;
    private List<Instant> timestamps;
    private List<Double> values;
    private String aggregation;
}
