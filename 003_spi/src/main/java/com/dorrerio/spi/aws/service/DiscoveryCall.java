/*
 * Wraps a parameter map and a function so that one discovery task can run as a Callable. call()
 * hands the instance itself to the function, which reads its inputs back through getParam. With
 * the no-argument constructor, setFunc and setParams must be called first, or call() and getParam
 * hit null fields.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.ccm.model.CloudResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

public class DiscoveryCall implements Callable<List<CloudResource>> {
    private Function<DiscoveryCall, List<CloudResource>> func;
    private Map<String, Object> params;
    public DiscoveryCall(final Map<String, Object> param, final Function<DiscoveryCall, List<CloudResource>> func) {
        this.func = func;
        this.params = param;
    }

    public DiscoveryCall() {
    }

    public void setFunc(final Function<DiscoveryCall, List<CloudResource>> func) {
        this.func = func;
    }

    public Object getParam(final String paramName) {
        return params.get(paramName);
    }

    public void setParams(final Map<String, Object> params) {
        this.params = params;
    }
    
    @Override
    public List<CloudResource> call() throws Exception {
        // Passing this lets one shared function serve many calls that differ only in their
        // parameters.
        return func.apply(this);
    }
}
