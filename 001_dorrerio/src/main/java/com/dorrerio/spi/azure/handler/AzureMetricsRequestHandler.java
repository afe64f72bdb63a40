/*
 * Prepares Azure Monitor metric queries and narrows the set of resources to query. createRequest
 * turns aggregation names, a time window and a grain in seconds into MetricsQueryOptions.
 * filterResourcesBySubjectAndGTags keeps only resources whose hierarchy value at each level after
 * the first fits that level's subject tag and whose tags fit the first gTag group.
 * getAggregationNames turns integer codes into the aggregation names that createRequest accepts.
 */
package com.dorrerio.spi.azure.handler;

import com.azure.monitor.query.models.AggregationType;
import com.azure.monitor.query.models.MetricsQueryOptions;
import com.azure.monitor.query.models.QueryTimeInterval;
import com.dorrerio.azure.model.AzureResourceDTO;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureMetricsRequestHandler {

    // Map aggregation codes to Azure AggregationType names
    private static final Map<Integer, String> AGGREGATION_MAP = new HashMap<>();

    static {
        // Codes 0 to 3 are the only ones known; getAggregationNames drops any other code.
        AGGREGATION_MAP.put(0, "Average");
        AGGREGATION_MAP.put(1, "Minimum");
        AGGREGATION_MAP.put(2, "Maximum");
        AGGREGATION_MAP.put(3, "Count");
    }

    private static Logger logger = LogManager.getLogger(AzureMetricsRequestHandler.class);

    public MetricsQueryOptions createRequest(
        List<String> metricNames,
        OffsetDateTime startTime,
        OffsetDateTime endTime,
        int timeGrainInSeconds,
        List<String> aggregationTypes
    ) {
        // Each name is upper-cased before the valueOf lookup, so "Average" and "average" are
        // treated the same.
        List<AggregationType> aggregations = aggregationTypes.stream()
            .map(aggregationType -> AggregationType.valueOf(aggregationType.toUpperCase()))
            .collect(Collectors.toList());

        QueryTimeInterval timeInterval = new
            QueryTimeInterval(startTime, endTime);
        // The grain is given in whole seconds, e.g. 300 becomes a five-minute granularity.
        Duration grainDuration = Duration.ofSeconds(timeGrainInSeconds);

        MetricsQueryOptions options = new MetricsQueryOptions();
        options.setAggregations(aggregations);
        options.setTimeInterval(timeInterval);
        options.setGranularity(grainDuration);

        return options;
    }

    // Filter resources by the subject tag of each hierarchy level, then by the gTags
    public List<AzureResourceDTO> filterResourcesBySubjectAndGTags(
            List<SubjectTags> subjectTags,
            GTagsContext gTagsContext,
            List<AzureResourceDTO> allResources,
            String dimensionMap
    ) {
        // Starts with the full list and is replaced by a narrower list at each filtered level.
        List<AzureResourceDTO> filteredResources = allResources;

        // Parse hierarchy keys (Account>Subscription>Region>...>ResourceName)
        List<String> hierarchyKeys = Arrays.stream(dimensionMap.split(">")).map(String::trim).collect(Collectors.toList());

        // Ensure dimension keys and subject tags are aligned
        if (hierarchyKeys.size() != subjectTags.size()) {
            logger.warn("Dimension map and subject tags count mismatch. "
                + "hierarchyKeys.size() = {}, subjectTags.size() = {}. Returning empty list.", hierarchyKeys.size(), subjectTags.size());
            return Collections.emptyList();
        }

        // Skip level 0 (Account)
        for (int level = 1; level < subjectTags.size(); level++) {
            // Level 0, the account, is never filtered, and levels in mode 2 let every resource
            // through.
            SubjectTags subjectTag = subjectTags.get(level);
            short mode = subjectTag.getMode();

            if (mode > 128) mode -= 128;

            // Mode 2 levels are not filtered
            if (mode == 2) continue;

            Set<String> allowedValues = new HashSet<>();

            // A mode other than 1, 2 or 4 leaves allowedValues empty, so the filter below removes
            // every resource at that level.
            if (mode == 4) {
                // OR logic
                allowedValues.addAll(Arrays.stream(subjectTag.getValue().split("\\|")).map(String::trim).collect(Collectors.toSet()));
            } else if (mode == 1) {
                // Pure SIMPLE logic
                allowedValues.add(subjectTag.getValue().trim());
            }

            String keyAtLevel = hierarchyKeys.get(level);

            // Unlike the hierarchy builder's parent match, this comparison is case-sensitive, and
            // resources without a value for the key are dropped.
            filteredResources = filteredResources.stream().filter(resource -> {
                String resourceValue = AzureMetricHierarchyResHandler.extractHierarchyValueByKey(keyAtLevel, resource);
                return resourceValue != null && allowedValues.contains(resourceValue);
            }).collect(Collectors.toList());
        }

        // Extract filter GTags
        List<GTag> filterTags =
            (gTagsContext != null && gTagsContext.getgTag() != null && !gTagsContext.getgTag().isEmpty())
                ? gTagsContext.getgTag().get(0)
                : Collections.emptyList();

        // Only the first gTag group is used; when it is absent or empty, the level-filtered list
        // is returned unchanged.
        if (!filterTags.isEmpty()) {
            filteredResources = filteredResources.stream().filter(resource -> {
                List<GTag> resourceTags = resource.getgTags();
                // Once any tag filter exists, a resource with no tags can never match.
                if (resourceTags == null || resourceTags.isEmpty()) return false;

                // Tags with a null key or value are skipped, and on duplicate keys the first value
                // wins.
                Map<String, String> resourceTagMap =
                    resourceTags.stream().filter(tag -> tag.getKey() != null && tag.getValue() != null)
                        .collect(Collectors.toMap(GTag::getKey, GTag::getValue, (v1, v2) -> v1));

                for (GTag filterTag : filterTags) {
                    String tagKey = filterTag.getKey();
                    String expectedValue = filterTag.getValue();
                    short tagMode = filterTag.getMode();

                    // Normalize mode
                    if (tagMode > 128) tagMode -= 128;

                    // Tag keys are matched exactly, with case kept.
                    String actualValue = resourceTagMap.get(tagKey);

                    if (tagMode == 2) {
                        // Mode 2 = match if key exists
                        if (actualValue == null) return false;
                    } else {
                        // Every mode needs the key to exist; modes other than 1 and 4 need nothing
                        // more.
                        if (actualValue == null) return false;

                        if (tagMode == 1) {
                            // SIMPLE match
                            if (!actualValue.equals(expectedValue)) return false;
                        } else if (tagMode == 4) {
                            // OR match
                            Set<String> expectedValues = Arrays.stream(expectedValue.split("\\|")).map(String::trim).collect(Collectors.toSet());
                            // "prod|dev" accepts an actual value of "dev"; all filter tags must
                            // pass for the resource to stay.
                            if (!expectedValues.contains(actualValue)) return false;
                        }
                    }
                }

                return true; // All tags matched
            }).collect(Collectors.toList());
        }

        return filteredResources;
    }

    public static List<String> getAggregationNames(int[] codes) {
        // Codes are mapped in order and unknown ones dropped, e.g. {0, 3, 7} gives [Average,
        // Count].
        return Arrays.stream(codes).boxed().map(AGGREGATION_MAP::get).filter(Objects::nonNull).collect(Collectors.toList()); 
    }
}
