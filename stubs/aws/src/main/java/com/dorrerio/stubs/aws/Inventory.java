/*
 * Part of the AWS stand-in (see AwsStandIn): the account inventory every answer is computed from,
 * read from a JSON seed file (stubs/aws/src/main/resources/aws-inventory.json ships as the default).
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed is one JSON document: accountId, credentials (access keys the stand-in accepts), regions,
 * instanceTypes, ec2.&lt;region&gt;.&lt;collection&gt;, s3 (buckets with their objects), cloudwatch.&lt;region&gt;
 * (metrics with value series, alarms), targetGroups.&lt;region&gt; and pricing (price-list documents).
 * EC2 records are written in EC2's own element names (instanceId, tagSet, ...).
 */
final class Inventory {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** EC2 collections that carry tags: seed name, id field, ARN resource type. */
    static final String[][] EC2_TAGGED = {
            {"instances", "instanceId", "instance"}, {"volumes", "volumeId", "volume"},
            {"snapshots", "snapshotId", "snapshot"}, {"vpcs", "vpcId", "vpc"}, {"subnets", "subnetId", "subnet"},
            {"natGateways", "natGatewayId", "natgateway"}, {"addresses", "allocationId", "elastic-ip"},
            {"images", "imageId", "image"}};

    private final JsonNode root;

    private Inventory(JsonNode root) {
        this.root = root;
    }

    static Inventory load(Path seed) throws IOException {
        return new Inventory(MAPPER.readTree(Files.readAllBytes(seed)));
    }

    static Inventory loadDefault() throws IOException {
        try (InputStream in = Inventory.class.getResourceAsStream("/aws-inventory.json")) {
            return new Inventory(MAPPER.readTree(in));
        }
    }

    String accountId() {
        return root.path("accountId").asText();
    }

    List<String> regions() {
        List<String> regions = new ArrayList<>();
        root.path("regions").forEach(r -> regions.add(r.asText()));
        return regions;
    }

    boolean knowsAccessKey(String accessKey) {
        return credential(accessKey) != null;
    }

    /** The credentials entry of an access key, or null. */
    JsonNode credential(String accessKey) {
        for (JsonNode c : root.path("credentials")) {
            if (c.path("accessKey").asText().equals(accessKey)) {
                return c;
            }
        }
        return null;
    }

    /** The entries under section.region.name, or under section.region when name is null. */
    List<JsonNode> list(String section, String region, String name) {
        JsonNode node = name == null ? root.path(section).path(region) : root.path(section).path(region).path(name);
        List<JsonNode> out = new ArrayList<>();
        node.forEach(out::add);
        return out;
    }

    List<JsonNode> list(String name) {
        List<JsonNode> out = new ArrayList<>();
        root.path(name).forEach(out::add);
        return out;
    }

    /** Region of an S3 bucket; buckets with none live in us-east-1. */
    static String bucketRegion(JsonNode bucket) {
        return bucket.path("region").asText("us-east-1");
    }

    /** ARN to tags of every tagged resource of one region: the EC2 collections and the buckets located there. */
    Map<String, Map<String, String>> taggedResources(String region) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (String[] kind : EC2_TAGGED) {
            for (JsonNode item : list("ec2", region, kind[0])) {
                Map<String, String> tags = tags(item.path("tagSet"));
                if (!tags.isEmpty()) {
                    out.put("arn:aws:ec2:" + region + ":" + accountId() + ":" + kind[2] + "/" + item.path(kind[1]).asText(), tags);
                }
            }
        }
        for (JsonNode bucket : list("s3")) {
            Map<String, String> tags = tags(bucket.path("tagSet"));
            if (region.equals(bucketRegion(bucket)) && !tags.isEmpty()) {
                out.put("arn:aws:s3:::" + bucket.path("name").asText(), tags);
            }
        }
        return out;
    }

    /** A seed tagSet ([{key, value}]) as a map. */
    static Map<String, String> tags(JsonNode tagSet) {
        Map<String, String> tags = new LinkedHashMap<>();
        tagSet.forEach(t -> tags.put(t.path("key").asText(), t.path("value").asText()));
        return tags;
    }
}
