package com.dorrerio.spi.aws.service;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Resources with equal region, type and metric window share one metrics request, so the key is
 * compared by all four values.
 */
class GroupKey {
    final String region;
    final String resourceType;
    final LocalDateTime startDate;
    final LocalDateTime endDate;

    GroupKey(String region, String resourceType, LocalDateTime startDate, LocalDateTime endDate) {
	this.region = region;
	this.resourceType = resourceType;
	this.startDate = startDate;
	this.endDate = endDate;
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}
	if (!(o instanceof GroupKey)) {
	    return false;
	}
	GroupKey other = (GroupKey) o;
	return Objects.equals(region, other.region) && Objects.equals(resourceType, other.resourceType)
		&& Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate);
    }

    @Override
    public int hashCode() {
	return Objects.hash(region, resourceType, startDate, endDate);
    }
}
