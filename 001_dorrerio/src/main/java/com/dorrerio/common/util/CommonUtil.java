package com.dorrerio.common.util;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.costOptimizationConfig.CostOptimizationConfig;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.gcp.model.GcpDataSource;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shortcuts to the configuration database (the default database unless one is named) and the
 * JSON mapping of its documents. Keys a class does not know are skipped when mapping.
 */
public final class CommonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private CommonUtil() {
    }

    /**
     * The directory the program runs in; credential files are read from its .aws folder.
     */
    public static String getWorkPath() {
        return System.getProperty("user.dir");
    }

    /**
     * Every record of the collection whose dataSourceType is a known cloud, each with its
     * dataSource bound to that cloud's class (AwsDataSource, AzureDataSource, GcpDataSource).
     */
    public static List<CloudDataSource<DataSource>> findAllDataSources(String collection) {
        List<CloudDataSource<DataSource>> found = new ArrayList<>();
        for (Object item : repository().find(collection, null)) {
            JSONObject record = (JSONObject) item;
            DataSourceType type = Arrays.stream(DataSourceType.values())
                    .filter(t -> t.name().equals(record.get("dataSourceType"))).findFirst().orElse(null);
            if (type == null) {
                continue;
            }
            Class<? extends DataSource> dataSourceClass = switch (type) {
                case AWS -> AwsDataSource.class;
                case AZURE -> AzureDataSource.class;
                case GCP -> GcpDataSource.class;
            };
            CloudDataSource<DataSource> cds = new CloudDataSource<>();
            cds.setDataSourceType(type);
            cds.setDataSource(MAPPER.convertValue(record.get("dataSource"), dataSourceClass));
            cds.setCoc(MAPPER.convertValue(record.get("coc"), CostOptimizationConfig.class));
            found.add(cds);
        }
        return found;
    }

    public static JSONArray findByFilter(String collection, String filterJson, String db) {
        return repository().findByFilter(collection, filterJson, db);
    }

    public static JSONArray findByFilter(String collection, String filterJson) {
        return findByFilter(collection, filterJson, null);
    }

    /**
     * See MongoCrudRepository.update: the answer's status tells whether a document matched.
     */
    public static JSONObject update(String collection, String db, JSONObject filter, JSONObject update) {
        return repository().update(collection, db, filter, update);
    }

    public static JSONObject insert(String collection, String json) {
        return repository().insert(collection, json, null);
    }

    public static String convertTOJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> List<T> mapJsonArraytoClass(JSONArray array, Class<T> type) {
        List<T> mapped = new ArrayList<>();
        for (Object item : array) {
            mapped.add(MAPPER.convertValue(item, type));
        }
        return mapped;
    }

    public static <T> T mapToClass(Class<T> type, String json) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The document of this id in the default database, mapped to the class, or null.
     */
    public static <T> T findById(Class<T> type, String id, String collection) {
        JSONObject found = repository().findById(collection, id, null);
        return found == null ? null : MAPPER.convertValue(found, type);
    }

    private static CrudRepository repository() {
        return DBManagerFactory.getDBManagerInstance().getRepository();
    }
}
