package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.ccm.utils.ConfigConstants;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the MongoDB database of a name and the repository over it. Where MongoDB is comes
 * from one setting: the system property mongodb.uri, else the environment variable MONGODB_URI,
 * else mongodb://localhost:27017. One client is kept per address and shared by every caller.
 */
public class DBManagerFactory {
    public static final String URI_PROPERTY = "mongodb.uri";
    public static final String URI_ENV = "MONGODB_URI";
    public static final String DEFAULT_URI = "mongodb://localhost:27017";

    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private final String dbName;

    private DBManagerFactory(String dbName) {
        this.dbName = dbName;
    }

    /**
     * The manager of the default database, ConfigConstants.getMongodbName().
     */
    public static DBManagerFactory getDBManagerInstance() {
        return getDBManagerInstance(null);
    }

    /**
     * The manager of the named database; null means the default one.
     */
    public static DBManagerFactory getDBManagerInstance(String dbName) {
        return new DBManagerFactory(dbName == null ? ConfigConstants.getMongodbName() : dbName);
    }

    /**
     * The MongoDB database of this manager. No connection is made until it is first used.
     */
    public MongoDatabase getDBConnection() {
        return CLIENTS.computeIfAbsent(getMongoUri(), MongoClients::create).getDatabase(dbName);
    }

    /**
     * The repository of the program, which takes the database with each call.
     */
    public CrudRepository getRepository() {
        return CrudRepository.getInstance("MONGO");
    }

    /**
     * The connection string of THE MongoDB setting.
     */
    public static String getMongoUri() {
        String uri = System.getProperty(URI_PROPERTY);
        if (uri == null || uri.isBlank()) {
            uri = System.getenv(URI_ENV);
        }
        return uri == null || uri.isBlank() ? DEFAULT_URI : uri;
    }
}
