/*
 * Discovers CloudWatch metrics for an AWS account and keeps the lookup state built from them. The
 * constructor runs a NOOP authentication against the wrapped client's data source.
 * generateDimensionMap lists every metric of one namespace and name in a region, following page
 * tokens asynchronously, and indexes the results by dimension name and value. generateDimMap fills
 * subjectDimMap, which getSubkey reads, and generateResponseMap fills the HierarchyPosting, which
 * getRegions reads, so those lookups find nothing until the matching generate call has run.
 */
package com.dorrerio.spi.aws.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.cds.model.HierarchyPosting;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.common.util.CloudDataSourceUtils;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatch.model.CloudWatchException;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;
import software.amazon.awssdk.services.cloudwatch.model.Metric;

/**
 * Client class that uses an AwsCloudClient and implements MetricCloudClient to fetch AWS metrics.
 * It provides methods for authentication, obtaining AWS metrics, associated details of data source and handling errors.
 */

public class AwsMetricCloudClientImpl implements MetricCloudClient {
    
    private static Logger logger = LogManager.getLogger(AwsMetricCloudClientImpl.class);

    private AwsCloudClient awsCloudClient;

    public AwsMetricCloudClientImpl(CloudClient awsCloudClient) {

        // Throws ClassCastException unless the client given is an AwsCloudClient.
        this.awsCloudClient = (AwsCloudClient) awsCloudClient;
        hierPosts = new HierarchyPosting();
        // The authentication response is discarded here; callers that need it call
        // getAuthentication again.
        getAuthentication(this.awsCloudClient.getAwsDataSource(),OperationType.NOOP);
    }

    @Override
    public CloudClient getCloudClient() {
        return (CloudClient) awsCloudClient;
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.AWS;
    }

    /**
     * The outer key comes from CloudDataSourceUtils.generateDimMap and the inner key is the one
     * getSubkey is asked for; entries from later generateDimMap calls are added beside earlier
     * ones.
     */
    private ConcurrentMap<String, ConcurrentHashMap<String, String>> subjectDimMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
    private HierarchyPosting hierPosts;

    @Override
    public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
        return awsCloudClient.authentication(dataSource, operationType);
    }

    @Override
    public HierarchyPosting getHierarchyPosting() {
        return hierPosts;
    }

    /**
     * @param nsMetric is combination of namespace and metric name
     * @return list of regions related to nsMetric from cache
     */
    @Override
    public List<String> getRegions(String nsMetric, String account) {
        return hierPosts.getRegions(nsMetric, account);
    }

    @Override
    public ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> generateDimensionMap(String region, String metricName, String namespace) throws Exception {
        // Maps dimension name to dimension value to the positions of the metrics carrying that
        // pair in the listed response. For example, metric 0 with InstanceId=a and metric 1 with
        // InstanceId=a and Type=b give {InstanceId={a=[0,1]}, Type={b=[1]}}.
        ConcurrentHashMap<String, ConcurrentHashMap<String, List<Integer>>> dimKeyIndexMap = new ConcurrentHashMap<>();
        CloudWatchAsyncClient cloudClientObj = awsCloudClient.getCloudWatch(region);
        // listMets returns null on any failure, in which case an empty map is returned.
        ListMetricsResponse cloudClientMetricResponse = listMets(metricName, cloudClientObj,namespace);
        // Handle result.
        List<Metric> metrics = null;
        if (cloudClientMetricResponse != null)
            metrics = cloudClientMetricResponse.metrics();
        if (metrics != null) {
            for (int i = 0; i < metrics.size(); i++) {
                List<Dimension> dimensions = metrics.get(i).dimensions();
                if (dimensions != null) {
                    for (int j = 0; j < dimensions.size(); j++) {
                        String name = dimensions.get(j).name();
                        String value = dimensions.get(j).value();
                        ConcurrentHashMap<String, List<Integer>> valueMap = dimKeyIndexMap.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
                        valueMap.putIfAbsent(value, new ArrayList<>());
                        // A metric listing the same name and value twice adds its position twice.
                        valueMap.get(value).add(i);
                    }
                }
            }
        }
        return dimKeyIndexMap;
    }
    
    @Override
    public String getSubkey(String namespaceCpName, String innerkey) {
        String ret = null;
        // Returns null when either the outer key or the inner key is absent.
        ConcurrentHashMap<String, String> innermap = subjectDimMap.get(namespaceCpName);
        if (innermap != null) {
            ret = innermap.get(innerkey);
        }
        return ret;
    }

    @Override
    public void generateDimMap(SubjectContext subjects, List<MAttrCtx> mAttr, List<String> namespaceList) {
        //namespace-cpname-> subkey=dimkey subposting=dimval
        //<String namespace=cpname=subkey_selected, subposting_selected>
        ConcurrentMap<String, ConcurrentHashMap<String, String>> newDimMap = CloudDataSourceUtils.generateDimMap(subjects, mAttr, namespaceList);
        // putAll replaces, not merges, the inner map of any outer key already present.
        subjectDimMap.putAll(newDimMap);
    }

    @Override
    public void generateResponseMap(SubjectContext subjects, List<MAttrCtx> mAttr, List<String> namespaceList, String accountName) {
        //namespace-cpname-> subkey=dimkey subposting=dimval
        //<String namespace=cpname=subkey_selected, subposting_selected>
        try {
            // Passes this client so the posting can call back into it; any exception is logged and
            // not rethrown, so the caller gets no sign of failure.
            hierPosts.generatePostingList(this, subjects, mAttr, namespaceList);
        } catch (Exception e) {
            logger.error("Exception: {}", e.getMessage(), e);            
        }
    }


    /**
     * Blocks on the paged listing with join; any Exception, including the CompletionException join
     * throws for a failed page, is printed to standard error and turned into a null return.
     */
    public static ListMetricsResponse listMets(String metricName, CloudWatchAsyncClient awsCW, String namespace) throws CloudWatchException, NullPointerException {
        try {
            CompletableFuture<ListMetricsResponse> listMetricResponse = listMetsAsync(metricName, awsCW, namespace);
            return listMetricResponse.join();
        }catch (Exception e) {
            System.err.println("Error in fetching metrics : "+e.getMessage());
            return null;
        }
    }
    
    private static CompletableFuture<ListMetricsResponse> listMetsAsync(String metricName, CloudWatchAsyncClient awsCW, String namespace) throws CloudWatchException,NullPointerException {
        CompletableFuture<ListMetricsResponse> listMetricRes = new CompletableFuture<>();
        // A null token asks for the first page.
        fetchMetrics(namespace, metricName, null, awsCW, listMetricRes);
        return listMetricRes;
    }
    
    private static void fetchMetrics(String namespace, String metricName, String nextToken, CloudWatchAsyncClient awsCW, CompletableFuture<ListMetricsResponse> listMetricRes) {
        // Each page is requested with the same namespace and metric name filters; only the token
        // changes.
        ListMetricsRequest.Builder requestBuilder = ListMetricsRequest.builder().namespace(namespace).metricName(metricName);
        
        if(nextToken != null) {
            requestBuilder.nextToken(nextToken);
        }
        
        ListMetricsRequest request = requestBuilder.build();
        
        awsCW.listMetrics(request).whenComplete((response, exception) ->{
            if (exception != null){
                listMetricRes.completeExceptionally(exception);
            }else if (response.nextToken() != null) {
                CompletableFuture<ListMetricsResponse> rest = new CompletableFuture<>();
                fetchMetrics(namespace, metricName, response.nextToken(), awsCW, rest);
                rest.whenComplete((restRes, restEx) -> {
                    if (restEx != null) {
                        listMetricRes.completeExceptionally(restEx);
                    } else {
                        // This page's metrics go ahead of the later pages', so page order is kept:
                        // pages of 500, 500 and 20 give one response of 1020 metrics, built on the
                        // last page's response, whose token is null.
                        List<Metric> all = new ArrayList<>(response.metrics());
                        all.addAll(restRes.metrics());
                        listMetricRes.complete(restRes.toBuilder().metrics(all).build());
                    }
                });
            }else {
                // No more pages, complete the future
                listMetricRes.complete(response);
            }
        });
    }
}
