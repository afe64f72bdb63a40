package com.dorrerio.spi.service;

import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.spi.DataService;

import java.util.Arrays;
import java.util.List;

public interface CostSavingService extends DataService {

    List<CloudResource> discover_volumes();

    List<CloudResource> discover_instances();

    List<CloudResource> discover_snapshots();

    List<CloudResource> discover_ip_addresses();

    List<CloudResource> discover_buckets();

    /**
     * The strings mirror the discover_ method names above, so add or rename a discovery method and
     * its entry here together.
     */
    default List<String> getMethodList() {
        return Arrays.asList("discover_volumes"
                , "discover_instances"
                , "discover_snapshots"
                , "discover_ip_addresses"
                , "discover_buckets"
        );
    }
}
