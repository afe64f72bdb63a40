// Stand-in for the MongoDB server (config_db) that MongoCrudRepository, DBManagerFactory and the
// kubeopt service use: it starts mongo-java-server, an in-memory server of the MongoDB wire
// protocol, on this machine and keeps it running. Nothing is kept on disk.
package com.dorrerio.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Usage: MongoStandIn [port], port 27017 by default. Point the programs at it with
 * -Dmongodb.uri=mongodb://localhost:PORT (or MONGODB_URI).
 */
public class MongoStandIn {
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on mongodb://localhost:" + port);
        Thread.currentThread().join();
    }
}
