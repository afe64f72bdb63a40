package com.dorrerio.spi.aws.service;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudfront.AmazonCloudFront;
import com.amazonaws.services.cloudfront.model.DefaultCacheBehavior;
import com.amazonaws.services.cloudfront.model.DistributionSummary;
import com.amazonaws.services.cloudfront.model.Origin;
import com.amazonaws.services.cloudfront.model.ViewerCertificate;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.ListRoleTagsRequest;
import com.amazonaws.services.identitymanagement.model.ListRoleTagsResult;
import com.amazonaws.services.identitymanagement.model.ListUserTagsRequest;
import com.amazonaws.services.identitymanagement.model.ListUserTagsResult;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.User;
import com.dorrerio.ccm.model.CloudResource;
import com.dorrerio.spi.CostSavingCloudClient;
import com.dorrerio.spi.aws.client.AwsCloudClient;
import com.dorrerio.spi.aws.client.impl.AwsCostSavingCloudClientImpl;
import com.dorrerio.spi.service.CostSavingService;
import com.dorrerio.spi.service.VMEvaluationService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovers CloudFront distributions, IAM users and IAM roles and turns each one into a
 * CloudResource. Each discover method keeps requesting pages until a response carries no
 * NextToken.
 */
public class AwsCostSavingService implements CostSavingService, VMEvaluationService {
	
	private static final Logger logger = LogManager.getLogger(AwsCostSavingService.class);
	private CostSavingCloudClient costSavingCloudClient;
	

	/**
	 * Returns one CloudResource per distribution that has an id. A null response on any page makes
	 * the whole call return null, and the pages already collected are dropped. Each distribution
	 * costs one extra ListTagsForResource call.
	 */
	public List<CloudResource> discoverRegionCloudfrontDistributions(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated CloudFront distribution discovery for region: {}", region);

	    // The same map is reused for every page. NextToken is added once a token comes back and is
	    // overwritten on each later page, but it is never removed.
	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    // getCloudClient() must return an AwsCloudClient, or this cast throws ClassCastException
	    // before any listing is done.
	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        // The listing goes through _retry. The cast sits inside the lambda, so it is evaluated
	        // on every attempt.
	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listCloudFrontDistributions(params)
	        );

	        // The caller gets null here, not an empty or partial list, and must handle that case.
	        if (described == null) {
	            logger.warn("No response from listCloudFrontDistributions for region: {}", region);
	            return null;
	        }

	        // The loop below needs the response to carry a Distributions list for every page.
	        List<DistributionSummary> distributions = (List<DistributionSummary>) described.get("Distributions");
	        // A missing token ends the do-while after this page has been processed.
	        nextToken = (String) described.get("NextToken");

	        for (DistributionSummary distribution : distributions) {
	            // The id becomes the resource id and the tail of the console link, so entries
	            // without one are skipped.
	            if (distribution == null || distribution.getId() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.CLOUDFRONT_DISTRIBUTION);
	            cr.setResourceId(distribution.getId());
	            // DISCOVERYTYPE together with RESOURCEKEY tells consumers which property names the
	            // resource id.
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "CLOUDFRONT");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, distribution.getDomainName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "DistributionId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("Status", distribution.getStatus());
	            cr.setProp("Enabled", distribution.isEnabled());
	            cr.setProp("DomainName", distribution.getDomainName());
	            cr.setProp("ARN", distribution.getARN());
	            
	            // Distribution Configuration Details
	            cr.setProp("Comment", distribution.getComment());
	            cr.setProp("PriceClass", distribution.getPriceClass().toString());
	            cr.setProp("HttpVersion", distribution.getHttpVersion().toString());
	            cr.setProp("WebACLId", distribution.getWebACLId());
	            cr.setProp("Staging", distribution.isStaging());
	            
	            // Aliases (CNAMEs)
	            if (distribution.getAliases() != null && distribution.getAliases().getItems() != null && !distribution.getAliases().getItems().isEmpty()) {
	                // Aliases is always set, as an empty list when there are none, so readers
	                // never meet a missing key. The items are copied into a new list.
	                cr.setProp("Aliases", new ArrayList<>(distribution.getAliases().getItems()));
	            } else {
	                cr.setProp("Aliases", new ArrayList<>());
	            }
	            
	            // Origin Configuration
	            if (distribution.getOrigins() != null && distribution.getOrigins().getItems() != null && !distribution.getOrigins().getItems().isEmpty()) {
	                // Only the first origin is recorded. Any further origins are not reflected in
	                // the properties.
	                Origin origin = distribution.getOrigins().getItems().get(0);
	                cr.setProp("OriginId", origin.getId());
	                cr.setProp("OriginDomainName", origin.getDomainName());
	                cr.setProp("OriginPath", origin.getOriginPath());
	                cr.setProp("OriginConnectionAttempts", origin.getConnectionAttempts());
	                cr.setProp("OriginConnectionTimeout", origin.getConnectionTimeout());
	                // This holds null, not false, when the origin has no OriginShield block.
	                cr.setProp("OriginShieldEnabled", origin.getOriginShield() != null ? origin.getOriginShield().getEnabled() : null);
	                cr.setProp("OriginAccessControlId", origin.getOriginAccessControlId());
	            }
	            
	            // Origin Groups
	            if (distribution.getOriginGroups() != null && distribution.getOriginGroups().getItems() != null && !distribution.getOriginGroups().getItems().isEmpty()) {
	                // This quantity is written only when at least one origin group item exists.
	                // Otherwise the key is absent.
	                cr.setProp("OriginGroupsQuantity", distribution.getOriginGroups().getQuantity());
	            }
	            
	            // Default Cache Behavior
	            if (distribution.getDefaultCacheBehavior() != null) {
	                DefaultCacheBehavior dcb = distribution.getDefaultCacheBehavior();
	                cr.setProp("DefaultCacheBehaviorTargetOriginId", dcb.getTargetOriginId());
	                cr.setProp("ViewerProtocolPolicy", dcb.getViewerProtocolPolicy());
	                cr.setProp("MinTTL", dcb.getMinTTL());
	                cr.setProp("DefaultTTL", dcb.getDefaultTTL());
	                cr.setProp("MaxTTL", dcb.getMaxTTL());
	                cr.setProp("Compress", dcb.isCompress());
	                cr.setProp("SmoothStreaming", dcb.isSmoothStreaming());
	                cr.setProp("FieldLevelEncryptionId", dcb.getFieldLevelEncryptionId());
	                
	                // AllowedMethods, TrustedSigners* and TrustedKeyGroups* are only set when the
	                // API returned item lists, so these keys can be absent.
	                if (dcb.getAllowedMethods() != null && dcb.getAllowedMethods().getItems() != null) {
	                    cr.setProp("AllowedMethods", new ArrayList<>(dcb.getAllowedMethods().getItems()));
	                }
	                
	                if (dcb.getTrustedSigners() != null && dcb.getTrustedSigners().getItems() != null) {
	                    cr.setProp("TrustedSignersEnabled", dcb.getTrustedSigners().isEnabled());
	                    cr.setProp("TrustedSignersItems", new ArrayList<>(dcb.getTrustedSigners().getItems()));
	                }
	                
	                if (dcb.getTrustedKeyGroups() != null && dcb.getTrustedKeyGroups().getItems() != null) {
	                    cr.setProp("TrustedKeyGroupsEnabled", dcb.getTrustedKeyGroups().isEnabled());
	                    cr.setProp("TrustedKeyGroupsItems", new ArrayList<>(dcb.getTrustedKeyGroups().getItems()));
	                }
	                
	                if (dcb.getForwardedValues() != null) {
	                    cr.setProp("ForwardedQueryString", dcb.getForwardedValues().isQueryString());
	                    // ForwardedCookies is null when ForwardedValues carries no cookie
	                    // settings.
	                    cr.setProp("ForwardedCookies", dcb.getForwardedValues().getCookies() != null ? 
	                        dcb.getForwardedValues().getCookies().getForward() : null);
	                }
	            }
	            
	            // Cache Behaviors (Additional behaviors beyond default)
	            if (distribution.getCacheBehaviors() != null) {
	                cr.setProp("CacheBehaviorsQuantity", distribution.getCacheBehaviors().getQuantity());
	            }
	            
	            // Custom Error Responses
	            if (distribution.getCustomErrorResponses() != null) {
	                cr.setProp("CustomErrorResponsesQuantity", distribution.getCustomErrorResponses().getQuantity());
	            }
	            
	            // SSL/TLS Configuration
	            if (distribution.getViewerCertificate() != null) {
	                ViewerCertificate vc = distribution.getViewerCertificate();
	                cr.setProp("ViewerCertCloudFrontDefaultCertificate", vc.isCloudFrontDefaultCertificate());
	                cr.setProp("ViewerCertSSLSupportMethod", vc.getSSLSupportMethod());
	                cr.setProp("ViewerCertMinimumProtocolVersion", vc.getMinimumProtocolVersion());
	                cr.setProp("ViewerCertCertificateSource", vc.getCertificateSource());
	            }
	            
	            // Restrictions (Geo-restriction)
	            if (distribution.getRestrictions() != null && distribution.getRestrictions().getGeoRestriction() != null) {
	                cr.setProp("GeoRestrictionType", distribution.getRestrictions().getGeoRestriction().getRestrictionType());
	                cr.setProp("GeoRestrictionQuantity", distribution.getRestrictions().getGeoRestriction().getQuantity());
	            }

	            // Fetch tags for the distribution
	            // Note: CloudFront tags require ARN and are fetched using ListTagsForResource
	            AmazonCloudFront cloudFrontClientForTags = awsClient.getCloudFront(region);
	            // A failed tag lookup does not stop discovery. RESTAGS is always set, as an empty
	            // map on failure.
	            try {
	                com.amazonaws.services.cloudfront.model.ListTagsForResourceRequest tagRequest = 
	                    new com.amazonaws.services.cloudfront.model.ListTagsForResourceRequest()
	                        .withResource(distribution.getARN());
	                
	                com.amazonaws.services.cloudfront.model.ListTagsForResourceResult tagResult = 
	                    cloudFrontClientForTags.listTagsForResource(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null && tagResult.getTags().getItems() != null) {
	                    for (com.amazonaws.services.cloudfront.model.Tag tag : tagResult.getTags().getItems()) {
	                        // If a key repeats, the later value replaces the earlier one in the
	                        // map.
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for CloudFront Distribution {}: {}", distribution.getId(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }

	            // The distribution summary carries no creation date,
	            // so the last modified time is used as a proxy
	            if (distribution.getLastModifiedTime() != null) {
	                // Milliseconds are turned into whole epoch seconds by integer division, so
	                // 1234567 ms becomes 1234 s.
	                cr.setProp("LastModified", distribution.getLastModifiedTime().getTime() / 1000);
	                cr.setProp("CreatedAt", distribution.getLastModifiedTime().getTime() / 1000);
	                cr.setProp("FirstSeen", distribution.getLastModifiedTime().getTime() / 1000);
	            } else {
	                // With no time from the API, CreatedAt and FirstSeen fall back to the
	                // discovery time. LastModified is left unset in that case.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/cloudfront/home?region=%s#distribution-settings:%s", 
	            		"https://console.aws.amazon.com", region, distribution.getId()));

	            logger.info("Discovered CloudFront Distribution: {}", distribution.getId());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed CloudFront distribution discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds the discovery calls through resourceDiscoveryCalls. Each call runs
	 * discoverRegionCloudfrontDistributions for the "region" parameter of its DiscoveryCall.
	 */
	public List<DiscoveryCall> cloudfrontDistributionDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionCloudfrontDistributions(region);
	        } catch (Exception e) {
	            logger.error("Error in CloudFront distribution discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            // Function cannot throw checked exceptions, so failures are wrapped in
	            // RuntimeException with the region and the original cause.
	            throw new RuntimeException("Error discovering CloudFront distributions for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    return resourceDiscoveryCalls(func);
	}

	/**
	 * Returns one CloudResource per IAM user that has a user name. A null page response makes the
	 * whole call return null, as for CloudFront. Each user costs one ListUserTags call.
	 */
	public List<CloudResource> discoverRegionIamUsers(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated IAM user discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listIamUsers(params)
	        );

	        if (described == null) {
	            logger.warn("No response from listIamUsers for region: {}", region);
	            return null;
	        }

	        List<User> users = (List<User>) described.get("Users");
	        nextToken = (String) described.get("NextToken");

	        for (User user : users) {
	            // The tag lookup and the console link are keyed by user name, so users without one
	            // are skipped.
	            if (user == null || user.getUserName() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.IAM);
	            // The resource id is the IAM UserId, not the user name. RESNAME and UserName both
	            // carry the name.
	            cr.setResourceId(user.getUserId());
	            // Users and roles share ResourceType.IAM, so DISCOVERYTYPE USER or ROLE is what
	            // tells them apart.
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "USER");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, user.getUserName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "UserId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("UserName", user.getUserName());
	            cr.setProp("Path", user.getPath());
	            cr.setProp("Arn", user.getArn());
	            
	            // Fetch tags for the user
	            AmazonIdentityManagement iamClientForTags = awsClient.getIAM(region);
	            // A failed tag lookup leaves an empty RESTAGS map and discovery goes on with the
	            // next user.
	            try {
	                ListUserTagsRequest tagRequest = new ListUserTagsRequest()
	                    .withUserName(user.getUserName());
	                ListUserTagsResult tagResult = iamClientForTags.listUserTags(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null) {
	                    for (com.amazonaws.services.identitymanagement.model.Tag tag : tagResult.getTags()) {
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for IAM User {}: {}", user.getUserName(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }
	            
	            // Set creation timestamp if available
	            if (user.getCreateDate() != null) {
	                // The value is stored in epoch seconds, truncated from milliseconds like the
	                // CloudFront timestamps.
	                cr.setProp("CreatedAt", user.getCreateDate().getTime() / 1000);
	                cr.setProp("FirstSeen", user.getCreateDate().getTime() / 1000);
	            } else {
	                // Without a create date, discovery time stands in, so CreatedAt can be later
	                // than the user's real creation.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/iam/home?#/users/%s", 
	            		"https://console.aws.amazon.com", user.getUserName()));

	            logger.info("Discovered IAM User: {}", user.getUserName());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed IAM user discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds a single DiscoveryCall for IAM users rather than one per region. The caller's region
	 * list is never consulted.
	 */
	public List<DiscoveryCall> iamUserDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionIamUsers(region);
	        } catch (Exception e) {
	            // Function cannot throw checked exceptions, so failures are wrapped in
	            // RuntimeException with the region and the cause.
	            logger.error("Error in IAM user discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            throw new RuntimeException("Error discovering IAM users for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    
	    // IAM is a global service, so only one region (US_EAST_1) is queried
	    List<DiscoveryCall> calls = new ArrayList<>();
	    DiscoveryCall dc = new DiscoveryCall();
	    Map<String, Object> param = new HashMap<>();
	    param.put("region", Regions.US_EAST_1.getName());
	    dc.setFunc(func);
	    dc.setParams(param);
	    calls.add(dc);
	    return calls;
	}

	/**
	 * Returns one CloudResource per IAM role that has a role name. A null page response makes the
	 * whole call return null. Each role costs one ListRoleTags call.
	 */
	public List<CloudResource> discoverRegionIamRoles(String region) throws Exception {
	    List<CloudResource> results = new ArrayList<>();
	    String nextToken = null;

	    logger.info("Starting paginated IAM role discovery for region: {}", region);

	    Map<String, Object> params = new HashMap<>();
	    params.put("MaxResults", 1000);
	    params.put("region", region);

	    AwsCloudClient awsClient = (AwsCloudClient) costSavingCloudClient.getCloudClient();
	    
	    do {
	        if (nextToken != null) {
	            params.put("NextToken", nextToken);
	        }

	        Map<String, Object> described = _retry(() -> 
	            ((AwsCostSavingCloudClientImpl) costSavingCloudClient).listIamRoles(params)
	        );

	        if (described == null) {
	            logger.warn("No response from listIamRoles for region: {}", region);
	            return null;
	        }

	        List<Role> roles = (List<Role>) described.get("Roles");
	        nextToken = (String) described.get("NextToken");

	        for (Role role : roles) {
	            // Roles are looked up for tags and linked in the console by name, so nameless
	            // entries are skipped.
	            if (role == null || role.getRoleName() == null) {
	                continue;
	            }

	            CloudResource cr = new CloudResource();
	            cr.setCds(awsClient.getAwsDataSource());
	            cr.setResourceType(CloudResource.ResourceType.IAM);
	            // The resource id is the RoleId. The name goes to RESNAME and RoleName.
	            cr.setResourceId(role.getRoleId());
	            cr.setProp(CloudResource.ResPropName.DISCOVERYTYPE.label, "ROLE");
	            cr.setProp(CloudResource.ResPropName.RESREGION.label, region);
	            cr.setProp(CloudResource.ResPropName.RESNAME.label, role.getRoleName());
	            cr.setProp(CloudResource.ResPropName.RESOURCEKEY.label, "RoleId");
	            cr.setProp(CloudResource.ResPropName.DATASOURCENAME.label, getDataSourceName());
	            cr.setProp(CloudResource.ResPropName.CUSTOMERRID.label, getCloudAccountId());

	            cr.setProp("RoleName", role.getRoleName());
	            cr.setProp("Path", role.getPath());
	            cr.setProp("Arn", role.getArn());
	            cr.setProp("MaxSessionDuration", role.getMaxSessionDuration());
	            
	            // Store assume role policy document if present
	            if (role.getAssumeRolePolicyDocument() != null) {
	                // The policy document is stored as the API returned it. The key is absent when
	                // there is none.
	                cr.setProp("AssumeRolePolicyDocument", role.getAssumeRolePolicyDocument());
	            }
	            
	            // Fetch tags for the role
	            AmazonIdentityManagement iamClientForTags = awsClient.getIAM(region);
	            // A failed tag lookup leaves an empty RESTAGS map and does not stop the loop.
	            try {
	                ListRoleTagsRequest tagRequest = new ListRoleTagsRequest()
	                    .withRoleName(role.getRoleName());
	                ListRoleTagsResult tagResult = iamClientForTags.listRoleTags(tagRequest);
	                Map<String, String> tagMap = new HashMap<>();
	                if (tagResult.getTags() != null) {
	                    for (com.amazonaws.services.identitymanagement.model.Tag tag : tagResult.getTags()) {
	                        tagMap.put(tag.getKey(), tag.getValue());
	                    }
	                }
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, tagMap);
	            } catch (Exception e) {
	                logger.warn("Failed to fetch tags for IAM Role {}: {}", role.getRoleName(), e.getMessage());
	                cr.setProp(CloudResource.ResPropName.RESTAGS.label, new HashMap<String, String>());
	            }
	            
	            // Set creation timestamp if available
	            if (role.getCreateDate() != null) {
	                // The value is stored in epoch seconds by integer division of the millisecond
	                // time.
	                cr.setProp("CreatedAt", role.getCreateDate().getTime() / 1000);
	                cr.setProp("FirstSeen", role.getCreateDate().getTime() / 1000);
	            } else {
	                // Without a create date, discovery time is used for both CreatedAt and
	                // FirstSeen.
	                long now = System.currentTimeMillis() / 1000;
	                cr.setProp("CreatedAt", now);
	                cr.setProp("FirstSeen", now);
	            }

	            // Setup cloud console link
	            cr.setProp("CloudConsoleLink", String.format("%s/iam/home?#/roles/%s", 
	            		"https://console.aws.amazon.com", role.getRoleName()));

	            logger.info("Discovered IAM Role: {}", role.getRoleName());
	            results.add(cr);
	        }

	    } while (nextToken != null);

	    logger.info("Completed IAM role discovery for region: {}. Total: {}", region, results.size());
	    return results;
	}

	/**
	 * Builds one DiscoveryCall for IAM roles, fixed to the region below, so roles are listed once
	 * per run.
	 */
	public List<DiscoveryCall> iamRoleDiscoveryCalls() throws Exception {
	    Function<DiscoveryCall, List<CloudResource>> func = (dcall) -> {
	        try {
	            String region = (String) dcall.getParam("region");
	            return discoverRegionIamRoles(region);
	        } catch (Exception e) {
	            logger.error("Error in IAM role discovery call for region {}: {}", 
	                dcall.getParam("region"), e.getMessage(), e);
	            // Failures are wrapped in RuntimeException, since the Function cannot throw
	            // checked exceptions.
	            throw new RuntimeException("Error discovering IAM roles for region: " + 
	                dcall.getParam("region"), e);
	        }
	    };
	    
	    // IAM is a global service, so only one region (US_EAST_1) is queried
	    List<DiscoveryCall> calls = new ArrayList<>();
	    DiscoveryCall dc = new DiscoveryCall();
	    Map<String, Object> param = new HashMap<>();
	    param.put("region", Regions.US_EAST_1.getName());
	    dc.setFunc(func);
	    dc.setParams(param);
	    calls.add(dc);
	    return calls;
	} 
}
