/*
 * Part of the AWS stand-in (see AwsStandIn): EC2-style filters (Filter.n.Name / Filter.n.Value.m)
 * evaluated against seed records.
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A filter name is read as a path into the record: "attachment.instance-id" is attachmentSet/instanceId,
 * "instance-state-name" is instanceState/name, "tag:Owner" the value of tag Owner, "tag-key" any tag key.
 * Values may use the * and ? wildcards.
 */
final class Filters {

    private Filters() {
    }

    static boolean matches(JsonNode item, String name, List<String> values) {
        List<String> found = new ArrayList<>();
        if (name.startsWith("tag:")) {
            item.path("tagSet").forEach(t -> {
                if (t.path("key").asText().equals(name.substring(4))) {
                    found.add(t.path("value").asText());
                }
            });
        } else if ("tag-key".equals(name)) {
            item.path("tagSet").forEach(t -> found.add(t.path("key").asText()));
        } else {
            collect(item, Arrays.asList(name.split("[.-]")), found);
        }
        for (String value : values) {
            Pattern p = Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
            if (found.stream().anyMatch(f -> p.matcher(f).matches())) {
                return true;
            }
        }
        return false;
    }

    /** Follows the words of a filter name down the record, joining as many words as name one field. */
    private static void collect(JsonNode node, List<String> words, List<String> found) {
        if (node.isArray()) {
            node.forEach(n -> collect(n, words, found));
            return;
        }
        if (words.isEmpty()) {
            if (node.isValueNode()) {
                found.add(node.asText());
            }
            return;
        }
        for (int i = words.size(); i >= 1; i--) {
            StringBuilder field = new StringBuilder(words.get(0));
            for (String w : words.subList(1, i)) {
                field.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            JsonNode child = node.has(field.toString()) ? node.get(field.toString()) : node.get(field + "Set");
            if (child != null) {
                collect(child, words.subList(i, words.size()), found);
                return;
            }
        }
    }
}
