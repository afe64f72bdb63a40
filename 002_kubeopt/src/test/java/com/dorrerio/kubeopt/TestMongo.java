package com.dorrerio.kubeopt;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts mongo-java-server in memory on a free port, once per test JVM, and points the MongoDB
 * setting (system property mongodb.uri) at it: before any Spring context starts, and again before
 * each test, as other tests of the JVM point it elsewhere.
 */
public final class TestMongo {

    private static String uri;

    private TestMongo() {
    }

    public static synchronized void start() {
        if (uri == null) {
            uri = new MongoServer(new MemoryBackend()).bindAndGetConnectionString();
        }
        System.setProperty("mongodb.uri", uri);
    }
}
