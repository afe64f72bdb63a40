/*
 * Finds a concrete BaseCloudClient implementation of a requested interface for a data source type
 * and builds it around a given CloudClient. The subtype set is scanned once under
 * com.dorrerio.spi, but results are not cached, so each getCloudClientImpl call constructs a new
 * instance.
 */
package com.dorrerio.spi.adapter;

import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.spi.BaseCloudClient;
import com.dorrerio.spi.CloudClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

public class CloudClientImplAdapter
{
    private static final Logger log = LogManager.getLogger(CloudClientImplAdapter.class);
    private static final Set<Class<? extends BaseCloudClient>> cloudClientClasses = loadCloudClients();

    private static Set<Class<? extends BaseCloudClient>> loadCloudClients()
    {
        try
        {
            Reflections reflections = new Reflections("com.dorrerio.spi");
            return reflections.getSubTypesOf(BaseCloudClient.class);
        } catch (Exception e)
        {
            log.error("Failed to initialize DataSource mappings: {}", e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    private static BaseCloudClient createDataServiceInstance(Class<? extends BaseCloudClient> targetClass, CloudClient cloudClient)
    {
        try
        {
            // Candidates need a constructor taking a CloudClient; if it is missing or throws, null
            // is returned and the class is skipped.
            Constructor<? extends BaseCloudClient> constructor = targetClass.getDeclaredConstructor(CloudClient.class);
            return constructor.newInstance(cloudClient);
        } catch (Exception e)
        {
            log.error("Error creating instance of {}: {}", targetClass.getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    private static boolean isAssignable(Class<?> actualClass, Class<?> expectedClass)
    {
        return expectedClass.isAssignableFrom(actualClass);
    }

    public static BaseCloudClient getCloudClientImpl(CloudClient cloudClient, Class<? extends BaseCloudClient> cloudClientImplClass, DataSourceType dataSourceType)
    {
        // Filters in this order: concrete class, simple name starting with the type name in any
        // case, assignable to the requested class, constructible, and reporting the same type.
        // Asking for CostCloudClient with type GCP picks the first class named Gcp... that
        // implements CostCloudClient; null means none qualified.
        return cloudClientClasses.stream().filter(cls -> !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())).filter(cls -> cls.getSimpleName().toLowerCase().startsWith(dataSourceType.name().toLowerCase())).filter(cls -> isAssignable(cls, cloudClientImplClass)).map(cls -> createDataServiceInstance(cls, cloudClient)).filter(Objects::nonNull).filter(service -> service.getDataSourceType() == dataSourceType).findFirst().orElse(null);
    }

}
