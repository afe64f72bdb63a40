/*
 * Locates and downloads AWS cost export files stored in S3 for the data source held by the wrapped
 * AwsCloudClient. getReportFiles reads the bucket, path prefix and export name from the data
 * source's cost management configuration, then moves the bucket's region to the front of the data
 * source's region list. It lists the newest object per grouping key under each export subfolder
 * and groups matching file names by the date group that getCommonDateGroup returns, trying
 * compressed CSV before Snappy Parquet. downloadReportFile fetches a chosen key from the same
 * bucket into a local file, and the account id comes from an STS caller-identity call.
 */
package com.dorrerio.spi.aws.client.impl;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.common.constant.OperationType;
import com.dorrerio.spi.CloudClient;
import com.dorrerio.spi.CostCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.service.exception.aws.cost.BucketNameValidationError;
import com.dorrerio.spi.aws.service.exception.aws.cost.BucketNotFoundException;
import com.dorrerio.spi.client.AbstractCostCloudClient;
import com.dorrerio.spi.dto.CloudBucketDataInfo;
import com.dorrerio.spi.dto.DataSourceOpResponse;

import java.io.File;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;

public class AwsCostCloudClientImpl extends AbstractCostCloudClient implements CostCloudClient {

    private static final Logger logger = LogManager.getLogger(AwsCostCloudClientImpl.class);
    private static final String DEFAULT_BUCKET_PREFIX = "reports";
    private static final String DEFAULT_REPORT_NAME = "cloud-report";
    private static final String DEFAULT_S3_REGION_NAME = Region.US_EAST_1.id();

    private AwsCloudClient awsCloudClient;

    /**
     * The cast requires an AwsCloudClient. Authentication runs once at construction with
     * OperationType.NOOP, and its response is not kept.
     */
    public AwsCostCloudClientImpl(CloudClient awsCloudClient) {
        this.awsCloudClient = (AwsCloudClient) awsCloudClient;
        this.getAuthentication(this.awsCloudClient.getAwsDataSource(), OperationType.NOOP);
    }

    public DataSourceType getDataSourceType() {
        return DataSourceType.AWS;
    }

    public CloudClient getCloudClient() {
        return (CloudClient) awsCloudClient;
    }

    @Override
    public DataSourceOpResponse getAuthentication(DataSource dataSource, OperationType operationType) {
        return this.awsCloudClient.authentication(dataSource, operationType);
    }

    @Override
    public String getAccountId() {
        // The account is that of the credentials in use, as reported by STS, not one read from
        // configuration.
        GetCallerIdentityResult response = this.awsCloudClient.getSTS().getCallerIdentity(new GetCallerIdentityRequest());
        return response.getAccount();
    }

    @Override
    public Map<String, List<CloudBucketDataInfo>> getReportFiles() {
        logger.info("going to get report files from aws clouds for this data source: {}",
                this.awsCloudClient.getAwsDataSource());
        String bucketName = this.awsCloudClient.getAwsDataSource().getAwsCloudCostManagemetConfiguration()
                .getExportAWSS3BucketName();

        String prefix = this.awsCloudClient.getAwsDataSource().getAwsCloudCostManagemetConfiguration()
                .getExportPathPrefix();

        // A missing prefix defaults to "reports", and one trailing slash is dropped because a "/"
        // is appended when listing, so "exports/" and "exports" list the same path.
        if (prefix == null) {
            prefix = DEFAULT_BUCKET_PREFIX;
        }
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        
        String reportName = this.awsCloudClient.getAwsDataSource().getAwsCloudCostManagemetConfiguration()
                .getExportName();
        if (reportName == null) {
            reportName = DEFAULT_REPORT_NAME;
        }
        String region = getBucketRegion(bucketName);
        // Removing and reinserting at index 0 keeps the bucket's region first without duplicating
        // it. The region list must be mutable.
        if (this.awsCloudClient.getAwsDataSource().getRegions().contains(region)) {
            this.awsCloudClient.getAwsDataSource().getRegions().remove(region);
        }
        this.awsCloudClient.getAwsDataSource().getRegions().add(0, region);
        
        Map<String, List<S3ObjectSummary>> s3ObjectSummary = collectS3Objects(bucketName, prefix, reportName);
        // The compressed CSV pattern is tried first; Parquet is searched only when no CSV or zip
        // file matched, so a mix of both formats yields only the CSV group.
        Map<String, List<CloudBucketDataInfo>> reports = findReportsByFormat(s3ObjectSummary,
                ".*\\.csv\\.(gz|zip)$");
        if (reports.isEmpty()) {
            reports = findReportsByFormat(s3ObjectSummary, ".*\\.snappy\\.parquet$");
        }
        if (reports.isEmpty()) {
            logger.error("Report files for report {} not found in bucket {}", reportName, bucketName);
        }
        return reports;
    }

    // Keeps, per report file with its date part stripped, only the most recently modified object
    private Map<String, List<com.amazonaws.services.s3.model.S3ObjectSummary>> collectS3Objects(String bucketName,
                                                                                                String prefix,
                                                                                                String reportName) {
        Map<String, List<com.amazonaws.services.s3.model.S3ObjectSummary>> result = new HashMap<>();
        result.put("Contents", new ArrayList<>());
        // The delimiter makes this first listing return the immediate subfolders under
        // prefix/reportName/ as common prefixes rather than the objects themselves.
        ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request()
                .withBucketName(bucketName)
                .withPrefix(prefix + "/" + reportName + "/")
                .withDelimiter("/");

        ListObjectsV2Result resp = this.awsCloudClient.getS3().listObjectsV2(listObjectsRequest);

        // Each subfolder keeps its own newest-object map, so identical keys in different
        // subfolders never compete.
        for (String commonPrefix : resp.getCommonPrefixes()) {
            Map<String, com.amazonaws.services.s3.model.S3ObjectSummary> lastObjectsMap = new HashMap<>();
            ListObjectsV2Request listObjectsByPrefix = new ListObjectsV2Request()
                    .withBucketName(bucketName)
                    .withPrefix(commonPrefix);
            ListObjectsV2Result respByPrefix;
            do {
            respByPrefix = this.awsCloudClient.getS3().listObjectsV2(listObjectsByPrefix);
            for (com.amazonaws.services.s3.model.S3ObjectSummary objectSummary : respByPrefix.getObjectSummaries()) {
                String path = objectSummary.getKey();
                // The folder placeholder object, whose key equals the prefix itself, is not a
                // report file.
                if (path.equals(commonPrefix)) {
                    continue;
                }
                // The segment between the subfolder prefix and the first occurrence of the report
                // name is taken as the day part. The first GROUP_DATES_PATTERNS regex that finds a
                // match is then removed from it.
                String day = path.split(commonPrefix)[1].split(reportName)[0];
                if (day != null && !day.isEmpty()) {
                    for (String rgx : GROUP_DATES_PATTERNS) {
                        Pattern pattern = Pattern.compile(rgx);
                        Matcher matcher = pattern.matcher(day);
                        if (matcher.find()) {
                            day = day.replaceAll(rgx, "");
                            break;
                        }
                    }
                }
                // Whatever remains of the day part is cut from the full path. Objects whose paths
                // reduce to the same key count as one file, and the later LastModified wins. An
                // empty day part leaves the path unchanged.
                String key = path.replace(day, "");
                com.amazonaws.services.s3.model.S3ObjectSummary lastObj = lastObjectsMap.get(key);

                if (lastObj == null || lastObj.getLastModified().before(objectSummary.getLastModified())) {
                    lastObjectsMap.put(key, objectSummary);
                }
            }
            // The continuation token is set before the loop test, so each pass fetches the next
            // page until the listing is no longer truncated.
            listObjectsByPrefix.setContinuationToken(respByPrefix.getNextContinuationToken());
            } while (respByPrefix.isTruncated());
            // All winners from every subfolder go into the single "Contents" list that
            // findReportsByFormat reads.
            result.get("Contents").addAll(lastObjectsMap.values());
        }

        return result;
    }

    private String getBucketRegion(String bucketName) {
        try {
            String bucketLocation = awsCloudClient.getS3().getBucketLocation(bucketName);
            // the v1 SDK reports a us-east-1 bucket as "US"
            return bucketLocation == null || "US".equals(bucketLocation) ? DEFAULT_S3_REGION_NAME : bucketLocation;
        } catch (AmazonS3Exception e) {
            new BucketNotFoundException(String.format("Bucket %s not found", bucketName));
        } catch (IllegalArgumentException e) {
            new BucketNameValidationError(String.format("Bucket name %s has incorrect format", bucketName));
        }
        // When the location lookup fails, us-east-1 is used as the region.
        return DEFAULT_S3_REGION_NAME;
    }

    /**
     * Each object key is passed with the format regex to getCommonDateGroup; keys for which it
     * returns null are skipped, and the rest are grouped under its result with their UTC
     * last-modified time.
     */
    public Map<String, List<CloudBucketDataInfo>> findReportsByFormat(Map<String, List<S3ObjectSummary>> s3Objects, String formatPattern) {
        Map<String, List<CloudBucketDataInfo>> reports = new HashMap<>();
        try {
            List<S3ObjectSummary> objectSummaries = s3Objects.get("Contents");
            for (S3ObjectSummary report : objectSummaries) {
                String fileName = report.getKey();
                String commonDateGroup = getCommonDateGroup(fileName, formatPattern);
                if (commonDateGroup == null) {
                    continue;
                }
                reports.computeIfAbsent(commonDateGroup, k -> new ArrayList<>())
                        .add(CloudBucketDataInfo.builder()
                                .fileName(fileName)
                                .lastModifiedTime(report.getLastModified().toInstant().atZone(ZoneOffset.UTC))
                                .build());
            }
        } catch (Exception e) {
            // Any failure empties the whole result rather than returning a partial grouping, which
            // in getReportFiles leads to the Parquet retry or the not-found log.
            reports = new HashMap<>();
        }

        return reports;
    }

    @Override
    public boolean downloadReportFile(String reportName, File file) {
        try {
            String bucketName = this.awsCloudClient.getAwsDataSource().getAwsCloudCostManagemetConfiguration().getExportAWSS3BucketName();
            // reportName is an S3 object key from the configured export bucket, and the object's
            // content is written into the given file.
            this.awsCloudClient.getS3().getObject(new GetObjectRequest(bucketName, reportName), file);
        } catch (Exception e) {
            logger.error("Exception occure due to : {}", e.getMessage(), e);
            // Every failure is logged and reported as false, so callers must check the result
            // rather than catch an exception.
            return false;
        }

        return true;
    }
}
