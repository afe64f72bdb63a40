/*
 * Example program that does the part of the platform which loads the SPI plug-in (not part of this
 * project): it reads a data-source document, obtains the services through DataServiceAdapter and
 * CloudClientAdapter as the platform does, runs one named job and prints its result as JSON.
 */
package com.dorrerio.examples.spi;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.ccm.model.PricingAttr;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.gcp.model.GcpDataSource;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.DataService;
import com.dorrerio.spi.adapter.CloudClientAdapter;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.service.CostDataService;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.MetricDataService;
import com.dorrerio.spi.service.VMEvaluationService;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.stubs.entra.EntraTokenClient;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * java -jar spi-example.jar (--datasource FILE | --name NAME) --job JOB [--input FILE] [--method discover_x]
 *      [--op CREATE|UPDATE|DELETE|NOOP] [--service metric|cost|saving] [--key KEY --to DIR] [--days N]
 * </pre>
 * Jobs: store (keeps the --datasource document in MongoDB config_db.dataSource), test-connection, metric-hierarchy, metric-data, metric-series, tag-keys, tag-values, cost-files,
 * download, methods, discover, vm-evaluation, committed-use-plans, committed-use-reports, pricing.
 * --name takes the data source from MongoDB (config_db.dataSource) and the services by name, as the
 * platform does; --datasource reads the same document from a file.
 */
public class SpiExample {

    static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private final Map<String, String> opts;
    private final CloudDataSource<DataSource> cds;
    private final JsonNode input;

    SpiExample(Map<String, String> opts, CloudDataSource<DataSource> cds, JsonNode input) {
        this.opts = opts;
        this.cds = cds;
        this.input = input;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if ("store".equals(opts.get("job"))) {
            ObjectNode doc = (ObjectNode) MAPPER.readTree(new File(opts.get("datasource")));
            print(new MongoCrudRepository().insert("dataSource", doc.put("_id", doc.path("id").asText()).toString(), null));
            System.exit(0);
        }
        CloudDataSource<DataSource> cds = opts.containsKey("name") ? byName(opts.get("name"))
                : fromDocument(MAPPER.readTree(new File(opts.get("datasource"))));
        if (cds == null) {
            print(Map.of("error", "no data source named " + opts.get("name") + " in config_db.dataSource"));
            System.exit(2);
        }
        cds.setOperationType(OperationType.valueOf(opts.getOrDefault("op", "CREATE")));
        if (cds.getDataSource() instanceof AzureDataSource && Boolean.getBoolean("mockAzure")) {
            mockAzureToken((AzureDataSource) cds.getDataSource());
        }
        JsonNode input = opts.containsKey("input") ? MAPPER.readTree(new File(opts.get("input"))) : MAPPER.createObjectNode();
        print(new SpiExample(opts, cds, input).run(opts.getOrDefault("job", "test-connection")));
        System.exit(0);
    }

    static void print(Object result) throws Exception {
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result));
    }

    /** A dataSource document {id, dataSourceType, dataSource:{name, ...}, coc} with its dataSource typed by dataSourceType. */
    @SuppressWarnings("unchecked")
    static CloudDataSource<DataSource> fromDocument(JsonNode doc) throws Exception {
        CloudDataSource<DataSource> cds = MAPPER.convertValue(doc, CloudDataSource.class);
        DataSourceType type = DataSourceType.valueOf(doc.path("dataSourceType").asText());
        Class<? extends DataSource> cls = type == DataSourceType.AWS ? AwsDataSource.class
                : type == DataSourceType.AZURE ? AzureDataSource.class : GcpDataSource.class;
        cds.setDataSource(MAPPER.treeToValue(doc.path("dataSource"), cls));
        return cds;
    }

    /**
     * With -DmockAzure=true the code's Azure billing clients answer in-process, yet still send a bearer token that
     * Microsoft Entra ID would issue: the client that CloudClientAdapter keeps for the data source gets a
     * credential whose token requests the Entra ID stand-in answers.
     */
    static void mockAzureToken(AzureDataSource azure) {
        ((AzureCloudClient) CloudClientAdapter.getCloudClient(azure)).getClientSecretCredentialMap().put("global",
                new ClientSecretCredentialBuilder().tenantId(azure.getTenantId()).clientId(azure.getClientId())
                        .clientSecret(azure.getClientSecret()).httpClient(new EntraTokenClient()).disableInstanceDiscovery().build());
    }

    /** The data source of that name among those the platform keeps, or null. */
    static CloudDataSource<DataSource> byName(String name) {
        return CommonUtil.findAllDataSources("dataSource").stream()
                .filter(c -> name.equals(c.getDataSource().getName())).findFirst().orElse(null);
    }

    private String name() {
        return opts.get("name");
    }

    private MetricDataService metric() {
        return name() != null ? DataServiceAdapter.getMetricDataService(name()) : DataServiceAdapter.getMetricDataService(cds);
    }

    private CostDataService costData() {
        return name() != null ? DataServiceAdapter.getCostDataService(name()) : DataServiceAdapter.getCostDataService(cds);
    }

    private CostSavingService costSaving() {
        return name() != null ? DataServiceAdapter.getCostSavingService(name()) : DataServiceAdapter.getCostSavingService(cds);
    }

    private static <T> T required(T service, String what) {
        if (service == null) {
            throw new IllegalStateException("no " + what + " found for this data source");
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    Object run(String job) throws Exception {
        switch (job) {
            case "test-connection": {
                String group = opts.getOrDefault("service", "metric");
                DataService service = "cost".equals(group) ? costData() : "saving".equals(group) ? costSaving() : metric();
                return required(service, group + " service").authentication(cds, cds.getOperationType());
            }
            case "metric-hierarchy":
                return required(metric(), "metric service").getMetricHierarchy(MAPPER.treeToValue(input, HierarchicalRequestDTO.class));
            case "metric-data":
                return required(metric(), "metric service").getMetricsData(MAPPER.treeToValue(input, DataContextRequestDTO.class));
            case "metric-series": {
                List<List<SubjectTags>> tags = MAPPER.convertValue(input.path("subjectTags"), new TypeReference<List<List<SubjectTags>>>() { });
                List<String> namespaces = MAPPER.convertValue(input.path("namespaces"), new TypeReference<List<String>>() { });
                long end = Instant.now().truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
                long start = end - input.path("minutes").asLong(60) * 60_000;
                return required(metric(), "metric service").getMetricsData(input.path("region").asText(), start, end,
                        input.path("interval").asInt(300), tags, namespaces, cds.getDataSource().getName(), input.path("metricName").asText());
            }
            case "tag-keys":
                return required(metric(), "metric service").getTagKeys(mAttr());
            case "tag-values":
                return required(metric(), "metric service").getTagValues(mAttr(), input.path("tagKey").asText());
            case "cost-files":
            case "download":
                return costFiles(job);
            case "methods":
                return required(costSaving(), "cost-saving service").getMethodList();
            case "discover": {
                CostSavingService service = required(costSaving(), "cost-saving service");
                return resources((List<CloudResource>) service.getClass().getMethod(opts.get("method")).invoke(service));
            }
            case "vm-evaluation":
                return vmEvaluation();
            case "committed-use-plans":
                return ((VMEvaluationService) required(costSaving(), "cost-saving service")).getCommittedUsePlans(cds.getDataSource());
            case "committed-use-reports": {
                Instant end = Instant.now().truncatedTo(ChronoUnit.DAYS);
                Instant start = end.minus(Long.parseLong(opts.getOrDefault("days", "30")), ChronoUnit.DAYS);
                return required(costSaving(), "cost-saving service").getCommittedUseReports(cds.getDataSource(), start, end);
            }
            case "pricing":
                return ((VMEvaluationService) required(costSaving(), "cost-saving service")).getPricingService().fetchAndUpdatePricingData(cds,
                        MAPPER.treeToValue(input.path("pricingAttr"), PricingAttr.class), input.path("serviceCode").asText(),
                        input.path("sku").asText(), input.path("familyTypeKey").asText(), input.path("familyTypeValue").asText(),
                        MAPPER.convertValue(input.path("resourceMap"), new TypeReference<Map<String, Object>>() { }));
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    private List<MAttrCtx> mAttr() {
        return MAPPER.convertValue(input.path("mAttr"), new TypeReference<List<MAttrCtx>>() { });
    }

    /**
     * Report files of the billing export and one download. A cloud with no CostDataService (Azure) is
     * served by the cost client that CloudClientAdapter resolves for the data source.
     */
    private Object costFiles(String job) throws Exception {
        CostDataService service = costData();
        CostCloudClient client = service != null ? null : CloudClientAdapter.getCloudClient(cds.getDataSource()).getCostCloudClient();
        if ("download".equals(job)) {
            File to = new File(opts.getOrDefault("to", "."), new File(opts.get("key")).getName());
            boolean done = service != null ? service.downloadReportFile(opts.get("key"), to) : client.downloadReportFile(opts.get("key"), to);
            return Map.of("downloaded", done, "file", to.getAbsolutePath(), "bytes", to.length());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accountId", service != null ? service.getAccountId() : client.getAccountId());
        out.put("reportFiles", service != null ? service.getReportFiles() : client.getReportFiles());
        return out;
    }

    /** Spot suitability facts of every discovered instance, as the platform's recommendation step asks them. */
    private Object vmEvaluation() throws Exception {
        CostSavingService service = required(costSaving(), "cost-saving service");
        VMEvaluationService vm = (VMEvaluationService) service;
        List<Map<String, Object>> out = new ArrayList<>();
        for (CloudResource instance : service.discover_instances()) {
            Map<String, Object> facts = new LinkedHashMap<>();
            facts.put("resourceId", instance.getResourceId());
            facts.put("spotEligible", vm.isSpotEligible(instance));
            facts.put("stateful", vm.isStateful(instance));
            facts.put("redundant", vm.hasRedundancy(instance));
            facts.put("interruptionRisk", vm.getHistoricalInterruptionRisk(instance));
            facts.put("spotPrice", vm.getSpotPricePerHour((String) instance.getProp(CloudResource.ResPropName.INSTYPE.label),
                    (String) instance.getProp(CloudResource.ResPropName.RESREGION.label), opts.getOrDefault("os", "Linux"), "AmazonEC2"));
            out.add(facts);
        }
        return out;
    }

    /** Resources without the data source they hold (it carries the keys). */
    private static Object resources(List<CloudResource> resources) {
        if (resources == null) {
            return null;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (CloudResource r : resources) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("resourceType", r.getResourceType());
            m.put("resourceId", r.getResourceId());
            m.put("props", r.getResPropMap());
            out.add(m);
        }
        return out;
    }
}
