/*
 * Part of the AWS stand-in (see AwsStandIn): the CloudWatch operations over the seed's
 * cloudwatch.<region> metrics and alarms. The pinned SDK v2 client sends them in the Smithy RPC v2
 * CBOR protocol (POST /service/GraniteServiceVersion20100801/operation/<Op>), decoded by Cbor.
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ListMetrics, GetMetricData (metric stats computed from each seed metric's repeating value series,
 * plus SUM/AVG/MIN/MAX(METRICS('id-part')) expressions) and DescribeAlarms; other operations answer
 * with an empty result. A seed metric is {Namespace, MetricName, Dimensions, Period, Values}: a raw
 * point every Period seconds, the value at time t being Values[(t / Period) mod n].
 */
final class CloudWatchApi {

    private static final Pattern EXPRESSION =
            Pattern.compile("\\s*(SUM|AVG|MIN|MAX)?\\s*\\(?\\s*METRICS\\(\\s*'([^']*)'\\s*\\)\\s*\\)?\\s*");
    private static final int PAGE = 500;

    private final Inventory inventory;

    CloudWatchApi(Inventory inventory) {
        this.inventory = inventory;
    }

    /** The output of one operation; operations the jobs don't call answer with an empty result. */
    ObjectNode handle(String region, String operation, JsonNode input) {
        ObjectNode out = Inventory.MAPPER.createObjectNode();
        switch (operation) {
            case "ListMetrics":
                listMetrics(region, input, out);
                break;
            case "GetMetricData":
                getMetricData(region, input, out);
                break;
            case "DescribeAlarms":
                describeAlarms(region, input, out);
                break;
            // PutMetricData and every other write change nothing here and still answer with
            // success, unlike CloudWatch, which stores the data or rejects the call.
            default:
                break;
        }
        return out;
    }

    private void listMetrics(String region, JsonNode input, ObjectNode out) {
        List<JsonNode> matching = new ArrayList<>();
        for (JsonNode metric : inventory.list("cloudwatch", region, "metrics")) {
            if (matches(metric, "Namespace", input) && matches(metric, "MetricName", input) && hasDimensions(metric, input.path("Dimensions"))) {
                matching.add(metric);
            }
        }
        int from = input.path("NextToken").asInt(0);
        ArrayNode metrics = out.putArray("Metrics");
        for (JsonNode metric : matching.subList(Math.min(from, matching.size()), Math.min(from + PAGE, matching.size()))) {
            metrics.addObject().put("Namespace", metric.path("Namespace").asText())
                    .put("MetricName", metric.path("MetricName").asText()).set("Dimensions", metric.path("Dimensions"));
        }
        if (from + PAGE < matching.size()) {
            out.put("NextToken", String.valueOf(from + PAGE));
        }
    }

    private static boolean matches(JsonNode item, String field, JsonNode input) {
        return !input.hasNonNull(field) || input.get(field).asText().equals(item.path(field).asText());
    }

    /** ListMetrics dimension filters: each named dimension must be present, with the value when one is given. */
    private static boolean hasDimensions(JsonNode metric, JsonNode filters) {
        for (JsonNode filter : filters) {
            boolean found = false;
            for (JsonNode d : metric.path("Dimensions")) {
                found |= d.path("Name").asText().equals(filter.path("Name").asText())
                        && (!filter.hasNonNull("Value") || d.path("Value").asText().equals(filter.path("Value").asText()));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private void getMetricData(String region, JsonNode input, ObjectNode out) {
        long start = input.path("StartTime").asLong();
        long end = input.path("EndTime").asLong();
        boolean ascending = "TimestampAscending".equals(input.path("ScanBy").asText());
        Map<String, TreeMap<Long, Double>> series = new LinkedHashMap<>();
        for (JsonNode query : input.path("MetricDataQueries")) {
            if (query.has("MetricStat")) {
                series.put(query.path("Id").asText(), stat(region, query.path("MetricStat"), start, end));
            }
        }
        // Every datapoint of every query comes back in one answer: MaxDatapoints and NextToken are
        // ignored, unlike CloudWatch, which caps and pages GetMetricData results.
        ArrayNode results = out.putArray("MetricDataResults");
        for (JsonNode query : input.path("MetricDataQueries")) {
            String id = query.path("Id").asText();
            if (query.has("ReturnData") && !query.path("ReturnData").asBoolean()) {
                continue;
            }
            ObjectNode result = results.addObject().put("Id", id);
            result.put("Label", query.hasNonNull("Label") ? query.get("Label").asText()
                    : query.path("MetricStat").path("Metric").path("MetricName").asText(id));
            TreeMap<Long, Double> points = series.get(id);
            if (points == null) {
                points = expression(query.path("Expression").asText(), series);
            }
            // Any metric math beyond a single SUM/AVG/MIN/MAX over METRICS('...') comes back as
            // InternalError with no datapoints, whereas CloudWatch evaluates the full expression
            // language.
            if (points == null) {
                result.put("StatusCode", "InternalError");
                result.putArray("Messages").addObject().put("Code", "UnsupportedExpression")
                        .put("Value", "The stand-in evaluates only SUM/AVG/MIN/MAX(METRICS('...'))");
                points = new TreeMap<>();
            } else {
                result.put("StatusCode", "Complete");
            }
            ArrayNode timestamps = result.putArray("Timestamps");
            ArrayNode values = result.putArray("Values");
            for (Map.Entry<Long, Double> p : (ascending ? points : points.descendingMap()).entrySet()) {
                timestamps.add(p.getKey());
                values.add(p.getValue());
            }
        }
    }

    /** The datapoints of one MetricStat: the seed metric's raw points in [start, end) grouped by the request period. */
    private TreeMap<Long, Double> stat(String region, JsonNode metricStat, long start, long end) {
        JsonNode wanted = metricStat.path("Metric");
        long period = Math.max(1, metricStat.path("Period").asLong(60));
        String stat = metricStat.path("Stat").asText("Average");
        TreeMap<Long, Double> points = new TreeMap<>();
        for (JsonNode metric : inventory.list("cloudwatch", region, "metrics")) {
            if (!matches(metric, "Namespace", wanted) || !matches(metric, "MetricName", wanted)
                    || !dimensionSet(metric).equals(dimensionSet(wanted))) {
                continue;
            }
            JsonNode values = metric.path("Values");
            long raw = Math.max(1, metric.path("Period").asLong(60));
            TreeMap<Long, List<Double>> buckets = new TreeMap<>();
            for (long t = ((start + raw - 1) / raw) * raw; t < end && values.size() > 0; t += raw) {
                double v = values.get((int) ((t / raw) % values.size())).asDouble();
                buckets.computeIfAbsent((t / period) * period, k -> new ArrayList<>()).add(v);
            }
            buckets.forEach((t, vs) -> points.put(t, aggregate(stat, vs)));
        }
        return points;
    }

    private static Set<String> dimensionSet(JsonNode metric) {
        Set<String> set = new HashSet<>();
        metric.path("Dimensions").forEach(d -> set.add(d.path("Name").asText() + "=" + d.path("Value").asText()));
        return set;
    }

    static double aggregate(String stat, List<Double> values) {
        switch (stat) {
            case "Sum":
                return values.stream().mapToDouble(Double::doubleValue).sum();
            case "Minimum":
                return Collections.min(values);
            case "Maximum":
                return Collections.max(values);
            case "SampleCount":
                return values.size();
            default:
                if (stat.matches("p\\d+(\\.\\d+)?")) {
                    List<Double> sorted = new ArrayList<>(values);
                    Collections.sort(sorted);
                    double rank = Double.parseDouble(stat.substring(1)) / 100 * (sorted.size() - 1);
                    return sorted.get((int) Math.round(rank));
                }
                return values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        }
    }

    /** SUM/AVG/MIN/MAX over the series of every MetricStat query whose Id contains the METRICS string; null if not of that form. */
    private static TreeMap<Long, Double> expression(String expression, Map<String, TreeMap<Long, Double>> series) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            return null;
        }
        String function = m.group(1) == null ? "AVG" : m.group(1);
        TreeMap<Long, List<Double>> byTime = new TreeMap<>();
        series.forEach((id, points) -> {
            if (id.contains(m.group(2))) {
                points.forEach((t, v) -> byTime.computeIfAbsent(t, k -> new ArrayList<>()).add(v));
            }
        });
        Map<String, String> stats = Map.of("SUM", "Sum", "AVG", "Average", "MIN", "Minimum", "MAX", "Maximum");
        TreeMap<Long, Double> out = new TreeMap<>();
        byTime.forEach((t, vs) -> out.put(t, aggregate(stats.get(function), vs)));
        return out;
    }

    private void describeAlarms(String region, JsonNode input, ObjectNode out) {
        Set<String> names = new HashSet<>();
        input.path("AlarmNames").forEach(n -> names.add(n.asText()));
        ArrayNode alarms = out.putArray("MetricAlarms");
        // Every matching alarm comes back in one answer with no NextToken, since MaxRecords is
        // ignored, unlike CloudWatch, which pages DescribeAlarms.
        for (JsonNode alarm : inventory.list("cloudwatch", region, "alarms")) {
            String name = alarm.path("AlarmName").asText();
            if ((names.isEmpty() || names.contains(name)) && name.startsWith(input.path("AlarmNamePrefix").asText(""))
                    && matches(alarm, "StateValue", input)) {
                alarms.add(alarm);
            }
        }
        // AlarmTypes is ignored, so composite alarms are never listed, even when the request asks
        // for them.
        out.putArray("CompositeAlarms");
    }
}
