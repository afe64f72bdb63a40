/*
 * Runs a list of DiscoveryCall tasks in parallel on the common fork-join pool and concatenates
 * their resource lists, keeping the order of the input calls.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.ccm.model.CloudResource;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DiscoveryCallExecutor {
    public static List<CloudResource> executeDiscoveryCalls(final List<DiscoveryCall> discoveryCalls) throws Exception {
	return discoveryCalls.parallelStream()
		.map(dcall -> {
		    try {
			return dcall.call();
		    } catch (final Exception e) {
			e.printStackTrace();
		    }
		    return null;
		})
		.filter(result -> result != null)
		.flatMap(Collection::stream)
		.collect(Collectors.toList());
    }
}
