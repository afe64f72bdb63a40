/*
 * Carries the result of a metric data query: the list of per-metric results plus an integer code
 * and a status message. Lombok generates equals, hashCode, toString and both constructors. The
 * explicit accessors replace the ones that @Data would otherwise generate.
 */
package com.dorrerio.spi.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetMetricDataResponseDTO {



    private List<MetricDataResultDTO> metricDataResults;
    private int code;

    private String statusMessage;

    public List<MetricDataResultDTO> getMetricDataResults() {
        return metricDataResults;
    }

    public int getCode() {
        return code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setMetricDataResults(List<MetricDataResultDTO> metricDataResults) {
        this.metricDataResults = metricDataResults;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
