package com.dorrerio.spi.gcp.handler;

import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.monitoring.v3.Point;
import com.google.monitoring.v3.TimeSeries;
import com.google.monitoring.v3.TypedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts paged Cloud Monitoring results into one MetricDataResultDTO per time series.
 */
public class MetricDataResHandler {

    public GetMetricDataResponseDTO createResponse(MetricServiceClient.ListTimeSeriesPagedResponse gcpResponse, String cpmName,
                                                   List<List<SubjectTags>> tags, List<String> nameSpaceList,
                                                   String accountName, String region) {

        GetMetricDataResponseDTO responseDTO = new GetMetricDataResponseDTO();
        List<MetricDataResultDTO> metricDataResults = new ArrayList<>();
        int count = 0;

        // iterateAll fetches further pages on demand, so API errors can be thrown from this loop
        // and not only from the query call.
        for (TimeSeries timeSeries : gcpResponse.iterateAll()) {
            count++;
            MetricDataResultDTO resultDTO = new MetricDataResultDTO();

            // set metric type
            String metricType = timeSeries.getMetric().getType();
            resultDTO.setMetric(metricType);

            // The label is the series' values of the tag keys joined by ">", the form the caller
            // matches against the values of each tag list it sent, which come back as the tags.
            resultDTO.setLabel(buildLabel(timeSeries, tags));
            resultDTO.setTags(tags != null ? tags : new ArrayList<>());
            resultDTO.setDataSourceName(accountName);
            resultDTO.setRegion(region);

            List<Double> values = new ArrayList<>();
            List<Instant> timestamps = new ArrayList<>();

            // handle data points associated with the time-series
            for (Point point : timeSeries.getPointsList()) {
                TypedValue typedValue = point.getValue();
                double actualValue;

                // Every point becomes a double. INT64 values above 2^53 lose precision, and
                // booleans map to 1.0 or 0.0.
                switch (typedValue.getValueCase()) {
                    case DOUBLE_VALUE:
                        actualValue = typedValue.getDoubleValue();
                        break;
                    case INT64_VALUE:
                        actualValue = (double) typedValue.getInt64Value();
                        break;
                    case BOOL_VALUE:
                        actualValue = typedValue.getBoolValue() ? 1.0 : 0.0;
                        break;
                    default:
                        // Any other value type, such as a distribution or a string, aborts the
                        // whole conversion, not just this series.
                        throw new IllegalArgumentException("Unsupported data type: " + typedValue.getValueCase());
                }

                values.add(actualValue);

                // set timestamps associated with a particular point in the time-series
                timestamps.add(Instant.ofEpochSecond(point.getInterval().getStartTime().getSeconds()));
            }

            // set computed values
            resultDTO.setValues(values);

            // set computed timestamps
            resultDTO.setTimestamps(timestamps);

            // add the whole MetricDataResultDTO to the result list
            metricDataResults.add(resultDTO);
        }

        responseDTO.setMetricDataResults(metricDataResults);
        // Code 200 is set whenever the loop completes, including when no series matched and the
        // result list is empty.
        responseDTO.setCode(200);
        responseDTO.setStatusMessage("Success");
        return responseDTO;
    }

    /**
     * Takes the keys of the first tag list (all lists share them) and looks each up in the
     * series' resource labels, then its metric labels; keys the series lacks are left out.
     */
    private String buildLabel(TimeSeries timeSeries, List<List<SubjectTags>> tags) {
        List<String> values = new ArrayList<>();
        if (tags != null && !tags.isEmpty()) {
            for (SubjectTags tag : tags.get(0)) {
                String value = timeSeries.getResource().getLabelsMap().getOrDefault(tag.getKey(),
                        timeSeries.getMetric().getLabelsMap().get(tag.getKey()));
                if (value != null) {
                    values.add(value.trim());
                }
            }
        }
        return String.join(">", values);
    }
}
