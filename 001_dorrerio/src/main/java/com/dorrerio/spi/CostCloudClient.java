/*
 * Reads the account id, lists report files grouped under string keys, and downloads one report
 * path into a local directory.
 */
package com.dorrerio.spi;

import com.dorrerio.spi.dto.CloudBucketDataInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface CostCloudClient extends BaseCloudClient {
    
    public String getAccountId() throws Exception;

    public Map<String, List<CloudBucketDataInfo>> getReportFiles();
    
    public boolean downloadReportFile(String reportPath, File dataDir);
}
