package com.dorrerio.kubeopt;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole service (KubeOptApplication) against mongo-java-server, with an empty config_db per test;
 * a subclass may name another start in its own @SpringBootTest.
 */
@SpringBootTest(classes = KubeOptApplication.class)
@AutoConfigureMockMvc
public abstract class ServiceTest {

    static {
        TestMongo.start();
    }

    /** An AWS data source with one VPA config for workload api in namespace default. */
    protected static final String AWS_DATA_SOURCE = """
            {"_id":"ds-1","id":"ds-1","dataSourceType":"AWS","dataSource":{"name":"aws-prod"},
             "coc":{"vpaConfig":[{"namespace":"default","workload":["api"],"mode":"Auto",
               "containers":[{"containerName":"api","minimumCpu":"100m","maximumCpu":"1",
                              "minimumMemory":"128Mi","maximumMemory":"1Gi"}]}],
             "kprList":[]}}""";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected MongoTemplate mongo;

    @BeforeEach
    void emptyDatabase() {
        TestMongo.start();
        mongo.getDb().drop();
    }

    protected void seed(String collection, String json) {
        mongo.getCollection(collection).insertOne(Document.parse(json));
    }

    protected Document findOne(String collection, String id) {
        return mongo.getCollection(collection).find(new Document("_id", id)).first();
    }

    protected void postJson(String url, String body) throws Exception {
        mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk());
    }

    /** Seeds the AWS data source and registers cluster c-001 "dev-eks" on it. */
    protected void registerDevEks() throws Exception {
        seed("dataSource", AWS_DATA_SOURCE);
        postJson("/v1/kubernetes/clusters/register",
                "{\"id\":\"c-001\",\"name\":\"dev-eks\",\"dataSourceName\":\"aws-prod\",\"eks\":{}}");
    }
}
