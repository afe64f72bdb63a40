package com.dorrerio.spi.adapter;

import com.dorrerio.CloudDataSource;
import com.dorrerio.DataSource;
import com.dorrerio.aws.model.AwsDataSource;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.spi.DataService;
import com.dorrerio.spi.service.CostDataService;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.MetricDataService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Resolves and caches DataService implementations per data source name. Implementations are found
 * by reflection, so a new service only needs to live under com.dorrerio.spi and follow the naming
 * and constructor rules used below.
 */
public class DataServiceAdapter {

  private static final Logger log = LogManager.getLogger(DataServiceAdapter.class);

  // DataService classes found in the package
  private static final Set<Class<? extends DataService>> dataServiceClasses;

  // Cache each data service for each data source
  private static final Map<String, Map<Class<? extends DataService>, DataService>> dataServiceMap = new ConcurrentHashMap<>();

  static
  {
    // Runs once at class load. If scanning fails the set stays empty for the life of the class and
    // every lookup returns null.
    dataServiceClasses = loadCostDataServices();
  }

  /**
   * Retrieves all DataService implementations from the package.
   *
   * @return Set of DataService subtypes found in the package.
   */
  public static Set<Class<? extends DataService>> loadCostDataServices()
  {
    try
    {

      // The string is taken as a package prefix, so subpackages of com.dorrerio.spi are included.
      Reflections reflections = new Reflections("com.dorrerio.spi", new Scanner[] {});
      return reflections.getSubTypesOf(DataService.class);
    }
    catch (Exception e)
    {
      log.error("Failed to initialize DataSource mappings: {}", e.getMessage(), e);
      return Collections.emptySet(); // Return empty set on failure to prevent application stop
    }
  }

  /**
   * Instantiates the actual service class based on the resolved type.
   *
   * @param targetClass The class to be instantiated.
   * @param dataSource The data source passed to the constructor.
   * @return An instance of the appropriate service.
   */
  private static DataService createDataServiceInstance(Class<? extends DataService> targetClass, CloudDataSource<DataSource> dataSource)
  {
    try
    {

      // Each implementation must declare a constructor taking exactly a CloudDataSource. A class
      // without one is logged and yields null, which the caller filters out.
      Constructor<? extends DataService> constructor = targetClass.getDeclaredConstructor(CloudDataSource.class);
      return constructor.newInstance(dataSource);
    }
    catch (Exception e)
    {
      log.error("Error creating instance of {}: {}", targetClass.getSimpleName(), e.getMessage(), e);
    }
    return null;
  }

  /**
   * Checks if the actual class and desired class are assignable, after resolving any inheritance.
   *
   * @param actualClass The class to check.
   * @param expectedClass The desired class.
   * @return True if the classes are assignable, false otherwise.
   */
  private static boolean isAssignable(Class<?> actualClass, Class<?> expectedClass)
  {
    return  expectedClass.isAssignableFrom(actualClass);
  }

  /**
   * Finds the appropriate DataService implementation based on the DataSource type and dynamically resolves interfaces or hierarchies.
   *
   * @param desiredClass The desired service class or interface.
   * @param dataSource   The data source configuration.
   * @return An instance of the matching DataService or null if not found.
   */
  private static DataService findMatchingService(Class<? extends DataService> desiredClass, CloudDataSource<DataSource> dataSource)
  {
    // A class qualifies only if it is concrete, its simple name starts with the data source type
    // name ignoring case, and it is assignable to the requested type. The created instance must
    // also report the same type. If several classes qualify, the set's iteration order decides
    // which one is returned.
    return dataServiceClasses.stream().filter(cls -> !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())).filter(cls -> cls.getSimpleName().toLowerCase().startsWith(dataSource.getDataSourceType()
            .name().toLowerCase()))
            .filter(cls -> isAssignable(cls, desiredClass)).map(cls -> createDataServiceInstance(cls, dataSource)).filter(Objects::nonNull).filter(service -> service.getDataSourceType().equals(dataSource.getDataSourceType()))
            .findFirst().orElse(null);
  }

  private static DataService getDataService(Class<? extends DataService> serviceClass, CloudDataSource<DataSource> dataSource)
  {
    // Cached by data source name, then by service class, so data sources sharing a name share
    // instances. When the lookup yields null, computeIfAbsent records nothing, and the next call
    // searches again.
    return dataServiceMap.computeIfAbsent(dataSource.getDataSource().getName(), k -> new ConcurrentHashMap<>()).computeIfAbsent(serviceClass, k -> findMatchingService(serviceClass, dataSource));
  }

  public static MetricDataService getMetricDataService(CloudDataSource<DataSource> dataSource)
  {
    return (MetricDataService) getDataService(MetricDataService.class, dataSource);
  }

  public static CostDataService getCostDataService(CloudDataSource<DataSource> dataSource)
  {
    return (CostDataService) getDataService(CostDataService.class, dataSource);
  }

  public static CostSavingService getCostSavingService(CloudDataSource<DataSource> dataSource)
  {
    return (CostSavingService) getDataService(CostSavingService.class, dataSource);
  }

  public static MetricDataService getMetricDataService(String dataSourceName)
  {
    return (MetricDataService) getDataServiceByDataSourceName(MetricDataService.class, dataSourceName);
  }

  public static CostDataService getCostDataService(String dataSourceName)
  {
    return (CostDataService) getDataServiceByDataSourceName(CostDataService.class, dataSourceName);
  }

  public static CostSavingService getCostSavingService(String dataSourceName)
  {
    return (CostSavingService) getDataServiceByDataSourceName(CostSavingService.class, dataSourceName);
  }

  private static DataService getDataServiceByDataSourceName(Class<? extends DataService> serviceClass, String dataSourceName)
  {
    // dataSourceName must not be null. An unknown name returns null rather than throwing.
    Optional<CloudDataSource<DataSource>> opt = CommonUtil.findAllDataSources("dataSource").stream().filter(cloudDataSource -> dataSourceName.equals(cloudDataSource.getDataSource().getName())).findFirst();
    return opt.map(cloudDataSource -> getDataService(serviceClass, cloudDataSource)).orElse(null);
  }

  public static List<DataService> getAllService(CloudDataSource<DataSource> dataSource)
  {
    // Services that cannot be resolved are dropped, so the list may be shorter than the class
    // list.
    return getDataServicesClass(dataSource).stream().map(cls -> getDataService(cls, dataSource)).filter(Objects::nonNull).collect(Collectors.toList());
  }

  private static List<Class<? extends DataService>> getDataServicesClass(CloudDataSource<DataSource> dataSource)
  {
    // Only AWS data sources yield services. The cost services are offered only when a cost
    // management configuration is present.
    if (dataSource.getDataSource() instanceof AwsDataSource)
    {
      AwsDataSource awsDataSource = (AwsDataSource) dataSource.getDataSource();
      if (awsDataSource.getAwsCloudCostManagemetConfiguration() != null)
      {
        return Arrays.asList(MetricDataService.class, CostDataService.class, CostSavingService.class);
      }
      else
      {
        return Collections.singletonList(MetricDataService.class);
      }
    }
    return Collections.emptyList();
  }

}
