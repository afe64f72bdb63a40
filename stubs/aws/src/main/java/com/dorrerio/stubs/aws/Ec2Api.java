/*
 * Part of the AWS stand-in (see AwsStandIn): the EC2 query API (EC2 XML dialect) over the seed's
 * ec2.<region> collections, instanceTypes and regions.
 */
package com.dorrerio.stubs.aws;

import com.dorrerio.stubs.aws.AwsStandIn.Request;
import com.dorrerio.stubs.aws.AwsStandIn.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Describe* actions: id and filter parameters select seed records, MaxResults/NextToken page them. */
final class Ec2Api {

    static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";

    /** Action to seed collection and the element its items are listed under. */
    private static final Map<String, String[]> COLLECTIONS = Map.ofEntries(
            Map.entry("DescribeVolumes", new String[] {"volumes", "volumeSet"}),
            Map.entry("DescribeSnapshots", new String[] {"snapshots", "snapshotSet"}),
            Map.entry("DescribeAddresses", new String[] {"addresses", "addressesSet"}),
            Map.entry("DescribeVpcs", new String[] {"vpcs", "vpcSet"}),
            Map.entry("DescribeSubnets", new String[] {"subnets", "subnetSet"}),
            Map.entry("DescribeNatGateways", new String[] {"natGateways", "natGatewaySet"}),
            Map.entry("DescribeImages", new String[] {"images", "imagesSet"}),
            Map.entry("DescribeInstanceTypes", new String[] {"instanceTypes", "instanceTypeSet"}),
            Map.entry("DescribeSpotPriceHistory", new String[] {"spotPriceHistory", "spotPriceHistorySet"}),
            Map.entry("DescribeReservedInstances", new String[] {"reservedInstances", "reservedInstancesSet"}));

    /** Parameters that page, time or flag a request rather than select records by a field. */
    private static final List<String> NOT_SELECTORS = Arrays.asList("Action", "Version", "MaxResults", "NextToken",
            "DryRun", "StartTime", "EndTime", "AllRegions", "IncludeAllInstances", "Owner", "Filter");

    private final Inventory inventory;

    Ec2Api(Inventory inventory) {
        this.inventory = inventory;
    }

    Response handle(Request request) {
        Map<String, String> params = request.isForm() ? request.form : request.query;
        // An Action not handled below is not rejected, unlike EC2, which answers an unknown action
        // with an InvalidAction error.
        String action = params.getOrDefault("Action", "");
        Xml xml = new Xml().open(action + "Response", NAMESPACE).leaf("requestId", UUID.randomUUID().toString());
        if ("DescribeRegions".equals(action)) {
            List<JsonNode> regions = new ArrayList<>();
            for (String name : inventory.regions()) {
                ObjectNode region = Inventory.MAPPER.createObjectNode().put("regionName", name)
                        .put("regionEndpoint", request.host).put("optInStatus", "opt-in-not-required");
                regions.add(region);
            }
            writeSet(xml, "regionInfo", select(regions, params, request));
        } else if ("DescribeInstances".equals(action)) {
            List<JsonNode> page = page(select(inventory.list("ec2", request.region, "instances"), params, request), params, xml);
            writeReservations(xml, page);
        } else if (COLLECTIONS.containsKey(action)) {
            String[] c = COLLECTIONS.get(action);
            List<JsonNode> items = "instanceTypes".equals(c[0]) ? inventory.list(c[0])
                    : inventory.list("ec2", request.region, c[0]);
            if ("spotPriceHistory".equals(c[0])) {
                items = stamp(items, params.get("EndTime"));
            }
            writeSet(xml, c[1], page(select(items, params, request), params, xml));
        }
        // any other action answers as an empty listing
        return Response.xml(200, xml.close(action + "Response"));
    }

    private static void writeSet(Xml xml, String setName, List<JsonNode> items) {
        xml.open(setName);
        for (JsonNode item : items) {
            xml.node("item", item, "item");
        }
        xml.close(setName);
    }

    /** Instances are listed inside reservations, grouped by the seed's reservationId. */
    private void writeReservations(Xml xml, List<JsonNode> instances) {
        Map<String, List<JsonNode>> reservations = new LinkedHashMap<>();
        for (JsonNode instance : instances) {
            String id = instance.path("reservationId").asText("r-" + instance.path("instanceId").asText().replace("i-", ""));
            reservations.computeIfAbsent(id, k -> new ArrayList<>()).add(instance);
        }
        xml.open("reservationSet");
        reservations.forEach((id, members) -> {
            xml.open("item").leaf("reservationId", id).leaf("ownerId", inventory.accountId()).open("groupSet").close("groupSet");
            writeSet(xml, "instancesSet", members);
            xml.close("item");
        });
        xml.close("reservationSet");
    }

    /** Spot prices carry no time in the seed: each is reported as the price in force at the request's end time. */
    private static List<JsonNode> stamp(List<JsonNode> prices, String endTime) {
        String at = (endTime == null ? Instant.now() : Instant.parse(endTime)).truncatedTo(ChronoUnit.HOURS).toString();
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode price : prices) {
            out.add(price.has("timestamp") ? price : ((ObjectNode) price.deepCopy()).put("timestamp", at));
        }
        return out;
    }

    /** Keeps the records that every id list (X.n), Owner.n and Filter.n of the request admits. */
    private List<JsonNode> select(List<JsonNode> items, Map<String, String> params, Request request) {
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            String[] parts = p.getKey().split("\\.");
            if (parts.length == 2 && !NOT_SELECTORS.contains(parts[0])) {
                lists.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(p.getValue());
            }
        }
        List<String> owners = valuesOf(params, "Owner");
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode item : items) {
            boolean keep = true;
            for (Map.Entry<String, List<String>> l : lists.entrySet()) {
                String field = Character.toLowerCase(l.getKey().charAt(0)) + l.getKey().substring(1);
                // An id that matches no seed record is simply left out of the listing, unlike EC2,
                // which answers an unknown instance or volume id with a NotFound error.
                keep &= l.getValue().contains(item.path(field).asText());
            }
            if (!owners.isEmpty()) {
                String owner = item.path("ownerId").asText(inventory.accountId());
                keep &= owners.contains(owner) || (owners.contains("self") && owner.equals(inventory.accountId()));
            }
            for (int f = 1; params.containsKey("Filter." + f + ".Name"); f++) {
                keep &= Filters.matches(item, params.get("Filter." + f + ".Name"), valuesOf(params, "Filter." + f + ".Value"));
            }
            if (keep) {
                out.add(item);
            }
        }
        return out;
    }

    private static List<String> valuesOf(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(prefix + "." + i); i++) {
            values.add(params.get(prefix + "." + i));
        }
        return values;
    }

    /** One page from NextToken (an offset) of MaxResults records; writes nextToken when more remain. */
    private static List<JsonNode> page(List<JsonNode> items, Map<String, String> params, Xml xml) {
        int from = params.containsKey("NextToken") ? Integer.parseInt(params.get("NextToken")) : 0;
        int size = params.containsKey("MaxResults") ? Integer.parseInt(params.get("MaxResults")) : 1000;
        int to = Math.min(items.size(), from + size);
        if (to < items.size()) {
            xml.leaf("nextToken", String.valueOf(to));
        }
        return from >= items.size() ? List.of() : items.subList(from, to);
    }
}
