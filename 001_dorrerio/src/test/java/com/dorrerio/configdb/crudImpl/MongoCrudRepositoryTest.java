/*
 * Checks the Mongo-backed CrudRepository against an in-memory mongo-java-server that the class
 * starts once, before any test runs, and names through the URI system property. Each test writes
 * through one repository call and reads the result back through another. Together they cover
 * inserts by string or JSONObject, filters, updates, deletes, batch and time-series inserts, and
 * CommonUtil's binding of stored data sources. All tests share one server, and each works in its
 * own collection, so test order does not matter. Documents come back as json-simple objects and
 * arrays at every depth, with whole numbers as Long.
 */
package com.dorrerio.configdb.crudImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.Date;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration store against mongo-java-server, started here on a free port and named by the
 * mongodb.uri setting.
 */
class MongoCrudRepositoryTest {
    private static MongoServer server;
    private final CrudRepository repo = DBManagerFactory.getDBManagerInstance().getRepository();

    @BeforeAll
    static void startServer() {
        // MemoryBackend keeps all data in this process; bindAndGetConnectionString binds a free
        // local port and returns the connection string for it.
        server = new MongoServer(new MemoryBackend());
        System.setProperty(DBManagerFactory.URI_PROPERTY, server.bindAndGetConnectionString());
    }

    @AfterAll
    static void stopServer() {
        // System properties are global to the JVM, so the property is cleared to keep a later test
        // class from being given this server's stopped address.
        System.clearProperty(DBManagerFactory.URI_PROPERTY);
        server.shutdownNow();
    }

    /**
     * JSONValue.parse returns Object, so the cast throws ClassCastException if the text is an
     * array or a scalar rather than an object.
     */
    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    @Test
    void readsJsonSimpleAllTheWayDownAndSavesADocumentBackByItsId() {
        // The explicit _id "c1" lets the later inserts of the same document target this record
        // instead of creating new ones.
        repo.insert("clusters", "{\"_id\":\"c1\",\"name\":\"prod\",\"nodes\":3,"
                + "\"metadata\":{\"dataSourceName\":\"aws1\"},\"zones\":[{\"z\":\"a\"}]}", "config_db");

        // A dotted key filters on a field inside the nested metadata object.
        JSONArray found = repo.findByFilter("clusters", "{\"metadata.dataSourceName\":\"aws1\"}", "config_db");
        JSONObject cluster = (JSONObject) found.get(0);
        assertEquals("c1", cluster.get("_id"));
        // The number 3 is read back as 3L, because json-simple represents whole numbers as Long.
        assertEquals(3L, cluster.get("nodes"));
        assertInstanceOf(JSONObject.class, cluster.get("metadata"));
        assertInstanceOf(JSONObject.class, ((JSONArray) cluster.get("zones")).get(0));

        // 002 re-registers a cluster by inserting the document it read, with its _id
        ((JSONObject) cluster.get("metadata")).put("agentVersion", "1.2");
        // Inserting a document that already carries _id "c1" returns that id and overwrites the
        // stored record, as the count of 1 below shows.
        assertEquals("c1", repo.insert("clusters", cluster, "config_db"));
        cluster.put("name", "prod-2");
        // The same save-by-id path is taken when the document is passed as JSON text rather than
        // as a JSONObject.
        repo.insert("clusters", cluster.toJSONString(), "config_db");

        JSONArray all = repo.find("clusters", "config_db");
        // After three inserts with _id "c1", one record remains, holding the name from the last
        // insert and the agentVersion added to the middle one.
        assertEquals(1, all.size());
        JSONObject saved = (JSONObject) all.get(0);
        assertEquals("prod-2", saved.get("name"));
        assertEquals("1.2", ((JSONObject) saved.get("metadata")).get("agentVersion"));
    }

    @Test
    void aGeneratedIdComesBackAsItsHexStringAndFindsTheDocumentAgain() {
        // With a null database name and no _id, the repository generates an ObjectId and returns
        // it as a 24-character hex string.
        String id = repo.insert("optimization_actions", json("{\"actionType\":\"scale\"}"), null);
        assertTrue(ObjectId.isValid(id));

        repo.update("optimization_actions", id, json("{\"actionType\":\"resize\"}"), "config_db");
        // The hex id works as the lookup key for update and findById. The reads with null and with
        // "config_db" reach the same record, so null selects the config_db database.
        assertEquals("resize", repo.findById("optimization_actions", id, "config_db").get("actionType"));
        assertTrue(repo.existsById("optimization_actions", id, null));
        repo.deleteById("optimization_actions", id, null);
        // findById returns null once the document is gone.
        assertNull(repo.findById("optimization_actions", id, null));
    }

    @Test
    void updateTakesBareFieldsOrOperatorsAndSaysWhetherAnythingMatched() {
        repo.insert("cluster_costopt_config", "{\"_id\":\"c2\",\"configVersion\":\"v1\",\"hits\":1}", "config_db");
        JSONObject filter = json("{\"_id\":\"c2\"}");

        // A filter plus bare fields updates only those fields: hits stays 1 here, and the $inc
        // below raises it to 2.
        JSONObject bare = repo.update("cluster_costopt_config", "config_db", filter, json("{\"configVersion\":\"v2\"}"));
        // matchedCount is read through Number, because the stored numeric type is not fixed by
        // this test.
        assertEquals(1L, ((Number) bare.get("matchedCount")).longValue());
        assertEquals(true, bare.get("status"));

        // Operator documents are applied as given, so $set and $inc both take effect in one call.
        JSONObject operators = repo.update("cluster_costopt_config", "config_db", filter,
                json("{\"$set\":{\"syncStatus\":\"PENDING\"},\"$inc\":{\"hits\":1}}"));
        assertEquals(true, operators.get("status"));

        JSONObject stored = repo.findById("cluster_costopt_config", "c2", "config_db");
        assertEquals("v2", stored.get("configVersion"));
        assertEquals("PENDING", stored.get("syncStatus"));
        assertEquals(2L, stored.get("hits"));

        // No document matches the filter, so matchedCount is 0 and status is false. Status reports
        // a match, not an error.
        JSONObject none = repo.update("cluster_costopt_config", "config_db", json("{\"_id\":\"absent\"}"),
                json("{\"$set\":{\"x\":1}}"));
        assertEquals(0L, ((Number) none.get("matchedCount")).longValue());
        assertEquals(false, none.get("status"));
    }

    @Test
    void deletesByFilterInTheDefaultDatabase() {
        // Takes bson Documents rather than JSON. The second document has no lastUpdated field, and
        // the filter below never looks at it.
        repo.insertManyDocuments("AwsTagCache", List.of(new Document("accountName", "a1").append("lastUpdated", 5L),
                new Document("accountName", "a2")), null);
        assertEquals(5L, ((JSONObject) repo.findByFilter("AwsTagCache", "{\"accountName\":\"a1\"}", null).get(0))
                .get("lastUpdated"));

        repo.deleteByFilter("AwsTagCache", "{\"accountName\":\"a1\"}", null);
        // The write used a null database and the read names "config_db", so both reach the same
        // collection.
        JSONArray left = repo.find("AwsTagCache", "config_db");
        assertEquals(1, left.size());
        assertEquals("a2", ((JSONObject) left.get(0)).get("accountName"));
    }

    @Test
    void insertsIntoATimeSeriesCollectionItCreatesOnce() {
        // A fixed instant makes the expected timestamp string reproducible.
        Date at = new Date(1_700_000_000_000L);
        for (int i = 0; i < 2; i++) {
            // The loop calls this twice on purpose. The second call finds the time-series
            // collection already created and must still report status true. The two trailing
            // arguments are the timestamp and clusterId field names.
            JSONObject result = repo.insertManyDocumentsTimeSeries("workload_costs",
                    List.of(new Document("timestamp", at).append("clusterId", "c1").append("cost", i)),
                    "config_db", "timestamp", "clusterId");
            assertEquals(true, result.get("status"));
        }
        JSONArray points = repo.findByFilter("workload_costs", "{\"clusterId\":\"c1\"}", "config_db");
        assertEquals(2, points.size());
        // The Date comes back as its ISO-8601 instant string, the same text Instant.toString
        // produces.
        assertEquals(at.toInstant().toString(), ((JSONObject) points.get(0)).get("timestamp"));
    }

    @Test
    void findAllDataSourcesBindsEachRecordToItsCloudsClass() {
        // Three records are stored. The kubernetes_cnr one is of a type findAllDataSources does
        // not return, so only two come back, in insert order.
        repo.insert("dataSource", "{\"id\":\"1\",\"dataSourceType\":\"AWS\",\"dataSource\":{\"name\":\"aws1\","
                + "\"regions\":[\"us-east-1\"],\"awsKey\":{\"accessKey\":\"AK\",\"secretKey\":\"SK\"},"
                + "\"selectAuthMechanismOpt\":\"access_key\"},\"coc\":{\"vpaConfig\":[{\"namespace\":\"n\"}]}}", null);
        repo.insert("dataSource", "{\"id\":\"2\",\"dataSourceType\":\"AZURE\",\"dataSource\":{\"name\":\"az1\","
                + "\"tenantId\":\"t\",\"subscriptionIds\":[\"s1\"],\"allSubscriptionsSelected\":false}}", null);
        repo.insert("dataSource", "{\"id\":\"3\",\"dataSourceType\":\"kubernetes_cnr\",\"dataSource\":{\"name\":\"k\"}}", null);

        List<CloudDataSource<DataSource>> all = CommonUtil.findAllDataSources("dataSource");

        assertEquals(2, all.size());
        AwsDataSource aws = (AwsDataSource) all.get(0).getDataSource();
        assertEquals(DataSourceType.AWS, all.get(0).getDataSourceType());
        assertEquals("aws1", aws.getName());
        assertEquals(List.of("us-east-1"), aws.getRegions());
        assertEquals("SK", aws.getAwsKey().getSecretKey());
        // The coc section is bound as well, with vpaConfig entries readable as key/value maps.
        assertEquals("n", all.get(0).getCoc().getVpaConfig().get(0).get("namespace"));
        AzureDataSource azure = (AzureDataSource) all.get(1).getDataSource();
        assertEquals(DataSourceType.AZURE, azure.getDataSourceType());
        assertEquals("az1", azure.getName());
        assertEquals(List.of("s1"), azure.getSubscriptionIds());
    }
}
