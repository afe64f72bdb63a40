/*
 * Fetches metric data points for the cloud resources of one data source and stores them in
 * MongoDB. The constructor must run first, because it chooses the metric data service (mds) that
 * fetchMetricsForDataSource calls. fetchMetricsForDataSource is the main path. It builds a time
 * window aligned to 15 minutes and loads the matching resources through getResourcesFromMongoDB
 * and mapJsonToCloudResource. It then reads the newest stored point per resource with
 * get_metrics_dates and groups the resources by region, type and window. For each group it builds
 * dimension tags with parseDimensions, substituteNotation and getSubjecTagsList, calls mds, and
 * writes the returned points as documents before recording the fetch time through
 * update_getting_metrics_time.
 */
package com.dorrerio.spi.aws.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.utils.ConfigConstants;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

public class ResourceMetricService {

    public final static Logger LOG = LogManager.getLogger(ResourceMetricService.class.getName());
    /**
     * Resource type placed in the single group key built for Kubernetes data sources, instead of a
     * per-resource type.
     */
    public final static String K8S_RESOURCE_TYPE = "K8s Pod";
    public final static String SUPPORTED_RESOURCE_TYPES = "\"INSTANCE\", \"RDS Instance\", \"K8s_Pod\"";
    /**
     * Alignment step in seconds: window ends and starts are floored to multiples of it, and the
     * Kubernetes group start is moved forward by it.
     */
    public  final static int METRIC_INTERVAL = 900; // 15 minutes in seconds
    public final static int  METRIC_RES_BULK_SIZE = 25;
    public final static  int CH_BULK_SIZE = 20000;

    /**
     * Outer keys of K8S_METRIC_QUERY_MAP that select the pod-level and namespace-quota query
     * groups.
     */
    public final static String POD_LIMIT_KEY = "pod_limits";
    public final static String NAMESPACE_RESOURCE_QUOTAS_KEY = "namespace_resource_quotas";
    public final static String NEBIUS_CLOUD_TYPE = "nebius";
    /**
     * Compared with the text form of the data source type to choose the Kubernetes grouping or the
     * Nebius handling.
     */
    public final static String KUBERNETES_CLOUD_TYPE = "kubernetes_cnr";
    public final static String POD_CPU_AVERAGE_USAGE_KEY = "pod_cpu_average_usage";

    /**
     * Converts the epoch seconds of a group window into the milliseconds passed to getMetricsData.
     */
    public final static int MSEC_IN_SEC  = 1000;

    /**
     * Two-level map from a query group key to metric names to query templates; it is filled once
     * in the static block and exposed as a read-only outer map.
     */
    public final static Map<String, Map<String, String>> K8S_METRIC_QUERY_MAP;
    public final static String METRIC_DATABASE_NAME = "config_db";
    public final static String METRIC_COLLECTION_NAME = "resource_metrics";
    public final static String DATASOURCE_ATTEMPT_COLLECTION = "ds_attempt";

    private MetricDataService mds;

    static {
        // Builds the query templates once when the class loads, before any instance exists.
        Map<String, Map<String, String>> tempMap = new HashMap<>();

        // Pod limits and resources
        Map<String, String> podLimits = new HashMap<>();
        // The %s slots are filled in order: the cloud account id first, then a range in minutes
        // and a step in seconds. The two usage queries take two range and step pairs, for the
        // inner and outer subquery, while the limit and request queries below take one.
        podLimits.put("pod_cpu_average_usage", "idelta(container_cpu_usage_seconds_total{cloud_account_id = \"%s\", pod != \"\", name=\"\"}[%sm:%ss])[%sm:%ss]");
        podLimits.put("pod_memory_average_usage", "avg_over_time(container_memory_usage_bytes{cloud_account_id = \"%s\", pod != \"\", name=\"\"}[%sm:%ss])[%sm:%ss]");

        podLimits.put("pod_cpu_provision", "kube_pod_container_resource_limits{cloud_account_id = \"%s\", resource=\"cpu\"}[%sm:%ss]");
        podLimits.put("pod_cpu_requests", "kube_pod_container_resource_requests{cloud_account_id = \"%s\", resource=\"cpu\"}[%sm:%ss]");

        podLimits.put("pod_memory_provision", "kube_pod_container_resource_limits{cloud_account_id = \"%s\", resource=\"memory\"}[%sm:%ss]");
        podLimits.put("pod_memory_requests", "kube_pod_container_resource_requests{cloud_account_id = \"%s\", resource=\"memory\"}[%sm:%ss]");

        tempMap.put(POD_LIMIT_KEY, podLimits);
        // Namespace resource quotas
        Map<String, String> nsQuotas = new HashMap<>();
        // Quota queries differ only in the resource label (limits or requests, cpu or memory) and
        // the quota type label (used, hard, medium or low).
        nsQuotas.put("namespace_cpu_provision_used", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.cpu\", type=\"used\"}[%sm:%ss]");
        nsQuotas.put("namespace_memory_provision_used", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.memory\", type=\"used\"}[%sm:%ss]");
        nsQuotas.put("namespace_cpu_requests_used", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.cpu\", type=\"used\"}[%sm:%ss]");
        nsQuotas.put("namespace_memory_requests_used", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.memory\", type=\"used\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_provision_hard", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.cpu\", type=\"hard\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_provision_hard", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.memory\", type=\"hard\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_provision_medium", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.cpu\", type=\"medium\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_provision_medium", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.memory\", type=\"medium\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_provision_low", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.cpu\", type=\"low\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_provision_low", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"limits.memory\", type=\"low\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_requests_hard", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.cpu\", type=\"hard\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_requests_hard", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.memory\", type=\"hard\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_requests_medium", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.cpu\", type=\"medium\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_requests_medium", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.memory\", type=\"medium\"}[%sm:%ss]");

        nsQuotas.put("namespace_quota_cpu_requests_low", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.cpu\", type=\"low\"}[%sm:%ss]");
        nsQuotas.put("namespace_quota_memory_requests_low", "kube_resourcequota{cloud_account_id = \"%s\", resource=\"requests.memory\", type=\"low\"}[%sm:%ss]");

        tempMap.put(NAMESPACE_RESOURCE_QUOTAS_KEY, nsQuotas);

        K8S_METRIC_QUERY_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Loads the data service implementations into the adapter first, so that the lookup for this
     * data source can find its metric service; every fetch in this instance goes through that
     * service.
     */
    public ResourceMetricService(CloudDataSource<DataSource> cds) {
        DataServiceAdapter.loadCostDataServices();
        this.mds = DataServiceAdapter.getMetricDataService(cds);
    }


    /**
     * Returns resource id mapped to the epoch milliseconds of the newest point stored for that
     * resource, data source and metric. It uses one aggregation: match on resource ids, data
     * source name and metric, group by resource_id taking the max timestamp, then project
     * resource_id back out of _id. A resource with no stored points is absent from the map, and
     * callers treat absence as epoch 0. On any exception the map holds only the entries read
     * before the failure, possibly none.
     */
    public Map<String, Long> get_metrics_dates(String collectionName, String dbname, String dataSrcName, MetricSpec ms, Collection<String> resource_ids) {
        HashMap<String, Long> ret = new HashMap<>();
        try {
            MongoDatabase database = DBManagerFactory.getDBManagerInstance(dbname).getDBConnection();
            MongoCollection<Document> collection = database.getCollection(collectionName);
            // The data source name is matched as the points are stored with it.
            AggregateIterable<Document> result = collection.aggregate(Arrays.asList(Aggregates.match(
                    Filters.and(Filters.in("resource_id", resource_ids),
                            Filters.eq("dataSourceName", dataSrcName),
                            Filters.eq("metric", ms.getCms().getMetric()))
            ),
                    Aggregates.group("$resource_id", Accumulators.max("max_timestamp", "$timestamp")),
                    Aggregates.project(Projections.fields(Projections.computed("resource_id", "$_id"), Projections.include("max_timestamp")))
            ));
            MongoCursor cursor = result.iterator();
            while (cursor.hasNext()) {
                Document doc = (Document) cursor.next();
                System.out.println(doc.toJson());
                String resourceId = doc.getString("resource_id");
                Date maxTimestamp = doc.getDate("max_timestamp");
                // getTime gives milliseconds, which is why callers divide by 1000 before building
                // a LocalDateTime.
                Long maxts = maxTimestamp.getTime();
                ret.put(resourceId, maxts);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }


    /**
     * Upserts one status document keyed by dsname. A ts of 0 means the current time. The attempt
     * time is always set. A null errorMsg marks success and also sets last_getting_metrics_at. A
     * non-null message stores the error and leaves the previous success time untouched. Returns
     * the matched count: 1 when an existing document was updated, and 0 when the upsert inserted a
     * new one or the update failed.
     */
    public static long update_getting_metrics_time(String dbname, String collectionName, String dsname, Long ts, String errorMsg) {
        if (ts == 0L) {
            ts = System.currentTimeMillis();
        }
        Document query = new Document("dsname", dsname);
        Document doc = new Document().append("last_getting_metric_attempt_at", ts);
        if (errorMsg == null) {
            // populate the last_getting_metrics_at field
            doc.append("last_getting_metrics_at", ts);
        } else {
            // populate the last_getting_metric_attempt_error field
            doc.append("last_getting_metric_attempt_error", errorMsg);
        }
        Document update = new Document("$set", doc);
        UpdateResult result = null;
        try {
            MongoDatabase database = DBManagerFactory.getDBManagerInstance(dbname).getDBConnection();
            MongoCollection<Document> collection = database.getCollection(collectionName);
            UpdateOptions options = new UpdateOptions().upsert(true);
            result = collection.updateOne(query, update, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? result.getMatchedCount() : 0L;

    }


    /**
     * Returns the resources found for the data source, or null when none match, in which case
     * nothing is fetched and the status time is not updated. Example window: at 10:37:20 UTC the
     * end floors to 10:30:00; an interval of 60 minutes gives a start of 09:30:00, and an interval
     * of 10 gives 10:20:00, floored to 10:15:00.
     */
    public Map<String, CloudResource> fetchMetricsForDataSource(MetricSpec cm, CloudDataSource<DataSource> cds) {
        LOG.info("Starting getting metrics for cloud data source  " + cds.getDataSource().getName());
        LocalDateTime start_period = null;
        LocalDateTime now = LocalDateTime.now(ZoneId.of("UTC"));

        long nowEpoch = now.toEpochSecond(ZoneOffset.UTC);

        // Floor to nearest multiple of 900 seconds (15 minutes)
        long endEpoch = (nowEpoch / METRIC_INTERVAL) * METRIC_INTERVAL;
        LocalDateTime end_date = LocalDateTime.ofEpochSecond(endEpoch, 0, ZoneOffset.UTC);

        LocalDateTime theoretical_start_period_unfloored = end_date.minusMinutes(cm.getInterval());
        long theoreticalStartPeriodEpochUnfloored = theoretical_start_period_unfloored.toEpochSecond(ZoneOffset.UTC);

        long theoreticalStartPeriodEpoch = (theoreticalStartPeriodEpochUnfloored / METRIC_INTERVAL) * METRIC_INTERVAL;

        start_period = LocalDateTime.ofEpochSecond(theoreticalStartPeriodEpoch, 0, ZoneOffset.UTC);

        // With an interval of 0 the start equals the end and no shift happens; every group window
        // then ends up not before its end and is skipped in the fetch loop.
        if (!start_period.isBefore(end_date) && (cm.getInterval() > 0)) {
            start_period = start_period.minusSeconds(METRIC_INTERVAL);
        }
        // Resources are selected by data source name, resource type and the metric spec namespace
        // stored under resPropMap.namespace.
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"DataSourceName\": \"").append(cds.getDataSource().getName()).append("\" , ")
                .append("\"resourceType\" : \"").append(cm.getResourceType().toString()).append("\", \"resPropMap.namespace\" : \"").append(cm.getCms().getNameSpace())
                .append("\"}");
        String filter = sb.toString();
        Map<String, CloudResource> resource_map = getResourcesFromMongoDB(filter);
        if (resource_map.isEmpty()) {
            return null;
        }

        Map<String, Long> resource_metric_dates_map = get_metrics_dates(ConfigConstants.getMetricCollectionName(), ConfigConstants.getMongodbName(), cds.getDataSource().getName(), cm, resource_map.keySet());
        // Sample step in seconds, 300 unless the spec gives one. It is both the step requested
        // from the service and the gap added after the last stored point.
        int sampleInterval = 300;
        if(cm.getCms().getSampleInterval() != null && (! cm.getCms().getSampleInterval().isEmpty())){
            sampleInterval = Integer.parseInt(cm.getCms().getSampleInterval());
        }
        Map<GroupKey, List<CloudResource>> grouped_resources_map = new HashMap<>();
        Map<String, String> resource_ids_map = new HashMap<>();
        // Kubernetes resources all share one group with no region. The group start is the latest
        // of start_period and every resource's newest stored point, plus one 15-minute slot.
        // Example: start_period 09:30 and a newest point at 10:00 give a start of 10:15; with no
        // stored points, epoch 0 never wins, so the start is 09:45.
        if (KUBERNETES_CLOUD_TYPE.equals(cds.getDataSource().getDataSourceType().toString())) {
            LocalDateTime group_start_date = start_period;
            LocalDateTime group_end_date = end_date;
            List<CloudResource> cloud_resources = new ArrayList<>();
            for (Map.Entry<String, CloudResource> entry : resource_map.entrySet()) {
                String r_id = entry.getKey();
                CloudResource resource = entry.getValue();
                LocalDateTime last_metric_date;
                if (resource_metric_dates_map.get(r_id) != null) {
                    last_metric_date = LocalDateTime.ofEpochSecond(resource_metric_dates_map.get(r_id) / 1000, 0, ZoneOffset.UTC);
                }  else {
                    last_metric_date = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);
                }

                if (last_metric_date.isAfter(group_start_date)) {
                    // start the group after the latest metric date observed among its resources
                    group_start_date = last_metric_date;
                }

                cloud_resources.add(resource);
            }

            group_start_date = group_start_date.plusSeconds(METRIC_INTERVAL);

            GroupKey key = new GroupKey(null, K8S_RESOURCE_TYPE, group_start_date, group_end_date);
            grouped_resources_map.put(key, cloud_resources);
        } else {
            // Other data sources get a start per resource: the later of start_period and one
            // sample step after its newest stored point. Example: a newest point at 10:05 with a
            // 300-second step gives 10:10, which beats 09:30. Resources whose region, type and
            // start produce equal keys share one list and so one service call.
            for (Map.Entry<String, CloudResource> entry : resource_map.entrySet()) {
                String r_id = entry.getKey();
                CloudResource resource = entry.getValue();

                long lastSeen = resource.getLastSeen();
                Instant instant = Instant.ofEpochSecond(lastSeen);
                LocalDateTime dateTime = instant.atOffset(ZoneOffset.UTC).toLocalDateTime();


                LocalDateTime last_metric_date;
                if (resource_metric_dates_map.get(r_id) != null) {
                    last_metric_date = LocalDateTime.ofEpochSecond(resource_metric_dates_map.get(r_id) / 1000, 0, ZoneOffset.UTC);
                } else {
                    last_metric_date = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);
                }
                // The start is the later of one sample interval after the last stored metric and
                // start_period, so the stored point is not fetched again.
                LocalDateTime next_metric_date = last_metric_date.plusSeconds(sampleInterval);
                LocalDateTime start_date = next_metric_date.isAfter(start_period) ? next_metric_date : start_period;

                String cloud_resource_id = resource.getResourceId();
                if (NEBIUS_CLOUD_TYPE.equals(cds.getDataSource().getDataSourceType().toString())) {
                    resource_ids_map.put((String) resource.getProp(CloudResource.ResPropName.RESNAME.label), r_id);
                    if (resource.getProp("source_cluster_id") != null) {
                        // For Nebius Resources
                        cloud_resource_id = (String) resource.getProp("source_cluster_id");
                    }
                }

                String region = (String) resource.getProp(CloudResource.ResPropName.RESREGION.label);
                String r_type = resource.getResourceType().name();
                GroupKey key = new GroupKey(region, r_type, start_date, end_date);
                grouped_resources_map.computeIfAbsent(key, k -> new ArrayList<>()).add(resource);
            }
        }


        // One service call per group; a group whose start is not before its end has nothing new to
        // fetch and is skipped.
        for (Map.Entry<GroupKey, List<CloudResource>> entry : grouped_resources_map.entrySet()) {
            GroupKey key = entry.getKey();
            List<CloudResource> cloud_resources = entry.getValue();
            System.out.println("key start date: " + key.startDate + "   key enddate:  " + key.endDate);
            if (!key.startDate.isBefore(key.endDate)) {
                continue;
            }

            // Filled by getSubjecTagsList with label-to-resource-id entries, so that returned
            // results can be mapped back to resource ids below.
            Map<String, String> gcpRidLabelMap = new HashMap<>();
            Map<String, String> awsRidLabelMap = new HashMap<>();
            List<List<SubjectTags>> stl = getSubjecTagsList(cloud_resources, cds, cm, gcpRidLabelMap, awsRidLabelMap, key);


            Map<String, Object> paramMap = populateParams(cm.getCms());
            List<String> nslist = new LinkedList<>();
            nslist.add(cm.getCms().getNameSpace());
            GetMetricDataResponseDTO mresp = null;
            try {
                LOG.info("Getting Metrics for Region " + key.region + "with Start Time " + LocalDateTime.now(ZoneOffset.UTC) + "and End Time " + LocalDateTime.now(ZoneOffset.UTC));
                System.out.println("Start time--" + key.startDate.toEpochSecond(ZoneOffset.UTC) + "  End Time------" + key.endDate.toEpochSecond(ZoneOffset.UTC) + "  duration--"
                        + (key.endDate.toEpochSecond(ZoneOffset.UTC) - key.startDate.toEpochSecond(ZoneOffset.UTC)) + "   interval----" + cm.getInterval() * 60);
                // Window bounds go out in milliseconds while the sample step stays in seconds; the
                // namespace list holds only the spec's namespace.
                mresp = this.mds.getMetricsData(key.region, key.startDate.toEpochSecond(ZoneOffset.UTC) * MSEC_IN_SEC, key.endDate.toEpochSecond(ZoneOffset.UTC) *MSEC_IN_SEC,
                        sampleInterval, stl, nslist, cds.getDataSource().getName(), cm.getCms().getMetric(), Collections.emptyMap(), paramMap);
                        LOG.info(cm.getCms().getName()+" Metric fetched for "+cds.getDataSource().getName());
                System.out.println("Received Metric data" + mresp.toString());
                LOG.info("Recieved Metric Data is :- "+mresp.toString());

                // Code 0 marks an empty result so that the check below skips the group. If the
                // call throws, mresp stays null and the group is also skipped, while the remaining
                // groups and the final status update still run.
                if(mresp.getMetricDataResults().size() == 0){
                    mresp.setCode(0);
                } else{
                    mresp.setCode(1);
                }
            } catch (Exception e) {
                LOG.error("Unable to Fetch " + cm.getCms().getName() + " for " + cds.getDataSource().getName());
                e.printStackTrace();
            }

             if(mresp == null || mresp.getCode() == 0){
                 continue;
             }

            CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
            // Each result, which is one returned series, is turned into its own batch of documents
            // and inserted on its own.
            for (int i = 0; i < mresp.getMetricDataResults().size(); i++) {
                List<Document> metricDataDocs = new ArrayList<>();
                MetricDataResultDTO md = mresp.getMetricDataResults().get(i);
                String resource_id = "";
                // Uses only the first namespace of the result, or "NA" when the result has none.
                String namespace = md.getNamespace() != null ? md.getNamespace().get(0) : "NA";
                if (md.getValues() == null || md.getValues().isEmpty()) {
                    continue;
                }

                Document tagsDoc = new Document();

                // GCP keeps only the tag list whose joined values equal the result label, and
                // finds the resource id through that same label.
                if (cds.getDataSourceType().equals(DataSourceType.GCP)) {
                    List<SubjectTags> gcpTags = getGcpTags(md);
                    for (SubjectTags tag : gcpTags) {
                        tagsDoc.append(tag.getKey(), tag.getValue());
                    }
                    resource_id = gcpRidLabelMap.get(md.getLabel());
                } else if (cds.getDataSourceType().equals(DataSourceType.AWS)) {
                    String tagvalue = "";
                    List<List<SubjectTags>> tags = md.getTags();
                    for (List<SubjectTags> tagl : tags) {
                        for (SubjectTags tag : tagl) {
                            tagsDoc.append(tag.getKey(), tag.getValue());
                        tagvalue = tag.getValue();
                        }
                    }
                    resource_id = awsRidLabelMap.get(md.getLabel());
                } else if (cds.getDataSourceType().equals(DataSourceType.AZURE)){
                    // Azure derives the resource id from the result id itself, taking the text up
                    // to the character before the last occurrence of "provider", so no label map
                    // is needed.
                    resource_id = md.getId().substring(0, md.getId().lastIndexOf("provider")-1);
                    namespace = md.getId().substring(md.getId().indexOf("provider")+10, resource_id.lastIndexOf("/"));
				}
                // Timestamps and values are read by the same index j. Points whose value equals
                // the fixed marker constant are not stored. One tagsDoc instance is shared by
                // every point of this result.
                for (int j = 0; j < md.getTimestamps().size(); j++) {
                    if (md.getValues().get(j) != -1.23456789E8) {
                        Document doc = new Document()
                                .append("metric", md.getMetric())
                                .append("dataSourceName", md.getDataSourceName() != null ? md.getDataSourceName() : cds.getDataSource().getName())
                                .append("region", md.getRegion() != null ? md.getRegion() : key.region)
                                .append("namespace", namespace)
                                .append("resource_id", resource_id)
                                .append("tags", tagsDoc)
                                .append("timestamp", md.getTimestamps().get(j).atZone(ZoneId.of("UTC")).toInstant())
                                .append("value", md.getValues().get(j))
                                .append("aggregation", md.getAggregation());
                        metricDataDocs.add(doc);
                    }

                }
                // Writes this result's points in one call, naming timestamp and resource_id as the
                // time and key fields of the metric collection.
                crudRepository.insertManyDocumentsTimeSeries(ConfigConstants.getMetricCollectionName(), metricDataDocs, ConfigConstants.getMongodbName(), "timestamp", "resource_id");

            }

        }
        // Records a success at the current time for the whole data source, even when some groups
        // were skipped or failed.
        update_getting_metrics_time(ConfigConstants.getMongodbName(), ConfigConstants.getResourceMetricUpdateTime(), cds.getDataSource().getName(), 0L, null);
        return resource_map;

    }


    /**
     * Parses "k1=v1,k2=v2" into {k1=v1, k2=v2} with string values and no trimming. Each
     * comma-separated item must contain "=", and for "a=b=c" only b is kept. A null or empty
     * params string yields an empty read-only map.
     */
    private Map<String, Object> populateParams(CloudMetricSpec cms) {
        if (cms.getParams() != null && !cms.getParams().equals("")) {
            String param = cms.getParams();
            Map<String, Object> paramMap = new HashMap<>();
            String[] arg = param.split(",");
            for (String keyval : arg) {
                String[] keyvalSplit = keyval.split("=");
                paramMap.put(keyvalSplit[0], keyvalSplit[1]);
            }
            return paramMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Joins each returned tag list's trimmed values with ">", for example ["proj", "vm1"] becomes
     * "proj>vm1", and compares the result with the label of the result. Returns a copy of the
     * first list that matches, or an empty list when none does. The joining matches the GCP key
     * format built in getSubjecTagsList.
     */
    private List<SubjectTags> getGcpTags(MetricDataResultDTO md) {
        List<List<SubjectTags>> tags = md.getTags();
        StringBuilder dtoLabel = new StringBuilder(md.getLabel());
        List<SubjectTags> returnTags = new ArrayList<>();
        for (List<SubjectTags> tagl : tags) {
            StringBuilder tempLabel = new StringBuilder();
            for (int i = 0; i < tagl.size(); i++) {
               tempLabel.append(tagl.get(i).getValue().trim());
                if (i != tagl.size() - 1) {
                    tempLabel.append(">");
                }
            }
            if (tempLabel.toString().equals(dtoLabel.toString())) {
                returnTags = new ArrayList<>(tagl);
                break;
            }
        }
        return returnTags;
    }

    /**
     * filterStr must be a JSON document. _id is excluded from each result before it is mapped. The
     * returned map is keyed by resource id, so a later document with the same id replaces an
     * earlier one. On any exception the map holds only what was read before it.
     */
    public Map<String, CloudResource> getResourcesFromMongoDB(String filterStr) {
        Document filterDoc = Document.parse(filterStr);
        Map<String, CloudResource> resource_map = new HashMap<>();
        Document projectionDoc = new Document();
        projectionDoc.append("_id", 0);
        try {
            MongoDatabase  database = DBManagerFactory.getDBManagerInstance(ConfigConstants.getMongodbName()).getDBConnection();
            MongoCollection<Document> collection = database.getCollection(ConfigConstants.getResourceCollectionName());
            FindIterable<Document> documents = collection.find(filterDoc).projection(projectionDoc);
            try (MongoCursor cursor = documents.iterator()) {
                while (cursor.hasNext()) {
                    Document doc = (Document) cursor.next();
                    CloudResource cr = mapJsonToCloudResource(doc.toJson());
                    resource_map.put(cr.getResourceId(), cr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resource_map;
    }

    /**
     * Property names are matched regardless of case and unknown fields are ignored, so stored
     * documents with extra fields still map. Returns null when the JSON cannot be read or mapped.
     */
    public CloudResource mapJsonToCloudResource(String jsonString) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        CloudResource cr = null;
        try {
            cr = objectMapper.readValue(jsonString, CloudResource.class);
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return cr;
    }

    /**
     * Builds one tag list per resource, in the order of cloud_resources, from the spec's
     * dimensions with each notation filled from that resource. The non-null tag values joined by
     * ">" form a label that is stored in the GCP or AWS map. For AWS the data source name and
     * group region are placed before it. Example: the dimensions
     * "InstanceId=$CloudResource.resourceId" for resource i-1, data source acct and region
     * us-east-1 give the key "acct>us-east-1>i-1".
     */
    public List<List<SubjectTags>> getSubjecTagsList(List<CloudResource> cloud_resources,
                                                     CloudDataSource<DataSource> cds,MetricSpec cm,
                                                     Map<String, String> gcpRidLabelMap,
                                                     Map<String, String> awsRidLabelMap,
                                                     GroupKey key) {
        List<List<SubjectTags>> s = new ArrayList<>();
        for (CloudResource cr : cloud_resources) {
                    List<SubjectTags> stl = new ArrayList<>();
                    // The dimension string is parsed again for every resource; the order of its
                    // keys fixes the order of values in the label.
                    Map<String, String> parsedDimensions = parseDimensions(cm.getCms().getDimensions());
                    Map<String, String> substitutedKeyValue = substituteNotation(parsedDimensions, cr);
                    StringBuilder label = new StringBuilder();
                    for (Map.Entry<String, String> entry : substitutedKeyValue.entrySet()) {
                        SubjectTags st = new SubjectTags();
                        st.setKey(entry.getKey());
                        st.setValue(entry.getValue());
                        stl.add(st);
                        if (entry.getValue() != null) {
                            label.append(entry.getValue().trim()).append(">");
                        }
                    }
                    // The trailing ">" is cut off before storing; a resource whose tag values are
                    // all null produces no entry.
                    if (cds.getDataSource().getDataSourceType().equals(DataSourceType.GCP) && label.length() != 0) {
                        gcpRidLabelMap.put(label.toString().substring(0, label.toString().length() - 1), cr.getResourceId());
                    } else if (cds.getDataSource().getDataSourceType().equals(DataSourceType.AWS) && label.length() != 0) {
                        awsRidLabelMap.put(cds.getDataSource().getName() + ">"+key.region+">"+label.toString().substring(0,label.toString().length()-1), cr.getResourceId());
                    }

                    s.add(stl);
        }
        return s;
    }


    /**
     * Example: "a=x, b=$CloudResource.region" gives an ordered map {a=x, b=$CloudResource.region}
     * with keys and values trimmed. Items that do not split into exactly two parts on "=" are
     * dropped.
     */
    public Map<String, String> parseDimensions(String configLine) {
        Map<String, String> keyValueMap = new LinkedHashMap<>();
        String[] configPairs = configLine.split(",");
        for (String pair : configPairs) {
            String[] parts = pair.split("=");
            if (parts.length == 2) {
                String key = parts[0].trim();
                String valueNotation = parts[1].trim();
                keyValueMap.put(key, valueNotation);
            }
        }
        return keyValueMap;
    }

    /**
     * Resolves each value in the key order of the input map. A value without a leading $ is copied
     * as it is. "$CloudResource.Prop.name" calls getProp("name") on the resource.
     * "$CloudResource.field" calls the no-argument getter getField through reflection. A resolved
     * null becomes "N/A". Any failure, such as another root name or a missing getter, is reported
     * on stderr and stores null for the key. A bare "$CloudResource" adds no entry at all.
     */
    public Map<String, String> substituteNotation(Map<String, String> parsedDimensions, CloudResource cr) {
        Map<String, String> substitutedKeyValue = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : parsedDimensions.entrySet()) {
            String key = entry.getKey();
            String valueNotation = entry.getValue();

            // If the notation doesn't start with '$', treat it as a literal string.
            if (!valueNotation.startsWith("$")) {
                substitutedKeyValue.put(key, valueNotation);
                continue;
            }

            try {
                String notationPath = valueNotation.substring(1); // Remove the $
                // The dot must be escaped because split takes a regular expression.
                String[] pathParts = notationPath.split("\\."); // Split by the dots

                String rootObjectName = pathParts[0];

                switch (rootObjectName) {
                    case "CloudResource":
                        if (cr != null) {
                            String propertyPath = pathParts.length > 1 ? pathParts[1] : null;
                            if (propertyPath != null) {
                                if ("Prop".equals(propertyPath) && pathParts.length > 2) {
                                    String propName = pathParts[2];
                                    Method getPropMethod = cr.getClass().getMethod("getProp", String.class);
                                    Object value = getPropMethod.invoke(cr, propName);
                                    substitutedKeyValue.put(key, value != null ? value.toString() : "N/A");
                                } else {
                                    String fieldName = propertyPath;
                                    // Convert field name to getter method name (e.g., "resourceId" -> "getResourceId")
                                    String getterMethodName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                                    Method getterMethod = cr.getClass().getMethod(getterMethodName);
                                    Object value = getterMethod.invoke(cr);
                                    substitutedKeyValue.put(key, value != null ? value.toString() : "N/A");
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Invalid root object or object not provided.");
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid root object or object not provided.");
                }
            } catch (Exception e) {
                System.err.println("Error substituting notation for key '" + key + "': " + e.getMessage());
                substitutedKeyValue.put(key, null);
            }
        }
        return substitutedKeyValue;
    }




}
