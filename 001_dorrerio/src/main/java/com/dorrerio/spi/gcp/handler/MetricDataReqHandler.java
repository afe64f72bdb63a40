/*
 * Builds and runs Cloud Monitoring time-series queries. createRequest turns a metric type, a
 * millisecond time window and an alignment period into a ListTimeSeriesRequest scoped to one
 * project. executeQuery sends that request through the MetricServiceClient held by the
 * GcpCloudClient behind a MetricCloudClient. It returns the paged response that
 * MetricDataResHandler.createResponse iterates.
 */
package com.dorrerio.spi.gcp.handler;

import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.monitoring.v3.Aggregation;
import com.google.monitoring.v3.ListTimeSeriesRequest;
import com.google.monitoring.v3.TimeInterval;
import com.google.protobuf.Duration;
import com.google.protobuf.Timestamp;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricDataReqHandler {

    private static Logger logger = LogManager.getLogger(MetricDataReqHandler.class);

    /**
     * Helper method to create a GCP ListTimeSeriesRequest from provided parameters
     */
    public ListTimeSeriesRequest createRequest(String region, long st, long et, int viewBy,
                                               List<List<SubjectTags>> tags, List<String> nameSpaceList,
                                               String accountName, String cpmName, String projectId) {

        // viewBy is taken as a number of seconds for the alignment period; for example, 300
        // requests points aligned into 5-minute buckets.
        Aggregation aggregation = Aggregation.newBuilder()
            .setAlignmentPeriod(Duration.newBuilder().setSeconds(viewBy).build())
            .build();

        StringBuilder metric = new StringBuilder();
        // Produces a filter of the form metric.type="<cpmName>", so the query matches series of
        // exactly that metric type.
        metric.append("metric.type=\"").append(cpmName).append("\"");

        // convert ms to sec
        st /= 1000;
        // Integer division truncates the milliseconds, for example 90500 ms becomes 90 s, because
        // protobuf Timestamps are set here in whole seconds.
        et /= 1000;

        // Sets the resource name to projects/<projectId> and sends the FULL view so returned
        // series carry their points, not only their descriptors.
        ListTimeSeriesRequest request = ListTimeSeriesRequest.newBuilder()
            .setName("projects/" + projectId)
            .setFilter(metric.toString())
            .setInterval(TimeInterval.newBuilder()
                .setStartTime(Timestamp.newBuilder().setSeconds(st).build())
                .setEndTime(Timestamp.newBuilder().setSeconds(et).build())
                .build())
            .setView(ListTimeSeriesRequest.TimeSeriesView.FULL)
            .setAggregation(aggregation)
            .build();

        return request;
    }

    /**
     * Method to execute the query against GCP Cloud Monitoring API
     */
    public MetricServiceClient.ListTimeSeriesPagedResponse executeQuery(MetricCloudClient mcc, ListTimeSeriesRequest gcpRequest, String accountName) {
        // Any failure inside the try is caught, including a ClassCastException when the client
        // behind mcc is not a GcpCloudClient.
        try {
            // Extract GcpCloudClient from the generic MetricCloudClient
            GcpCloudClient gcpCloudClient = (GcpCloudClient) mcc.getCloudClient();

            // Retrieve the pre-initialized MetricServiceClient
            MetricServiceClient metricServiceClient = gcpCloudClient.getMetricClient();

            // Execute the request using the MetricServiceClient
            MetricServiceClient.ListTimeSeriesPagedResponse response = metricServiceClient.listTimeSeries(gcpRequest);

            // Return the response
            return response;

        } catch (Exception e) {
            // Only the exception message is logged here; the full exception travels on as the
            // cause of the rethrown error.
            logger.error("Error executing GCP query: {}", e.getMessage());
            // Wraps the failure in an unchecked exception so callers need no throws clause. Pages
            // after the first are fetched while the response is iterated, so their errors surface
            // outside this try.
            throw new RuntimeException("Failed to execute GCP query", e);
        }
    }
}
