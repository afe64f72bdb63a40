/*
 * Pairs a filter map with an update map in final public fields, visible only inside this package.
 */
package com.dorrerio.spi.aws.service;

import java.util.Map;

class UpdateOne {
    final public Map<String, Object> filter;
    final public Map<String, Object> update;

    public UpdateOne(final Map<String, Object> filter, final Map<String, Object> update) {
	this.filter = filter;
	this.update = update;
    }
}
