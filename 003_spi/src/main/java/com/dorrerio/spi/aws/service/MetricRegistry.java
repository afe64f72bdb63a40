/*
 * Holds a process-wide registry of MetricSpec entries, with every method synchronized on the
 * class. Specs are grouped by metric, namespace and params, and within a group keyed by client and
 * cloud-metric name. register and deregister must build the same keys. getAllEffectiveMetricSpecs
 * picks, for each group, the spec whose name matches a data source's type and that has the longest
 * interval.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricRegistry {
    private static final Map<String, Map<String, MetricSpec>> registry = new HashMap<>();

    public static synchronized void register(final String clientId, final MetricSpec spec) {
	final var metric = spec.getCms().getMetric();
	final var namespace = spec.getCms().getNameSpace();
	final var cmsName = spec.getCms().getName();
	final var cmsParam = spec.getCms().getParams();
	// The group key is metric_namespace_params, e.g. CPUUtilization_AWS/EC2_null when params is
	// null; registering the same client and name again replaces the earlier spec.
	registry.computeIfAbsent(metric + "_" + namespace + "_" + cmsParam, k -> new HashMap<>())
		.put(clientId + "::" + cmsName, spec);
    }

    public static synchronized void deregister(final String clientId, final String metricName, final String namespace,
	    final String cloudProviderName, final String params) {
	final var clients = registry.get(metricName + "_" + namespace + "_" + params);
	if (clients != null) {
	    clients.remove(clientId + "::" + cloudProviderName);
	    // Drops a group once it is empty, so it no longer shows up in the groups that
	    // getAllEffectiveMetricSpecs walks.
	    if (clients.isEmpty()) {
		registry.remove(metricName + "_" + namespace + "_" + params);
	    }
	}
    }

    public static synchronized Collection<MetricSpec> getAllEffectiveMetricSpecs(final CloudDataSource<DataSource> cds) {
	final var effectiveSpecs = new ArrayList<MetricSpec>();
	for (final var specs : registry.values()) {
	    // The name is matched against the data source type ignoring case, and a group with no
	    // match adds nothing to the result.
	    specs.values().stream().filter(ms -> ms.getCms().getName().equalsIgnoreCase(cds.getDataSourceType().toString()))
		    .max(Comparator.comparingInt(MetricSpec::getInterval)).ifPresent(effectiveSpecs::add);
	}
	return effectiveSpecs;
    }

}
