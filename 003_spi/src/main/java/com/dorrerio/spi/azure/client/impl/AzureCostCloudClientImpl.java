/*
 * Finds and downloads Azure cost-export report files held in a Blob Storage container. The
 * constructor casts the given client to AzureCloudClient and authenticates once. Every later call
 * reads the export name, container, directory and connection string from that client's data
 * source. getReportFiles lists the candidate blobs once through collectBlobs, then groups them
 * with findReportsByFormat, trying compressed CSV first and snappy parquet second.
 * downloadReportFile fetches one named blob from the same container into a local file.
 */
package com.dorrerio.spi.azure.client.impl;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.aws.service.exception.ReportFilesNotFoundException;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.client.AbstractCostCloudClient;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import java.io.File;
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

public class AzureCostCloudClientImpl extends AbstractCostCloudClient implements CostCloudClient {

	private static final Logger logger = LogManager.getLogger(AzureCostCloudClientImpl.class);

	/**
	 * Set only in the constructor. The cast there throws ClassCastException for any other
	 * CloudClient type, so construction fails instead of storing the wrong client.
	 */
	private AzureCloudClient azureCloudClient;

	public AzureCostCloudClientImpl(CloudClient azureCloudClient) {
		super();
		this.azureCloudClient = (AzureCloudClient) azureCloudClient;
		// Authentication runs once at construction, with OperationType.NOOP against the client's
		// own data source; the returned response is not inspected here.
		getAuthentication(this.azureCloudClient.getAzureDataSource(), OperationType.NOOP);
	}

	public DataSourceType getDataSourceType() {
		return DataSourceType.AZURE;
	}

	public CloudClient getCloudClient() {
		return (CloudClient) azureCloudClient;

	}

	@Override
	public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
		return azureCloudClient.authentication(dataSource, operationType);
	}

	@Override
	public String getAccountId() throws Exception {
		// Subscription ids are joined with commas, for example ids a and b give "a,b".
		return String.join(",", azureCloudClient.getAzureDataSource().getSubscriptionIds());
	}

	@Override
	public Map<String, List<CloudBucketDataInfo>> getReportFiles() {
		logger.info("going to get report files from azure clouds for this data source: {}",
				azureCloudClient.getAzureDataSource());

		String exportName = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getExportName();
		String storageContainer = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getStorageContainer();
		String storageDirectory = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getStorageDirectory();
		String storageAccConnection = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getStorageAccConnection();

		logger.info(
				"Fetching report files from azure where exportName: {}, storageContainer: {}, storageDirectory: {}",
				exportName, storageContainer, storageDirectory);

		// A listing failure is thrown from here as the storage error, not as
		// ReportFilesNotFoundException below.
		List<BlobItem> blobList = collectBlobs(storageContainer, storageDirectory, storageAccConnection);

		// CSV archives take precedence: parquet is tried only if no csv.gz or csv.zip blob
		// produced a group, so a directory holding both formats returns only the CSV groups. An
		// exception inside findReportsByFormat also yields an empty map and so triggers the
		// fallback.
		Map<String, List<CloudBucketDataInfo>> reports = findReportsByFormat(blobList, ".*\\.csv\\.(gz|zip)$");
		if (reports.isEmpty()) {
			reports = findReportsByFormat(blobList, ".*\\.snappy\\.parquet$");
		}
		// Reached when neither format produced a group, which includes an empty listing under the
		// prefix.
		if (reports.isEmpty()) {
			throw new ReportFilesNotFoundException("CUR Report files not found in azure where exportName: " + exportName
					+ ", storageContainer:" + storageContainer + ", storageDirectory: " + storageDirectory);
		}
		return reports;
	}

	private List<BlobItem> collectBlobs(String storageContainer, String storageDirectory,
			String storageAccConnection) {
		try {
			// A fresh service client is built from the connection string on every call; nothing is
			// cached between getReportFiles and downloadReportFile.
			BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
					.connectionString(storageAccConnection).buildClient();

			BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(storageContainer);

			// The prefix limits the listing to the storage directory, and the stream below pulls
			// every page. String.matches tests the whole name, hence the leading .*:
			// "d/part.csv.gz" and "d/part.snappy.parquet" pass, "d/manifest.json" does not.
			PagedIterable<BlobItem> blobs = containerClient
					.listBlobs(new ListBlobsOptions().setPrefix(storageDirectory), null);

			// Keep both csv archives and parquet files so the parquet fallback can find them
			return StreamSupport.stream(blobs.spliterator(), false)
					.filter(blob -> blob.getName().matches(".*\\.(csv\\.(gz|zip)|snappy\\.parquet)$"))
					.collect(Collectors.toList());

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error collecting objects from Azure storage bucket data where storageDirectory: {}: {}",
					storageDirectory, e.getMessage(), e);
			// A bad connection string, a missing container or a listing error all end here and are
			// rethrown.
			throw e;
		}
	}

	/**
	 * Groups blob names matching formatPattern by the key getCommonDateGroup returns, and skips a
	 * blob when that key is null. Each entry records the name and the blob's last-modified time
	 * moved to UTC. Any exception discards the groups built so far and returns an empty map, which
	 * getReportFiles reads as no files of this format.
	 */
	private Map<String, List<CloudBucketDataInfo>> findReportsByFormat(List<BlobItem> blobs, String formatPattern) {
		Map<String, List<CloudBucketDataInfo>> reports = new HashMap<>();
		try {
			for (BlobItem blob : blobs) {
				String fileName = blob.getName();
				String commonDateGroup = getCommonDateGroup(fileName, formatPattern);
				if (commonDateGroup == null) {
					continue;
				}

				// Blobs sharing a key collect in one list in listing order. A missing properties
				// object or timestamp throws here and empties the whole result through the catch
				// below.
				reports.computeIfAbsent(commonDateGroup, k -> new ArrayList<>())
						.add(CloudBucketDataInfo.builder()
								.fileName(fileName)
								.lastModifiedTime(
										blob.getProperties().getLastModified().atZoneSameInstant(ZoneOffset.UTC))
								.build());
			}
		} catch (Exception e) {
			logger.error("Error while formating reports with {}: {}", formatPattern, e.getMessage(), e);
			reports = new HashMap<>();
		}
		return reports;
	}

	@Override
	public boolean downloadReportFile(String reportName, File targetFile) {

		String storageContainer = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getStorageContainer();

		String storageAccConnection = azureCloudClient.getAzureDataSource().getAzureCloudCostManagementConfiguration()
				.getStorageAccConnection();

		BlobServiceClient blobServiceClient = new BlobServiceClientBuilder().connectionString(storageAccConnection)
				.buildClient();

		BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(storageContainer);

		BlobClient blobClient = containerClient.getBlobClient(reportName);
		// The true flag overwrites an existing target file. Download errors propagate as SDK
		// exceptions, so the method returns only after the file is written, and its result is
		// always true.
		blobClient.downloadToFile(targetFile.getAbsolutePath(), true);
		return true;
	}
}
