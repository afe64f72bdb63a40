/*
 * Lists GCP billing export files in a Cloud Storage bucket, groups them for later processing and
 * downloads single files. The constructor casts the given client to GcpCloudClient and runs
 * authentication with OperationType.NOOP before any other call. getReportFiles reads the bucket
 * name and prefix from the data source configuration and lists the matching blobs once. It then
 * groups them by the key that getCommonDateGroup returns, preferring compressed CSV and falling
 * back to snappy parquet. Listing or grouping failures are logged and become empty results, which
 * getReportFiles turns into ReportFilesNotFoundException.
 */
package com.dorrerio.spi.gcp.client.impl;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.aws.service.exception.ReportFilesNotFoundException;
import com.dorrerio.spi.client.AbstractCostCloudClient;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.DataSourceOpResponse;
import com.dorrerio.spi.gcp.client.GcpCloudClient;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcpCostCloudClientImpl extends AbstractCostCloudClient implements CostCloudClient {
	private static final Logger logger = LogManager.getLogger(GcpCostCloudClientImpl.class);
	private GcpCloudClient gcpCloudClient;

	public GcpCostCloudClientImpl(CloudClient gcpCloudClient) {
		// A client that is not a GcpCloudClient fails here with ClassCastException; the
		// authentication response on the next line is discarded.
		this.gcpCloudClient = (GcpCloudClient) gcpCloudClient;
		this.getAuthentication(this.gcpCloudClient.getGcpDataSource(), OperationType.NOOP);
	}

	public DataSourceType getDataSourceType() {
		return DataSourceType.GCP;
	}

	public CloudClient getCloudClient() {
		return (CloudClient) this.gcpCloudClient;
	}

	@Override
	public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
		return this.gcpCloudClient.authentication(dataSource, operationType);
	}

	@Override
	public String getAccountId() throws Exception {
		// A name such as "projects/my-proj" becomes "my-proj"; replace removes every occurrence of
		// the prefix, not only a leading one.
		return this.gcpCloudClient.getProjectDetails().getName().replace("projects/", "");
	}

	@Override
	public Map<String, List<CloudBucketDataInfo>> getReportFiles() {
		Map<String, List<CloudBucketDataInfo>> reports;
		logger.info("going to get report files from gcp clouds for this data source: {}",
				this.gcpCloudClient.getGcpDataSource());

		String bucketName = this.gcpCloudClient.getGcpDataSource().getGcpCloudCostManagemetConfiguration()
				.getExportBucketName();
		String bucketPrefix = this.gcpCloudClient.getGcpDataSource().getGcpCloudCostManagemetConfiguration()
				.getExportBucketPrefix();

		logger.info("Fetching report files from bucket: {}, prefix: {}", bucketName, bucketPrefix);

		// The blob list is fetched once and reused by both format passes, so the bucket is listed
		// a single time.
		List<Blob> blobList = collectGCPObjects(bucketName, bucketPrefix);
		reports = findReportsByFormat(blobList, ".*\\.csv\\.(gz|zip)$");

		if (reports.isEmpty()) {
			// Parquet is tried only when no CSV group was found, so a bucket holding both formats
			// yields only the CSV groups.
			reports = findReportsByFormat(blobList, ".*\\.snappy\\.parquet$");
		}

		if (reports.isEmpty()) {
			throw new ReportFilesNotFoundException("CUR Report files not found in bucket: {}" + bucketName);
		}
		return reports;
	}

	private List<Blob> collectGCPObjects(String bucketName, String bucketPrefix) {
		try {
			Bucket bucket = this.gcpCloudClient
					.getStorageClient(this.gcpCloudClient.getGcpDataSource().getProjectId())
					.get(bucketName);

			// A missing bucket gives an empty list, which makes getReportFiles throw rather than
			// return an empty map.
			if (bucket == null) {
				logger.error("GCP Bucket {} not found.", bucketName);
				return Collections.emptyList();
			}

			Page<Blob> blobs = bucket.list(Storage.BlobListOption.prefix(bucketPrefix));
			// iterateAll walks every result page, and the filter keeps only names ending in
			// .csv.gz, .csv.zip or .snappy.parquet.
			return StreamSupport.stream(blobs.iterateAll().spliterator(), false)
					.filter(blob -> blob.getName().matches(".*\\.(csv\\.(gz|zip)|snappy\\.parquet)$")).collect(Collectors.toList());

		} catch (Exception e) {
			logger.error("Error collecting objects from GCS bucket {}: {}", bucketName, e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	private Map<String, List<CloudBucketDataInfo>> findReportsByFormat(List<Blob> blobs, String formatPattern) {
		Map<String, List<CloudBucketDataInfo>> reports = new HashMap<>();

		try {
			for (Blob blob : blobs) {
				var fileName = blob.getName();
				var commonDateGroup = getCommonDateGroup(fileName, formatPattern);

				// Files for which getCommonDateGroup returns null under this pattern are left out
				// of every group.
				if (commonDateGroup == null) {
					continue; // skip non-matching files
				}

				// Files sharing a group key land in one list; the update time is converted to UTC
				// so all entries carry the same offset.
				reports.computeIfAbsent(commonDateGroup, k -> new ArrayList<>())
						.add(CloudBucketDataInfo.builder().fileName(fileName)
								.lastModifiedTime(
										blob.getUpdateTimeOffsetDateTime().atZoneSameInstant(ZoneOffset.UTC))
								.build());
			}
		} catch (Exception e) {
			logger.error("Error while formating reports with {}: {}", formatPattern, e.getMessage(), e);
			// Any failure discards the partly built map, so the caller gets either every group or
			// none.
			reports = new HashMap<>();
		}

		return reports;
	}


	@Override
	public boolean downloadReportFile(String reportName, File targetFile) {
		var bucketName = this.gcpCloudClient.getGcpDataSource().getGcpCloudCostManagemetConfiguration()
				.getExportBucketName();

		Blob blob = null;
		try {
			blob = this.gcpCloudClient
					.getStorageClient(this.gcpCloudClient.getGcpDataSource().getProjectId())
					.get(bucketName, reportName);
		} catch (IOException e) {
			// An IOException is logged with its cause and the call returns false.
			logger.error("Error creating storage client to download {} from bucket {}: {}", reportName, bucketName,
					e.getMessage(), e);
			return false;
		}

		// Storage.get returns null for an object that does not exist, which is reported as false
		// rather than as an exception.
		if (blob == null) {
			logger.error("GCP object {} not found in bucket {}.", reportName, bucketName);
			return false;
		}

		// Exceptions thrown while downloading are not caught here and reach the caller instead of
		// producing false.
		blob.downloadTo(targetFile.toPath());
		return true;
	}

}
