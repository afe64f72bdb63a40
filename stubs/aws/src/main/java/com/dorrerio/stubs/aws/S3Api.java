/*
 * Part of the AWS stand-in (see AwsStandIn): the S3 REST API (XML) over the seed's buckets and objects,
 * path-style (/bucket/key) or virtual-hosted (bucket.localhost).
 */
package com.dorrerio.stubs.aws;

import com.dorrerio.stubs.aws.AwsStandIn.Request;
import com.dorrerio.stubs.aws.AwsStandIn.Response;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bucket listing, location, ACL (public when the seed says publicAcl), policy status, public access
 * block, tagging, object listing (v1 and v2, with prefix, delimiter and paging) and object download.
 * An object's bytes are its seed content, gzip- or zip-packed when its key ends in .gz or .zip.
 */
final class S3Api {

    /**
     * Routes each S3 request by bucket, key and query flag to a read-only answer from the seed;
     * the HTTP method is checked only for HEAD, so a PUT or DELETE gets the same answer as a GET,
     * where S3 would write or remove.
     */
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String ALL_USERS = "http://acs.amazonaws.com/groups/global/AllUsers";

    private final Inventory inventory;

    S3Api(Inventory inventory) {
        this.inventory = inventory;
    }

    Response handle(Request request) {
        String path = request.decodedPath();
        String hostName = request.host.replaceFirst(":\\d+$", "");
        String bucketName;
        String key;
        if (hostName.endsWith(".localhost")) {
            bucketName = hostName.substring(0, hostName.length() - ".localhost".length());
            key = path;
        } else {
            int slash = path.indexOf('/');
            bucketName = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        if (bucketName.isEmpty()) {
            return listBuckets(request);
        }
        JsonNode bucket = bucket(bucketName);
        if (bucket == null) {
            return request.error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        if (!key.isEmpty()) {
            return object(request, bucket, key);
        }
        if ("HEAD".equals(request.method)) {
            return Response.text(200, "application/xml", "").header("x-amz-bucket-region", Inventory.bucketRegion(bucket));
        }
        if (request.query.containsKey("location")) {
            String region = Inventory.bucketRegion(bucket);
            return Response.xml(200, new Xml().raw("<LocationConstraint xmlns=\"" + NS + "\">")
                    .raw("us-east-1".equals(region) ? "" : region).close("LocationConstraint"));
        }
        if (request.query.containsKey("acl")) {
            return acl(bucket);
        }
        if (request.query.containsKey("policyStatus")) {
            if (!bucket.has("policyPublic")) {
                return request.error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
            }
            return Response.xml(200, new Xml().open("PolicyStatus", NS)
                    .leaf("IsPublic", bucket.path("policyPublic").asBoolean()).close("PolicyStatus"));
        }
        if (request.query.containsKey("publicAccessBlock")) {
            if (!bucket.has("publicAccessBlock")) {
                return request.error(404, "NoSuchPublicAccessBlockConfiguration", "The public access block configuration was not found");
            }
            return Response.xml(200, new Xml().open("PublicAccessBlockConfiguration", NS)
                    .body(bucket.get("publicAccessBlock"), "member").close("PublicAccessBlockConfiguration"));
        }
        if (request.query.containsKey("tagging")) {
            if (bucket.path("tagSet").isEmpty()) {
                return request.error(404, "NoSuchTagSet", "The TagSet does not exist");
            }
            Xml xml = new Xml().open("Tagging", NS).open("TagSet");
            Inventory.tags(bucket.path("tagSet")).forEach((k, v) -> xml.open("Tag").leaf("Key", k).leaf("Value", v).close("Tag"));
            return Response.xml(200, xml.close("TagSet").close("Tagging"));
        }
        return listObjects(request, bucket);
    }

    private JsonNode bucket(String name) {
        for (JsonNode bucket : inventory.list("s3")) {
            if (bucket.path("name").asText().equals(name)) {
                return bucket;
            }
        }
        return null;
    }

    private Response listBuckets(Request request) {
        Xml xml = new Xml().open("ListAllMyBucketsResult", NS);
        owner(xml, "Owner").open("Buckets");
        for (JsonNode bucket : inventory.list("s3")) {
            xml.open("Bucket").leaf("Name", bucket.path("name").asText())
                    .leaf("CreationDate", bucket.path("creationDate").asText("2024-01-01T00:00:00.000Z")).close("Bucket");
        }
        return Response.xml(200, xml.close("Buckets").close("ListAllMyBucketsResult"));
    }

    private Xml owner(Xml xml, String element) {
        // The owner ID is the account ID here, while S3 reports a canonical user ID that differs
        // from it.
        return xml.open(element).leaf("ID", inventory.accountId()).leaf("DisplayName", "owner-" + inventory.accountId()).close(element);
    }

    /** The owner has full control; a bucket whose seed says publicAcl also grants AllUsers READ. */
    private Response acl(JsonNode bucket) {
        Xml xml = new Xml().open("AccessControlPolicy", NS);
        owner(xml, "Owner").open("AccessControlList").open("Grant")
                .raw("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">")
                .leaf("ID", inventory.accountId()).close("Grantee").leaf("Permission", "FULL_CONTROL").close("Grant");
        if (bucket.path("publicAcl").asBoolean()) {
            xml.open("Grant").raw("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\">")
                    .leaf("URI", ALL_USERS).close("Grantee").leaf("Permission", "READ").close("Grant");
        }
        return Response.xml(200, xml.close("AccessControlList").close("AccessControlPolicy"));
    }

    /** ListObjectsV2 (list-type=2, continuation-token) or ListObjects (marker), with prefix and delimiter. */
    private Response listObjects(Request request, JsonNode bucket) {
        boolean v2 = "2".equals(request.query.get("list-type"));
        boolean urlEncode = "url".equals(request.query.get("encoding-type"));
        String prefix = request.query.getOrDefault("prefix", "");
        String delimiter = request.query.get("delimiter");
        // max-keys is not capped here, whereas S3 returns at most 1000 keys per page whatever is
        // asked.
        int maxKeys = Integer.parseInt(request.query.getOrDefault("max-keys", "1000"));
        String after = v2 ? request.query.getOrDefault("continuation-token", request.query.getOrDefault("start-after", ""))
                : request.query.getOrDefault("marker", "");

        List<JsonNode> contents = new ArrayList<>();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        String last = null;
        boolean truncated = false;
        List<JsonNode> objects = new ArrayList<>();
        bucket.path("objects").forEach(objects::add);
        objects.sort((a, b) -> a.path("key").asText().compareTo(b.path("key").asText()));
        for (JsonNode object : objects) {
            String key = object.path("key").asText();
            boolean listedBefore = key.compareTo(after) <= 0
                    || (delimiter != null && !delimiter.isEmpty() && after.endsWith(delimiter) && key.startsWith(after));
            if (!key.startsWith(prefix) || listedBefore) {
                continue;
            }
            int cut = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (common != null && commonPrefixes.contains(common)) {
                continue;
            }
            if (contents.size() + commonPrefixes.size() == maxKeys) {
                truncated = true;
                break;
            }
            if (common != null) {
                commonPrefixes.add(common);
                last = common;
            } else {
                contents.add(object);
                last = key;
            }
        }
        Xml xml = new Xml().open("ListBucketResult", NS).leaf("Name", bucket.path("name").asText())
                .leaf("Prefix", enc(prefix, urlEncode)).leaf("MaxKeys", maxKeys).leaf("IsTruncated", truncated);
        if (delimiter != null) {
            xml.leaf("Delimiter", enc(delimiter, urlEncode));
        }
        if (urlEncode) {
            xml.leaf("EncodingType", "url");
        }
        if (v2) {
            xml.leaf("KeyCount", contents.size() + commonPrefixes.size());
            if (truncated) {
                // The continuation token is the last listed key or common prefix in plain text,
                // not an opaque token as S3 issues.
                xml.leaf("NextContinuationToken", last);
            }
        } else {
            xml.leaf("Marker", enc(after, urlEncode));
            if (truncated) {
                xml.leaf("NextMarker", enc(last, urlEncode));
            }
        }
        for (JsonNode object : contents) {
            byte[] content = content(object);
            xml.open("Contents").leaf("Key", enc(object.path("key").asText(), urlEncode))
                    .leaf("LastModified", lastModified(object).toString())
                    .leaf("ETag", "\"" + etag(content) + "\"").leaf("Size", content.length)
                    .leaf("StorageClass", "STANDARD").close("Contents");
        }
        for (String common : commonPrefixes) {
            xml.open("CommonPrefixes").leaf("Prefix", enc(common, urlEncode)).close("CommonPrefixes");
        }
        return Response.xml(200, xml.close("ListBucketResult"));
    }

    private Response object(Request request, JsonNode bucket, String key) {
        for (JsonNode object : bucket.path("objects")) {
            if (object.path("key").asText().equals(key)) {
                byte[] content = content(object);
                // Accept-Ranges is advertised but no Range header is read, so a GET gets the whole
                // object with 200, unlike S3, which answers a range with 206; Content-Type is
                // always application/octet-stream rather than the object's stored type.
                Response response = new Response(200, "application/octet-stream", "HEAD".equals(request.method) ? new byte[0] : content)
                        .header("ETag", "\"" + etag(content) + "\"")
                        .header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified(object).atZone(ZoneOffset.UTC)))
                        .header("Accept-Ranges", "bytes");
                if ("HEAD".equals(request.method)) {
                    response.header("Content-Length", String.valueOf(content.length));
                }
                return response;
            }
        }
        return request.error(404, "NoSuchKey", "The specified key does not exist.");
    }

    private static Instant lastModified(JsonNode object) {
        return Instant.parse(object.path("lastModified").asText("2024-01-01T00:00:00Z"));
    }

    /** The object's bytes: its seed text, packed as its key's suffix says. */
    static byte[] content(JsonNode object) {
        String key = object.path("key").asText();
        byte[] text = object.path("content").asText("").getBytes(StandardCharsets.UTF_8);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (key.endsWith(".gz")) {
                try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                    gz.write(text);
                }
                return out.toByteArray();
            }
            if (key.endsWith(".zip")) {
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    String name = key.substring(key.lastIndexOf('/') + 1);
                    zip.putNextEntry(new ZipEntry(name.substring(0, name.length() - 4)));
                    zip.write(text);
                    zip.closeEntry();
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text;
    }

    private static String etag(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String value, boolean urlEncode) {
        return urlEncode && value != null ? URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20") : value;
    }
}
