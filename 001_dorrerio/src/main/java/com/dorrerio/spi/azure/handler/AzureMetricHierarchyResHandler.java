/*
 * Builds a tree of HierarchicalNodeDTO from a subject's tags, pairing the tag at each index with
 * the key at the same index of a ">"-separated dimension map. A level's values come from the tag
 * itself or from the distinct values of the Azure resources that match every value chosen above
 * it. A resource's value for a key is its data-source name, subscription or region, or else the
 * resource id path segment after that key. The same key rules also build a ">"-joined subject name
 * for a single resource.
 */
package com.dorrerio.spi.azure.handler;

import com.dorrerio.azure.model.AzureResourceDTO;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AzureMetricHierarchyResHandler {

    /**
     * Case-insensitive key search that returns the value of the first matching attribute, or null
     * when the key or list is null or nothing matches.
     */
    public static String getAttrValueByKey(String key, List<MAttrCtx> mAttrCtx) {

        if (key == null || mAttrCtx == null) return null;

        for (MAttrCtx attr : mAttrCtx) {
            if (key.equalsIgnoreCase(attr.getKey())) {
                return attr.getValue();
            }
        }
        return null;
    }

    public static List<HierarchicalNodeDTO> buildHierarchy(
            SubjectContext subjectContext,
            List<AzureResourceDTO> azureResources,
            String accountName,
            String dimensionMap
    ) {
        // An empty result is returned when there is no subject, no tags or no dimension map, so
        // callers can always iterate the result.
        if (subjectContext == null || subjectContext.getTags().isEmpty() || dimensionMap == null) {
            return Collections.emptyList();
        }

        List<SubjectTags> subjectTags = subjectContext.getTags();
        // Splits and trims the map, e.g. "Account > Subscription > Region" becomes [Account,
        // Subscription, Region].
        List<String> dimensionKeys = Arrays.stream(dimensionMap.split(">"))
            .map(String::trim)
            .collect(Collectors.toList());

        // Starts at level 0 with an empty context, so the first level of mode 2 takes values from
        // every resource.
        return buildHierarchyRecursive(subjectTags, dimensionKeys, 0, azureResources, new LinkedHashMap<>());
    }

    private static List<HierarchicalNodeDTO> buildHierarchyRecursive(
            List<SubjectTags> subjectTags,
            List<String> dimensionKeys,
            int levelIndex,
            List<AzureResourceDTO> azureResources,
            Map<String, String> parentContext
    ) {
        // Recursion stops at the shorter of the two lists, so extra tags or keys are ignored and
        // the deepest nodes get an empty subject list.
        if (levelIndex >= subjectTags.size() || levelIndex >= dimensionKeys.size()) {
            return Collections.emptyList();
        }

        SubjectTags currentTag = subjectTags.get(levelIndex);
        String subKey = currentTag.getKey(); // e.g., environment, service
        String dimKey = dimensionKeys.get(levelIndex); // e.g., lifecyclestage, servicetype

        String patternOrValue = currentTag.getValue();
        short mode = currentTag.getMode();
        // Values above 128 are reduced by 128, so 129 is handled as 1 and 132 as 4.
        if (mode > 128)
            mode -= 128;

        List<HierarchicalNodeDTO> nodes = new ArrayList<>();
        Set<String> valuesAtLevel;

        // Any mode other than 1, 2 or 4 yields no values, so this level produces no nodes and the
        // branch ends here.
        switch (mode) {
        case 1: // Exact match
            valuesAtLevel = Collections.singleton(patternOrValue); // value comes from subject
            break;

        case 2:
            // Take the distinct values of the dimension key from the resources
            // that match the parent levels
            valuesAtLevel = extractDistinctValuesAtLevel(dimKey, azureResources, parentContext);
            break;

        case 4: // OR
            // "prod | dev|prod" gives the set {prod, dev}; the set does not fix an order, so
            // sibling node order can vary.
            valuesAtLevel = Arrays.stream(patternOrValue.split("\\|")).map(String::trim).collect(Collectors.toSet());
            break;

        default:
            valuesAtLevel = Collections.emptySet();
            break;
        }

        for (String value : valuesAtLevel) {
            HierarchicalNodeDTO node = new HierarchicalNodeDTO();
            node.setMetadata(subKey);
            node.setVector(value);
            node.setVectorList(Collections.emptyList());

            // Each value gets its own copy of the context, so sibling branches never see each
            // other's choices, e.g. {Account=acc1} becomes {Account=acc1, Subscription=sub1} only
            // for the sub1 child.
            Map<String, String> updatedContext = new LinkedHashMap<>(parentContext);
            updatedContext.put(dimKey, value);

            // Children are built depth-first before the node is added, filtered by all values
            // chosen on the path so far.
            node.setSubjects(buildHierarchyRecursive(subjectTags, dimensionKeys, levelIndex + 1, azureResources, updatedContext));
            nodes.add(node);
        }

        return nodes;
    }

    private static Set<String> extractDistinctValuesAtLevel(
            String key,
            List<AzureResourceDTO> azureResources,
            Map<String, String> parentContext
    ) {
        // Resources that do not match the path so far, or that lack the key, add nothing; the
        // LinkedHashSet keeps the first-seen order and drops duplicates.
        return azureResources.stream()
            .filter(resource -> matchesParentHierarchy(resource, parentContext))
            .map(resource -> extractHierarchyValueByKey(key, resource))
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean matchesParentHierarchy(AzureResourceDTO resource, Map<String, String> parentContext) {
        // An empty context matches every resource; otherwise each key must be present and equal to
        // the chosen value, ignoring case.
        for (Map.Entry<String, String> entry : parentContext.entrySet()) {
            String key = entry.getKey();
            String expectedValue = entry.getValue();
            String actualValue = extractHierarchyValueByKey(key, resource);
            if (actualValue == null || !actualValue.equalsIgnoreCase(expectedValue)) {
                return false;
            }
        }
        return true;
    }

    public static String extractHierarchyValueByKey(String key, AzureResourceDTO resource) {
        // The key is lowercased first, so "Region" and "REGION" both read the region field.
        switch (key.toLowerCase()) {
        case "account":
            return resource.getDataSourceName();

        case "subscription":
            return resource.getSubscriptionName();

        case "region":
            return resource.getRegion();

        default:
            // Any other key is looked up in the resource id path
            return parseFromResourceId(resource.getResourceId(), key);
        }
    }

    private static String parseFromResourceId(String resourceId, String key) {
        if (resourceId == null || key == null)
            return null;

        // Return the path segment that follows the one matching the key
        String[] segments = resourceId.split("/");
        // For "/subscriptions/s1/resourceGroups/rg1" and key "resourcegroups", the match is
        // case-insensitive and returns "rg1"; a key that is only the last segment returns null
        // because nothing follows it.
        for (int i = 0; i < segments.length - 1; i++) {
            if (segments[i].equalsIgnoreCase(key)) {
                return segments[i + 1];
            }
        }

        return null;
    }


    /**
     * With dimension "Account>Region>resourceGroups", account "acc", region "eastus" and an id
     * containing "/resourceGroups/rg1/", the result is "acc>eastus>rg1".
     */
    public static String buildSubjectSNameFromDimension(
            String dimension,
            String accountName,
            String subscription,
            String region,
            String resourceId
    ) {
        // Keys are trimmed and a missing value is an empty segment, as in the subject name that
        // AzureMetricsResponseHandler.buildSubjectContext gives the metric data it is matched with.
        String[] keys = Arrays.stream(dimension.split(">")).map(String::trim).toArray(String[]::new);
        List<String> values = new ArrayList<>();

        for (String key : keys) {
            switch (key.toLowerCase()) {
            case "account":
                values.add(accountName);
                break;
            case "subscription":
                values.add(subscription);
                break;
            case "region":
                values.add(region);
                break;
            default:
                // The same lookup as extractHierarchyValueByKey, except that account, subscription
                // and region come from the arguments and not from a resource.
                String parsedValue = parseFromResourceId(resourceId, key);
                values.add(parsedValue);
                break;
            }
        }
        values.replaceAll(value -> value != null ? value : "");

        // Join with required delimiter
        return String.join(">", values);
    }

}
