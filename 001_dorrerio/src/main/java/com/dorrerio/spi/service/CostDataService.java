/*
 * Declares cost-report access: report file info grouped by string key, downloading one key into a
 * local file with a boolean result, and the account id.
 */
package com.dorrerio.spi.service;

import com.dorrerio.spi.DataService;
import com.dorrerio.spi.dto.CloudBucketDataInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface CostDataService extends DataService {
    Map<String, List<CloudBucketDataInfo>> getReportFiles();
    boolean downloadReportFile(String key, File destination);
	String getAccountId() throws Exception;
}
