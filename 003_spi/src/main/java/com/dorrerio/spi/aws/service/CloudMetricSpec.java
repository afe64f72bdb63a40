package com.dorrerio.spi.aws.service;

/**
 * One configured cloud metric: which metric of which namespace to fetch, for which cloud, how
 * often, with which request params ("k1=v1,k2=v2") and dimensions
 * ("key=$CloudResource.Prop.x,..."). The name is the cloud's data source type, e.g. "AWS".
 */
public class CloudMetricSpec {
    private String name;
    private String metric;
    private String nameSpace;
    private String params;
    private String sampleInterval;
    private String dimensions;

    public String getName() {
	return name;
    }

    public void setName(final String name) {
	this.name = name;
    }

    public String getMetric() {
	return metric;
    }

    public void setMetric(final String metric) {
	this.metric = metric;
    }

    public String getNameSpace() {
	return nameSpace;
    }

    public void setNameSpace(final String nameSpace) {
	this.nameSpace = nameSpace;
    }

    public String getParams() {
	return params;
    }

    public void setParams(final String params) {
	this.params = params;
    }

    public String getSampleInterval() {
	return sampleInterval;
    }

    public void setSampleInterval(final String sampleInterval) {
	this.sampleInterval = sampleInterval;
    }

    public String getDimensions() {
	return dimensions;
    }

    public void setDimensions(final String dimensions) {
	this.dimensions = dimensions;
    }
}
