package com.dorrerio.kubeopt;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts mongo-java-server in memory on a free port, once per test JVM, and points the MongoDB
 * setting (system property mongodb.uri) at it before any Spring context starts.
 */
public final class TestMongo {

    private static MongoServer server;

    private TestMongo() {
    }

    public static synchronized void start() {
        if (server == null) {
            server = new MongoServer(new MemoryBackend());
            System.setProperty("mongodb.uri", server.bindAndGetConnectionString());
        }
    }
}
