/*
 * Part of the AWS stand-in (see AwsStandIn): the operations of the RPC-style services (AWS JSON
 * 1.0/1.1 with X-Amz-Target, or Smithy RPC v2 CBOR as the pinned SDK v2 Tagging client sends):
 * Resource Groups Tagging and Pricing from the inventory, and an empty result for every other
 * operation (DynamoDB, Athena, CodeBuild, ECR, ECS, Glue, Kinesis, Step Functions ...).
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class JsonApi {

    /** The list an empty answer still carries, as the services do, for the listings the discovery jobs page through. */
    private static final Map<String, String> EMPTY_LISTS = Map.ofEntries(
            Map.entry("dynamodb:ListTables", "TableNames"), Map.entry("dynamodb:ListBackups", "BackupSummaries"),
            Map.entry("athena:ListNamedQueries", "NamedQueryIds"), Map.entry("codebuild:ListProjects", "projects"),
            Map.entry("ecr:DescribeRepositories", "repositories"), Map.entry("codepipeline:ListPipelines", "pipelines"),
            Map.entry("workspaces:DescribeWorkspaces", "Workspaces"), Map.entry("glue:GetJobs", "Jobs"),
            Map.entry("states:ListStateMachines", "stateMachines"), Map.entry("kinesis:ListStreams", "StreamNames"),
            Map.entry("ecs:ListClusters", "clusterArns"), Map.entry("ecs:ListTasks", "taskArns"));

    private final Inventory inventory;

    JsonApi(Inventory inventory) {
        this.inventory = inventory;
    }

    /** The output of one operation, whatever the wire format it came in. */
    ObjectNode handle(String service, String region, String operation, JsonNode input) {
        ObjectNode out = Inventory.MAPPER.createObjectNode();
        String call = service + ":" + operation;
        if ("tagging:GetResources".equals(call)) {
            getResources(region, input, out);
        } else if ("pricing:GetProducts".equals(call)) {
            getProducts(input, out);
        } else if (EMPTY_LISTS.containsKey(call)) {
            out.putArray(EMPTY_LISTS.get(call));
            if ("kinesis:ListStreams".equals(call)) {
                out.put("HasMoreStreams", false);
            }
        }
        return out;
    }

    /** Tagged resources of the region, narrowed by ResourceTypeFilters and TagFilters, paged by ResourcesPerPage. */
    private void getResources(String region, JsonNode input, ObjectNode out) {
        List<Map.Entry<String, Map<String, String>>> matching = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> resource : inventory.taggedResources(region).entrySet()) {
            if (ofType(resource.getKey(), input.path("ResourceTypeFilters")) && hasTags(resource.getValue(), input.path("TagFilters"))) {
                matching.add(resource);
            }
        }
        int from = input.path("PaginationToken").asText().isEmpty() ? 0 : Integer.parseInt(input.path("PaginationToken").asText());
        int to = Math.min(matching.size(), from + input.path("ResourcesPerPage").asInt(50));
        ArrayNode list = out.put("PaginationToken", to < matching.size() ? String.valueOf(to) : "").putArray("ResourceTagMappingList");
        for (Map.Entry<String, Map<String, String>> resource : matching.subList(Math.min(from, to), to)) {
            ArrayNode tags = list.addObject().put("ResourceARN", resource.getKey()).putArray("Tags");
            resource.getValue().forEach((k, v) -> tags.addObject().put("Key", k).put("Value", v));
        }
    }

    /** A type filter is "service" or "service:resourceType", e.g. "s3" or "ec2:instance". */
    private static boolean ofType(String arn, JsonNode filters) {
        if (filters.isEmpty()) {
            return true;
        }
        String[] parts = arn.split(":", 6);
        String type = parts[2] + ":" + parts[5].split("/")[0];
        for (JsonNode f : filters) {
            if (f.asText().equals(parts[2]) || f.asText().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTags(Map<String, String> tags, JsonNode filters) {
        for (JsonNode f : filters) {
            String value = tags.get(f.path("Key").asText());
            boolean ok = value != null && (f.path("Values").isEmpty() || contains(f.path("Values"), value));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode v : array) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The seed's price-list documents of ServiceCode that pass every filter, each as a JSON string. */
    private void getProducts(JsonNode input, ObjectNode out) {
        List<JsonNode> matching = new ArrayList<>();
        for (JsonNode doc : inventory.list("pricing")) {
            boolean keep = doc.path("serviceCode").asText().equals(input.path("ServiceCode").asText());
            for (JsonNode filter : input.path("Filters")) {
                keep &= priceFilter(doc, filter);
            }
            if (keep) {
                matching.add(doc);
            }
        }
        int from = input.path("NextToken").asText().isEmpty() ? 0 : Integer.parseInt(input.path("NextToken").asText());
        int to = Math.min(matching.size(), from + input.path("MaxResults").asInt(100));
        out.put("FormatVersion", "aws_v1");
        ArrayNode list = out.putArray("PriceList");
        matching.subList(Math.min(from, to), to).forEach(doc -> list.add(doc.toString()));
        if (to < matching.size()) {
            out.put("NextToken", String.valueOf(to));
        }
    }

    /** Field sku, productFamily or a product attribute (names compared ignoring case). */
    private static boolean priceFilter(JsonNode doc, JsonNode filter) {
        String field = filter.path("Field").asText();
        JsonNode product = doc.path("product");
        String actual = null;
        if ("sku".equalsIgnoreCase(field) || "productFamily".equalsIgnoreCase(field)) {
            actual = product.path("sku".equalsIgnoreCase(field) ? "sku" : "productFamily").asText(null);
        } else {
            for (Iterator<Map.Entry<String, JsonNode>> it = product.path("attributes").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> a = it.next();
                if (a.getKey().equalsIgnoreCase(field)) {
                    actual = a.getValue().asText();
                }
            }
        }
        String value = filter.path("Value").asText();
        switch (filter.path("Type").asText("TERM_MATCH")) {
            case "CONTAINS":
                return actual != null && actual.contains(value);
            case "ANY_OF":
                return actual != null && List.of(value.split(",")).contains(actual);
            case "NONE_OF":
                return actual == null || !List.of(value.split(",")).contains(actual);
            default:
                return value.equalsIgnoreCase(actual);
        }
    }
}
