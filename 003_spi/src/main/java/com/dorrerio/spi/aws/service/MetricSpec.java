/*
 * Mutable holder that pairs a CloudMetricSpec with an integer interval and a resource type.
 * MetricRegistry groups specs by the CloudMetricSpec fields and, among matching specs, keeps the
 * one with the largest interval.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.ccm.model.CloudResource;

public class MetricSpec {
    private CloudMetricSpec cms;
    private int interval;
    private CloudResource.ResourceType resourceType;

    public int getInterval() {
	return interval;
    }

    public void setInterval(final int interval) {
	this.interval = interval;
    }

    public CloudMetricSpec getCms() {
	return cms;
    }

    public void setCms(final CloudMetricSpec cms) {
	this.cms = cms;
    }

    public CloudResource.ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(CloudResource.ResourceType resourceType) {
        this.resourceType = resourceType;
    }
    
}
