/*
 * Spring Data maps this class to the pods collection, the same collection that BulkWriteService
 * writes through raw maps. The class declares no id field. clusterId has no getter or setter, so
 * only the mapping layer can set it. The other fields are plain values with matching accessors.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "pods")
public class PodDoc {

    private String clusterId;

    private WorkloadOwner workloadOwner;

    private String dataSourceName;

    private String clusterName;

    private String podNamePrefix;

    /**
     * Held as a short, so its range is -32768 to 32767.
     */
    private short count;

    private String status;

    public WorkloadOwner getWorkloadOwner() {
        return workloadOwner;
    }

    public void setWorkloadOwner(WorkloadOwner workloadOwner) {
        this.workloadOwner = workloadOwner;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getPodNamePrefix() {
        return podNamePrefix;
    }

    public void setPodNamePrefix(String podNamePrefix) {
        this.podNamePrefix = podNamePrefix;
    }

    public short getCount() {
        return count;
    }

    public void setCount(short count) {
        this.count = count;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
