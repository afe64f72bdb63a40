/*
 * Defines what a cloud's cost-saving service supplies. It must implement discovery of volumes,
 * instances, snapshots, IP addresses, buckets, RDS instances and RDS snapshots as CloudResource
 * lists, plus committed-use reports for a data source over a start and end instant. Discovery of
 * the single-cloud kinds defaults to an empty list unless a cloud overrides it.
 */
package com.dorrerio.spi.service;

import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.DataSource;
import com.dorrerio.spi.DataService;
import com.dorrerio.spi.dto.CommittedUseReport;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface CostSavingService extends DataService {

    List<CloudResource> discover_volumes();

    List<CloudResource> discover_instances();

    List<CloudResource> discover_snapshots();

    List<CloudResource> discover_ip_addresses();

    List<CloudResource> discover_buckets();

    List<CloudResource> discover_rds_instances();

    List<CloudResource> discover_rds_snapshots();

    List<CommittedUseReport> getCommittedUseReports(DataSource dataSource, Instant startDate, Instant endDate);

    /**
     * Resource kinds that only one cloud has; the other clouds find none.
     */
    default List<CloudResource> discover_aks_clusters() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_cloudsql_instances() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_cloudsql_backups() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_cloud_functions() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_cdn_endpoints() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_gke_clusters() {
        return Collections.emptyList();
    }

    default List<CloudResource> discover_gke_node_pools() {
        return Collections.emptyList();
    }

    /**
     * The strings spell the names of five of the discovery methods declared above; the two RDS
     * methods and every default-backed method are left out of this list.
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
