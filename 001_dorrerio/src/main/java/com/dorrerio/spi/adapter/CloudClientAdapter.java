/*
 * Looks up a CloudClient for a DataSource by reflection. Every concrete CloudClient subtype found
 * at class load is a candidate. The first one whose simple name starts with the data source type
 * name, that builds from a DataSource constructor, and that reports the same type wins. Results
 * are memoised per data source name, so a later data source with the same name reuses the first
 * client.
 */
package com.dorrerio.spi.adapter;

import com.dorrerio.DataSource;
import com.dorrerio.spi.CloudClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

/**
 * Resolves one CloudClient per data source name by scanning subtypes under com.dorrerio.spi, and
 * caches it.
 */
public class CloudClientAdapter {

    private static final Logger log = LogManager.getLogger(CloudClientAdapter.class);

    /**
     * Scanned once when the class initialises; an empty set here means no data source ever
     * resolves.
     */
    private static final Set<Class<? extends CloudClient>> CloudClientClasses = loadCloudClients();

    private static final Map<String, CloudClient> cloudClientMap = new ConcurrentHashMap<>();
    
    private static Set<Class<? extends CloudClient>> loadCloudClients() {
        try {
            Reflections reflections = new Reflections("com.dorrerio.spi");
            return reflections.getSubTypesOf(CloudClient.class);
        } catch (Exception e) {
            log.error("Failed to initialize DataSource mappings: {}", e.getMessage(), e);
            return Collections.emptySet(); // Return an empty set to avoid null issues
        }
    }

    private static CloudClient createDataServiceInstance(Class<? extends CloudClient> targetClass, DataSource dataSource) {

        try {
            // Candidates need a constructor taking exactly a DataSource; any failure to find or
            // run it is logged and yields null, so the stream skips the class.
            Constructor<? extends CloudClient> constructor = targetClass.getDeclaredConstructor(DataSource.class);

            return constructor.newInstance(dataSource);
        }
        catch (Exception e) {
            log.error("Error creating instance of {}: {}", targetClass.getSimpleName(), e.getMessage(), e);
        }

        return null;
    }

    private static CloudClient findMatchingService(DataSource dataSource) 
    {
        // The name match is a case-insensitive prefix, so type GCP accepts GcpCloudClient but also
        // any other class starting with gcp. The set's iteration order decides among several
        // matches.
        return CloudClientClasses
                .stream()
                .filter(cls -> !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) 
                .filter(cls -> cls.getSimpleName().toLowerCase().startsWith(dataSource.getDataSourceType().name().toLowerCase()))
                .peek(System.out::println)
                .map(cls -> createDataServiceInstance(cls, dataSource)) 
                .filter(Objects::nonNull) 
                .filter(service -> service.getDataSourceType().equals(dataSource.getDataSourceType())) 
                .findFirst()
                .orElse(null); 
    }

    public static CloudClient getCloudClient(DataSource dataSource)
    {
        // If no class matches, computeIfAbsent stores nothing for the null result, so the scan
        // repeats on the next call for that name.
        return cloudClientMap.computeIfAbsent(dataSource.getName(), k -> findMatchingService(dataSource));
    }

}
