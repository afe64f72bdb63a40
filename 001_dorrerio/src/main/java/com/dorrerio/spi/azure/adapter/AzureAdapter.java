package com.dorrerio.spi.azure.adapter;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.monitor.query.models.MetricsQueryOptions;
import com.azure.monitor.query.models.MetricsQueryResult;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.resources.models.Subscription;
import com.dorrerio.azure.model.AzureDataSource;
import com.dorrerio.azure.model.AzureResourceDTO;
import com.dorrerio.azure.model.AzureSubscriptionDTO;
import com.dorrerio.common.constant.CacheType;
import com.dorrerio.common.constant.MetadataType;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.spi.MetricCloudClient;
import com.dorrerio.spi.adapter.CacheManagerService;
import com.dorrerio.spi.adapter.ConcurrentTaskExecutor;
import com.dorrerio.spi.azure.client.AzureCloudClient;
import com.dorrerio.spi.azure.handler.AzureMetricHierarchyResHandler;
import com.dorrerio.spi.azure.handler.AzureMetricsRequestHandler;
import com.dorrerio.spi.azure.handler.AzureMetricsResponseHandler;
import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.tsdb.bufferresponse.dto.data.SummaryData;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.ResponseData;
import com.dorrerio.tsdb.dto.data.ResponseGraphData;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.data.TimeStampDetails;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureAdapter {
	
	private MetricCloudClient metricCloudClient;
	
	private static Logger logger = LogManager.getLogger(AzureAdapter.class);
	/**
	 * This is initialized when the class loads, so a failure in the factory prevents the class
	 * from being used at all.
	 */
	public static CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

	public AzureAdapter(MetricCloudClient metricCloudClient) {
		super();
		this.metricCloudClient = metricCloudClient;
	}

	public GetMetricDataResponseDTO getCloudMetricData(String accountName, String cpmName, List<List<SubjectTags>> tags, long st, long et, int timeGrainInSeconds) {
		GetMetricDataResponseDTO responseDTO = new GetMetricDataResponseDTO();
		List<MetricsQueryResult> queryResults = fetchAzureMetricData(accountName, cpmName, tags, st, et, timeGrainInSeconds, responseDTO);
		if (queryResults != null) {
			parseAzureMetricResultToDTO(queryResults, responseDTO);
		}	
		return responseDTO;
	}

	/**
	 * Fetches metric data from Azure Monitor using the provided parameters.
	 * 
	 * This method runs Azure Monitor queries for multiple resources concurrently and returns the results.
	 *
	 * @param accountName The Azure subscription or account name.
	 * @param cpmName The Cloud Performance Metric name to query (e.g., "Transactions", "BytesSent").
	 * @param tags List of tags to filter the resources.
	 * @param st Start time in epoch milliseconds.
	 * @param et End time in epoch milliseconds.
	 * @param timeGrainInSeconds Aggregation time grain in seconds (e.g., 60 for 1-minute intervals).
	 * @param responseDTO object to update with status and error details if needed.
	 * @return List of successfully fetched MetricsQueryResult objects, or null if an error occurred.
	 */
	public List<MetricsQueryResult> fetchAzureMetricData(String accountName, String cpmName, List<List<SubjectTags>> tags, long st, long et, int timeGrainInSeconds, GetMetricDataResponseDTO responseDTO) {
		// Any exception in building or running the queries is reported through responseDTO and a
		// null return.
		try {
			// Prepare Azure query parameters
			List<String> metricNames = Arrays.asList(cpmName);
			// Epoch milliseconds are converted to UTC offsets as required by the query options.
			OffsetDateTime startTime = Instant.ofEpochMilli(st).atOffset(ZoneOffset.UTC);
			OffsetDateTime endTime = Instant.ofEpochMilli(et).atOffset(ZoneOffset.UTC);
			List<String> aggregationTypes = Arrays.asList("Average");

			// Get client credentials and handlers
			ClientSecretCredential credential = ((AzureCloudClient) metricCloudClient.getCloudClient()).getClientSecretCredential("global");
			AzureMetricsRequestHandler requestHandler = new AzureMetricsRequestHandler();
			AzureMetricsResponseHandler responseHandler = new AzureMetricsResponseHandler(credential);

			MetricsQueryOptions options = requestHandler.createRequest(metricNames, startTime, endTime, timeGrainInSeconds, aggregationTypes);

			// Setup concurrent execution
			ConcurrentTaskExecutor executor = ConcurrentTaskExecutor.getInstance();

			List<Callable<MetricsQueryResult>> metricQueryTasks = new ArrayList<>();

			// Extract resource IDs from tags
			List<String> resourceIds = new ArrayList<>();
			if (tags != null) {
				for (List<SubjectTags> innerList : tags) {
					if (innerList != null && !innerList.isEmpty()) {
						for (SubjectTags tag : innerList) {
							// The key is matched case-insensitively, and only the first resourceid
							// tag in each inner list is used. Inner lists without one contribute
							// no query.
							if ("resourceid".equalsIgnoreCase(tag.getKey())) {
								resourceIds.add(tag.getValue());
								break;
							}
						}
					}
				}
			}

			// Create tasks for each resource
			for (String rid : resourceIds) {
				// All tasks share one options object and one response handler.
				metricQueryTasks.add(() -> responseHandler.executeQuery(rid, metricNames, options));
			}

			// Execute tasks and handle results
			List<ConcurrentTaskExecutor.Result<MetricsQueryResult>> metricQueryResults = executor.runTasks(metricQueryTasks);

			// Failed tasks are dropped without marking the response while at least one task
			// succeeds, so partial results still end in code 200 from the parser. If every task
			// fails, the error is reported through responseDTO and null is returned.
			List<MetricsQueryResult> successfulMetrics = metricQueryResults.stream().filter(ConcurrentTaskExecutor.Result::isSuccess).map(ConcurrentTaskExecutor.Result::getResult).collect(Collectors.toList());

			if (!metricQueryResults.isEmpty() && successfulMetrics.isEmpty()) {
				responseDTO.setCode(500);
				responseDTO.setStatusMessage("Failed to fetch Azure metrics: all metric queries failed");
				return null;
			}

			return successfulMetrics;

		} catch (Exception e) {
			logger.error("Exception occurred while executing Azure metrics query", e);
			// A null return tells the caller to skip parsing and keep this error status.
			responseDTO.setCode(500);
			responseDTO.setStatusMessage("Failed to fetch Azure metrics: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Parses API response to build controller formatted DTO.
	 * @param queryResults
	 * @param responseDTO
	 */
	public void parseAzureMetricResultToDTO(List<MetricsQueryResult> queryResults, GetMetricDataResponseDTO responseDTO) {

		List<MetricDataResultDTO> resultList = new ArrayList<>();

		for (MetricsQueryResult queryResult : queryResults) {
			queryResult.getMetrics().forEach(metric -> {
				MetricDataResultDTO dto = new MetricDataResultDTO();
				dto.setMetric(metric.getMetricName());
				dto.setId(metric.getId());
				dto.setLabel(metric.getId());
				dto.setAggregation("Average");

				List<Double> values = new ArrayList<>();
				List<Instant> timestamps = new ArrayList<>();

				// All time series of a metric are flattened into a single value list and a single
				// timestamp list.
				metric.getTimeSeries().forEach(timeSeries -> {
					timeSeries.getValues().forEach(dataPoint -> {
						Double average = dataPoint.getAverage();
						// A null average is recorded as -1.23456789E08 so values and timestamps
						// keep equal length and index-aligned order.
						values.add(average != null ? average : -1.23456789E08);
						timestamps.add(dataPoint.getTimeStamp().toInstant());
					});
				});

				dto.setValues(values);
				dto.setTimestamps(timestamps);
				resultList.add(dto);
			});
		}
		responseDTO.setMetricDataResults(resultList);
		// Success is reported even when no results were parsed.
		responseDTO.setCode(200);
		responseDTO.setStatusMessage("Success");
	}

	/**
	 * getCloudMetadata
	 * Fetches Azure metadata of the given type (currently subscriptions).
	 * @param metadataType
	 * @return
	 */
	public Map<String, Object> getCloudMetadata(MetadataType metadataType) {
        // This is read before the try so the error log can name the account. A failure here
        // propagates to the caller.
        AzureDataSource azureDataSource = ((AzureCloudClient) metricCloudClient.getCloudClient()).getAzureDataSource();
        Map<String, Object> response = new HashMap<>();

        try {
            Object metadataResult;
            switch (metadataType) {
                case SUBSCRIPTIONS:
                    List<AzureSubscriptionDTO> subscriptions = fetchSubscriptions();
                    metadataResult = subscriptions;
                    // No enabled subscriptions gives status 404, but the empty list is still
                    // returned as data.
                    if (subscriptions.isEmpty()) {
                        response.put("status", 404);
                        response.put("message", "No active subscriptions found.");
                    } else {
                        response.put("status", 200);
                        response.put("message", "Subscriptions fetched successfully.");
                    }
                    break;

                default:
                    response.put("status", 400);
                    response.put("message", "Unsupported metadata type: " + metadataType);
                    response.put("data", Collections.emptyList());
                    // An unsupported type returns early, so the later "data" put is not reached.
                    return response;
            }

            response.put("data", metadataResult);
		} catch (Exception e) {
			String accountName = azureDataSource.getName();
			logger.error("Failed to fetch metadata ({}) for account '{}'", metadataType, accountName, e);
			response.put("status", 500);
			response.put("message",
					"Internal server error while retrieving " + metadataType.name().toLowerCase() + ".");
			response.put("data", Collections.emptyList());
		}

		return response;
	}

	/**
	 * getCloudMetricHierarchy
	 * Builds the Azure resource hierarchy for the given request.
	 * @param requestDTO
	 * @return
	 */
	public HierarchicalResponseDTO getCloudMetricHierarchy(HierarchicalRequestDTO requestDTO) {
		HierarchicalResponseDTO response = new HierarchicalResponseDTO();
		// The account name is only used for logging and for labelling hierarchy nodes.
		String accountName = requestDTO.getAccountName();

		try {

			// Step 1 - Fetch accessible subscriptions for the given service principal
			List<AzureSubscriptionDTO> filteredSubscriptions = getFilteredSubscriptions();

			// Step 2 - Fetch resource info via Azure Resource Graph
			String resourceType = AzureMetricHierarchyResHandler.getAttrValueByKey("ResourceType",	requestDTO.getmAttr());
			String dimensionMap = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", requestDTO.getmAttr());
			// The same filtered subscription IDs, in the same order, are used by all callers,
			// which keeps their resource cache keys identical.
			List<String> subscriptionIds = filteredSubscriptions.stream().map(AzureSubscriptionDTO::getSubscriptionId).collect(Collectors.toList());
			List<AzureResourceDTO> fetchedResources = fetchResourcesFromAzureResourceGraphRest(subscriptionIds, resourceType, dimensionMap);

			// Step 3 - Build hierarchy from metric filter + resource info
			List<HierarchicalNodeDTO> hierarchy = AzureMetricHierarchyResHandler.buildHierarchy(requestDTO.getSubject(), fetchedResources, accountName, dimensionMap);
			response.setHierarchy(hierarchy);

			if(logger.isDebugEnabled())
				logger.debug("Successfully built Azure resource hierarchy for account {}: {}", accountName, response);

		} catch (Exception ex) {
			
			logger.error("Error building Azure metric hierarchy for account {}: {}", accountName, ex.getMessage(), ex);
			// This assumes the response creates its status object on construction.
			response.getStatus().setCode(500);
			response.getStatus().setMsg("Internal server error while processing Azure hierarchy.");
		}

		return response;
	}

	/**
	 * Fetches enabled Azure subscriptions using the data source credentials and cache wrapper.
	 *
	 * @return List of AzureSubscriptionDTO
	 */
	private List<AzureSubscriptionDTO> fetchSubscriptions() {
	    AzureDataSource azureDataSource = ((AzureCloudClient) metricCloudClient.getCloudClient()).getAzureDataSource();
	    String accountName = azureDataSource.getName();

	    // Subscriptions are cached per tenant ID and client ID. Data sources that share a tenant
	    // and a service principal get the same cached list.
	    logger.info("Retrieving subscriptions for account '{}' (tenant '{}')", accountName, azureDataSource.getTenantId());

	    Supplier<List<AzureSubscriptionDTO>> fetchFromAzure = () -> {
	        logger.info("Cache miss/expired - fetching subscriptions from Azure for account '{}' (tenant '{}')",
	                accountName, azureDataSource.getTenantId());

	        // This builds a credential from the data source fields, unlike the shared "global"
	        // credential used for metric and graph queries.
	        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
	                .tenantId(azureDataSource.getTenantId())
	                .clientId(azureDataSource.getClientId())
	                .clientSecret(azureDataSource.getClientSecret())
	                .build();

	        AzureProfile profile = new AzureProfile(
	                azureDataSource.getTenantId(), null, AzureEnvironment.AZURE);

	        AzureResourceManager.Authenticated authenticated = AzureResourceManager.authenticate(credential, profile);

	        List<AzureSubscriptionDTO> result = new ArrayList<>();
	        for (Subscription sub : authenticated.subscriptions().list()) {
	            // Only subscriptions in the Enabled state are kept, compared case-insensitively.
	            if (!"Enabled".equalsIgnoreCase(sub.state().toString())) continue;

	            result.add(new AzureSubscriptionDTO(sub.subscriptionId(), sub.displayName(), sub.state().toString()));
	        }

	        return result;
	    };

	    return CacheManagerService.get(
	            CacheType.SUBSCRIPTION,
	            azureDataSource.getTenantId() + "|" + azureDataSource.getClientId(),
	            fetchFromAzure
	    );
	}
	
    /**
     * Fetches Azure Resource Graph resources using REST API with caching.
     * 
     * @param subscriptionIds List of subscription IDs 
     * @param resourceType specific resource type
     * @param dimension dimension string for subject name
     * @return List of AzureResourceDTO
     */
	public List<AzureResourceDTO> fetchResourcesFromAzureResourceGraphRest(List<String> subscriptionIds, String resourceType, String dimension) {
        AzureDataSource azureDataSource = ((AzureCloudClient) metricCloudClient.getCloudClient()).getAzureDataSource();
        String accountName = azureDataSource.getName();

        // Cache supplier lambda for fetching resources from Azure Resource Graph
        Supplier<List<AzureResourceDTO>> fetcher = () -> {
            List<AzureResourceDTO> resources = new ArrayList<>();
            ObjectMapper objectMapper = new ObjectMapper();
            String skipToken = null;

            try {
                logger.debug("Fetching client credentials for account: {}", accountName);
                ClientSecretCredential credential = ((AzureCloudClient)metricCloudClient.getCloudClient()).getClientSecretCredential("global");

                TokenRequestContext tokenContext = new TokenRequestContext()
                        .addScopes("https://management.azure.com/.default");

                // Each page asks the credential for a token again, so a long paginated fetch
                // always sends a current token. The loop runs until the response carries no
                // skipToken.
                do {
                    AccessToken token = credential.getToken(tokenContext).block();
                    // Without a token no request is sent and the fetcher returns an empty list.
                    if (token == null || token.getToken() == null) {
                        logger.error("Access token is null or empty for account: {}", accountName);
                        return Collections.emptyList();
                    }

                    String accessToken = token.getToken();

                    // Build Azure Resource Graph query request body
                    ObjectNode requestBody = objectMapper.createObjectNode();
                    ArrayNode subscriptionsArray = requestBody.putArray("subscriptions");
                    subscriptionIds.forEach(subscriptionsArray::add);

                    // Compose KQL query to filter resources by type and join subscription names,
                    // also select additional fields like resourceGroup, subscriptionId, subscriptionName, and tags.
                    // The resource type is escaped so it cannot break out of the KQL string literal.
                    String query = String.format("Resources | where type == '%s' | extend hasTags = iif(isnotempty(tags), 'Yes', 'No') | join kind=leftouter (resourcecontainers | where type == 'microsoft.resources/subscriptions' | project subscriptionId, subscriptionName = name) on subscriptionId | project id, name, type, location, resourceGroup, subscriptionId, subscriptionName, hasTags, tags",
                            resourceType.toLowerCase().replace("\\", "\\\\").replace("'", "\\'")
                    );

                    requestBody.put("query", query);
                    if (skipToken != null) {
                        ObjectNode options = objectMapper.createObjectNode();
                        options.put("skipToken", skipToken);
                        requestBody.set("options", options);
                    }

                    // Prepare HTTP POST request to Azure Resource Graph REST API
                    URL url = new URL("https://management.azure.com/providers/Microsoft.ResourceGraph/resources?api-version=2021-03-01");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Authorization",
                            "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type",
                            "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);

                    // Send request body JSON
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(objectMapper.writeValueAsBytes(requestBody));
                    }

                    // Reading the status code completes the request, and the body is read
                    // afterwards.
                    int responseCode = connection.getResponseCode();
                    // Non-2xx responses are read from the error stream so their body can be
                    // logged.
                    InputStream responseStream = (responseCode >= 200 && responseCode < 300) ? connection.getInputStream() : connection.getErrorStream();
                    StringBuilder responseContent = new StringBuilder();
                    if (responseStream != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                responseContent.append(line);
                            }
                        }
                    }

                    // Only 200 continues. Any other status, including other 2xx codes, is logged
                    // with its body and ends paging. The resources gathered from earlier pages are
                    // still returned below.
                    if (responseCode != 200) {
                        logger.error("Failed Azure Graph API call. HTTP {}: {}", responseCode, responseContent);
                        break; // exit loop on failure
                    }

                    JsonNode responseJson = objectMapper.readTree(responseContent.toString());
                    JsonNode dataArray = responseJson.get("data");

                    if (dataArray != null && dataArray.isArray()) {
                        for (JsonNode item : dataArray) {
                            // path() gives a missing node for absent fields, so absent fields
                            // become empty strings rather than null.
                            String id = item.path("id").asText();
                            String name = item.path("name").asText();
                            String type = item.path("type").asText();
                            String location = item.path("location").asText();
                            
                            String resourceGroup     = item.path("resourceGroup").asText();
                            String subscriptionId    = item.path("subscriptionId").asText();
                            String subscriptionName  = item.path("subscriptionName").asText();
                            JsonNode tagsNode = item.path("tags");
                            
                            List<GTag> gTags = new ArrayList<>();
                            // Only object-valued tags are read. Each entry becomes one GTag with
                            // its value rendered as text.
                            if (tagsNode != null && tagsNode.isObject()) {
                                Iterator<Map.Entry<String, JsonNode>> fields = tagsNode.fields();
                                while (fields.hasNext()) {
                                    Map.Entry<String, JsonNode> entry = fields.next();
                                    String key = entry.getKey();
                                    String value = entry.getValue().asText();
                                    GTag tag = new GTag();
                                    tag.setKey(key);
                                    tag.setValue(value);
                                    tag.setMode((short) 1);
                                    gTags.add(tag);
                                }
                            }
                            
                            // The subject name is derived from the dimension map and the
                            // resource's own fields. It is computed once here and cached with the
                            // resource.
                            String subjectSName = AzureMetricHierarchyResHandler.buildSubjectSNameFromDimension(dimension, accountName, subscriptionName, location, id);
                            resources.add(new AzureResourceDTO(accountName, subscriptionId, subscriptionName, id, name, type, location, resourceGroup, gTags, subjectSName));
                        }
                    }

                    // Check for pagination
                    skipToken = responseJson.has("skipToken") ? responseJson.get("skipToken").asText() : null;

                } while (skipToken != null);

                // Return the final total resource list
                return resources;

            } catch (Exception e) {
                // Any exception while paging discards the pages already collected and yields an
                // empty list.
                logger.error("Exception while querying Azure Resource Graph for account: {}", accountName, e);
                return Collections.emptyList(); // safely fallback
            }
        };

        // Cache the resource list with a cache key composed of subscription IDs, resourceType, dimension
        String cacheKey = String.join(",", subscriptionIds) + "|" + resourceType + "|" + dimension;
        return CacheManagerService.get(CacheType.RESOURCE, cacheKey, fetcher);
    }
	    
	    /**
	     * Retrieves all unique tag keys available across Azure resources for the given subscriptions and resource type.
	     *
	     * <p><b>Approach:</b> Fetches all resources using the Azure Resource Graph API
	     * and collects their tag keys.</p>
	     *
	     * @param mAttr List of metric attributes, from which the resource type can be determined.
	     * @return A sorted list of all unique tag keys found in the filtered resources.
	     */
	    public List<String> getTagKeys(List<MAttrCtx> mAttr) {
	        // Any failure is logged and yields an empty list rather than an exception.
	        List<String> tagKeys = new ArrayList<>();
	        try {
	            String resourceType = AzureMetricHierarchyResHandler.getAttrValueByKey("ResourceType", mAttr);
	            String dimension = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", mAttr);

	            List<String> subscriptionIds = getFilteredSubscriptions()
	                    .stream()
	                    .map(AzureSubscriptionDTO::getSubscriptionId)
	                    .collect(Collectors.toList());

	            List<AzureResourceDTO> resources = fetchResourcesFromAzureResourceGraphRest(subscriptionIds, resourceType, dimension);

	            // A TreeSet removes duplicate keys and returns them in natural (case-sensitive)
	            // order.
	            Set<String> sortedKeys = new TreeSet<>();
	            for (AzureResourceDTO resource : resources) {
	                if (resource.getgTags() != null) {
	                    for (GTag tag : resource.getgTags()) {
	                        if (tag.getKey() != null) {
	                            sortedKeys.add(tag.getKey());
	                        }
	                    }
	                }
	            }

	            tagKeys.addAll(sortedKeys);

	        } catch (Exception ex) {
	            logger.error("Error fetching Azure tag keys: {}", ex.getMessage(), ex);
	        }

	        return tagKeys;
	    }

	    /**
	     * This lists the distinct non-blank values of one tag key across the resources, sorted and
	     * trimmed. The key must match exactly. Unlike getTagKeys, exceptions propagate to the
	     * caller.
	     */
	    public List<String> getTagValues(List<MAttrCtx> mAttr, String tagKey) {
	        Set<String> tagValueSet = new TreeSet<>();
	        String resourceType = AzureMetricHierarchyResHandler.getAttrValueByKey("ResourceType", mAttr);
	        String dimension = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", mAttr);
	        
	    	List<String> subscriptionIds = getFilteredSubscriptions().stream().map(AzureSubscriptionDTO::getSubscriptionId).collect(Collectors.toList());;
	    	List<AzureResourceDTO> resources = fetchResourcesFromAzureResourceGraphRest(subscriptionIds, resourceType, dimension);

	        for (AzureResourceDTO resource : resources) {
	            if(resource.getgTags() != null ) {
	        		for(GTag tag : resource.getgTags()) {
	        			if (tagKey.equals(tag.getKey())) {
	        				String value = tag.getValue();
	        	            if (value != null && !value.trim().isEmpty()) {
	        	            	tagValueSet.add(value.trim());
	        	            }
	        			}
	        		}
	        	}
	        }
	        return new ArrayList<>(tagValueSet);	
	    }
	    
		/**
		 * This resolves resources for each graph context, queries one metric per (context,
		 * matching resource) pair concurrently, and builds the grouped response. Failed pairs are
		 * left out and do not fail the whole request.
		 */
		public DataResponseDTO getCloudMetricData(DataContextRequestDTO dataCtxReq) {
			DataResponseDTO responseDTO = new DataResponseDTO();
			try {
				// Initialize request and response handlers
				AzureMetricsRequestHandler metricRequestHandler = new AzureMetricsRequestHandler();
				ClientSecretCredential credential = ((AzureCloudClient) metricCloudClient.getCloudClient()).getClientSecretCredential("global");
				AzureMetricsResponseHandler metricResponseHandler = new AzureMetricsResponseHandler(credential);
				
				// Fetch filtered list of Azure subscriptions
				List<String> subIds = getFilteredSubscriptions().stream().map(AzureSubscriptionDTO::getSubscriptionId).collect(Collectors.toList());

				GraphContext[] graphContexts = dataCtxReq.getDataCtx().getgCtx();
				// Get singleton instance of the Concurrent Task Executor (manages thread pool)
        		ConcurrentTaskExecutor executor = ConcurrentTaskExecutor.getInstance();
 
				// Prepare parallel tasks to fetch Azure resources (Azure Resource Graph)
	            Map<Integer, List<AzureResourceDTO>> ctxIndexToResources = mapGraphContextsToResources(graphContexts, subIds, executor);

	            // Build query parameters (start/end time, time granularity)
	            int timeGrainSec = (dataCtxReq.getDuration().getViewBy() == 0) ?
	                    60 : dataCtxReq.getDuration().getViewBy();
	            long startMillis = dataCtxReq.getDuration().getSt();
	            long endMillis = (dataCtxReq.getDuration().getEt() == 0) ? System.currentTimeMillis() : dataCtxReq.getDuration().getEt();

	            // Prepare tasks to fetch metrics for each (context, resource) pair
	            List<Callable<MetricQueryWithContext>> metricQueryTasks = prepareMetricQueryTasks(dataCtxReq, graphContexts, ctxIndexToResources, metricRequestHandler,
	                    		metricResponseHandler, startMillis, endMillis, timeGrainSec);

				// Run the metric query tasks concurrently
				List<ConcurrentTaskExecutor.Result<MetricQueryWithContext>> metricQueryResults = executor.runTasks(metricQueryTasks);
	
				// Filter and extract only the successful metric results from concurrent execution
				List<MetricQueryWithContext> successfulMetrics = metricQueryResults.stream()
				    .filter(ConcurrentTaskExecutor.Result::isSuccess)
				    .map(ConcurrentTaskExecutor.Result::getResult)
				    .collect(Collectors.toList());
	
				// Build the final DataResponseDTO with group-by, summary, etc.
				return buildResponseFromMetrics(successfulMetrics, dataCtxReq, ctxIndexToResources);
				
			} catch (Exception e) {
			    logger.error("Error while fetching Azure cloud metric data: {}", e.getMessage(), e);
			    responseDTO.getStatus().setCode(500);
			    responseDTO.getStatus().setHttpCode(500);
			    responseDTO.getStatus().setMsg("Error while processing Azure metrics request.");
			    responseDTO.getStatus().setDetailedMsg(e.getMessage());
			    return responseDTO;
			}
		}

		/*
		Runs a task calling fetchResourcesFromAzureResourceGraphRest() for each graph context to map all resources to all contexts.
		This is just like a cache
		*/
		private Map<Integer, List<AzureResourceDTO>> mapGraphContextsToResources(GraphContext[] graphContexts, List<String> subIds, ConcurrentTaskExecutor executor) {
	        Map<Integer, List<AzureResourceDTO>> ctxIndexToResources = new ConcurrentHashMap<>();
	        List<Callable<Void>> resourceFetchTasks = new ArrayList<>();

	        for (int i = 0; i < graphContexts.length; i++) {
	            final int gctxIndex = i;
	            GraphContext gctx = graphContexts[gctxIndex];
	            String resType = AzureMetricHierarchyResHandler.getAttrValueByKey("ResourceType", gctx.getmAttr());
	            String dimension = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", gctx.getmAttr());

	            resourceFetchTasks.add(() -> {
	                List<AzureResourceDTO> resources = fetchResourcesFromAzureResourceGraphRest(subIds, resType, dimension);
	                ctxIndexToResources.put(gctxIndex, resources);
	                return null;
	            });
	        }

	        // This blocks until all resource fetches finish, so the map is complete before metric
	        // tasks are built from it.
	        executor.runTasks(resourceFetchTasks);
	        return ctxIndexToResources;
	    }

		
		/* 	For each context and each resource, creates a task to fetch metrics for the resource that matches tags  */
		private List<Callable<MetricQueryWithContext>> prepareMetricQueryTasks(DataContextRequestDTO dataCtxReq, GraphContext[] graphContexts,
				Map<Integer, List<AzureResourceDTO>> ctxIndexToResources, AzureMetricsRequestHandler metricRequestHandler,
				AzureMetricsResponseHandler metricResponseHandler, long startMillis, long endMillis, int timeGrainSec) {
			
			List<Callable<MetricQueryWithContext>> tasks = new ArrayList<>();
			OffsetDateTime start = Instant.ofEpochMilli(startMillis).atOffset(ZoneOffset.UTC);
			OffsetDateTime end = Instant.ofEpochMilli(endMillis).atOffset(ZoneOffset.UTC);
			// The aggregation names come from the request's data filter. This differs from the
			// Average-only query in fetchAzureMetricData.
			List<String> aggregation = AzureMetricsRequestHandler.getAggregationNames(dataCtxReq.getDataFilter());
			
			// Iterate over each graph context to prepare tasks for querying Azure metrics for matching resources
			for (int i = 0; i < graphContexts.length; i++) {
				final int gctxIndex = i;
			    // Get the current GraphContext
				GraphContext gctx = graphContexts[i];

				// Get the list of all resources fetched for this context by ctxIndex
				List<AzureResourceDTO> resources = ctxIndexToResources.getOrDefault(gctxIndex,Collections.emptyList());

				// Get the dimension map string from metric attributes
				String dimensionMap = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", gctx.getmAttr());
				
				// Get the CPM name (used as metric name)
				String cpmName = AzureMetricHierarchyResHandler.getAttrValueByKey("CPMName", gctx.getmAttr());
				// Each context queries exactly one metric, named by its CPMName attribute.
				List<String> metricNames = Collections.singletonList(cpmName);

				// Filter resources based on subject tags and gTags
                List<AzureResourceDTO> matchedResourceIds = metricRequestHandler.filterResourcesBySubjectAndGTags(gctx.getSubject().getTags(), gctx.getgTags(), resources, dimensionMap);
               
                // Build the MetricsQueryOptions for this context + resources
                MetricsQueryOptions options = metricRequestHandler.createRequest(metricNames, start, end, timeGrainSec, aggregation);

                // Create a Callable for each resource-filtered query execution
                for (AzureResourceDTO resource : matchedResourceIds) {
			        // One task is created per matched resource. A context with no matching
			        // resources adds none.
			        tasks.add(() -> {
			            // Execute the metric query and wrap it in MetricQueryWithContext for processing later
        				MetricsQueryResult result = metricResponseHandler.executeQuery(resource.getResourceId(), metricNames, options);
        				// The result carries its context, index and resource so it can be grouped
        				// later without relying on task order.
        				return new MetricQueryWithContext(result, gctx, gctxIndex, resource );
			        });
		        }
            }
            return tasks;
		}
		
		/**
		 * Helper class to hold MetricsQueryResult along with its graph context, index and resource.
		 */
		private static class MetricQueryWithContext {
		    private final MetricsQueryResult queryResult;
		    private final GraphContext graphContext;
		    private final int gctxIndex;
		    private final AzureResourceDTO resource;

		    public MetricQueryWithContext(MetricsQueryResult queryResult, GraphContext graphContext,
		                                   int gctxIndex,AzureResourceDTO resource) {
		        this.queryResult = queryResult;
		        this.graphContext = graphContext;
		        this.gctxIndex = gctxIndex;
		        this.resource = resource;
		    }

		    public MetricsQueryResult getQueryResult() {
		        return queryResult;
		    }
		    
		    public GraphContext getGraphContext() {
		        return graphContext;
		    }

		    public int getGctxIndex() {
		        return gctxIndex;
		    }
		    
		    public AzureResourceDTO getResource() {
		        return resource;
		    }
		}
		
		/**
		 * When not all subscriptions are selected, this keeps only the enabled ones whose ID is in
		 * the selected list. Selected IDs that are not enabled or not visible are dropped, and the
		 * order follows the fetched list.
		 */
		private List<AzureSubscriptionDTO> getFilteredSubscriptions() {
			AzureDataSource azureDataSource = ((AzureCloudClient) metricCloudClient.getCloudClient()).getAzureDataSource();
			
			boolean fetchAllSubs = azureDataSource.isAllSubscriptionsSelected();
        	List<String> selectedSubIds = azureDataSource.getSubscriptionIds();
			List<AzureSubscriptionDTO> allSubs = fetchSubscriptions();
			return fetchAllSubs
		            ? allSubs
		            : allSubs.stream()
		                     .filter(sub -> selectedSubIds.contains(sub.getSubscriptionId()))
		                     .collect(Collectors.toList());
		}
		
		/**
		 * This builds a single frequency entry holding one ResponseMetricData per metric per
		 * successful query. These entries are then regrouped by the contexts' group-by settings.
		 */
		private DataResponseDTO buildResponseFromMetrics(List<MetricQueryWithContext> successfulMetrics, DataContextRequestDTO dataCtxReq, Map<Integer,List<AzureResourceDTO>>ctxIndexToResources) {
			DataResponseDTO responseDTO = new DataResponseDTO();
		
			// 1. Initialize response structure
			List<ResponseGraphData> mFrequencyList = new ArrayList<>();
			ResponseData responseData = new ResponseData();
			ResponseGraphData responseGraphData = new ResponseGraphData();
			responseGraphData.setData(new ArrayList<>());
		
			AtomicInteger sampleCount = new AtomicInteger(0);
			AtomicInteger mtCount = new AtomicInteger(0);
			AtomicLong firstSampleTimestamp = new AtomicLong(0);
		
			// 2. Loop through metric results and build DataResponseDTO
			for (MetricQueryWithContext mqwc : successfulMetrics) {
				// Retrieve the query result and its associated graph context
				MetricsQueryResult queryResult = mqwc.getQueryResult();
				GraphContext gctx = mqwc.getGraphContext();
				// The context index is narrowed to a byte because that is what setGctxIndex takes.
				byte gctxIndex = (byte) mqwc.getGctxIndex();
				
			    // mtCount totals metrics across all successful results and is reported in the
			    // timestamp details.
			    mtCount.addAndGet(queryResult.getMetrics().size());
		
			    // Iterate over each metric result
			    queryResult.getMetrics().forEach(metric -> {
			        ResponseMetricData responseMetricData = new ResponseMetricData();
			        // A random ID is assigned per response entry, so the IDs differ on every call.
			        responseMetricData.setGlbMetricId(UUID.randomUUID().toString());
			        responseMetricData.setMeasure(gctx.getMeasure());

			        String dimensionMap = AzureMetricHierarchyResHandler.getAttrValueByKey("DimensionMap", gctx.getmAttr());
			        responseMetricData.setSubject(AzureMetricsResponseHandler.buildSubjectContext(mqwc.getResource(), dimensionMap,gctx.getSubject()));
			        responseMetricData.setgTags(gctx.getgTags());
			        
			        responseMetricData.setGctxIndex(gctxIndex);

			        List<Double> avgValues = new ArrayList<>();
			        List<Double> minValues = new ArrayList<>();
			        List<Double> maxValues = new ArrayList<>();
			        List<Double> countValues = new ArrayList<>();

			        List<Instant> timestamps = new ArrayList<>();
		
					SummaryData summaryData = new SummaryData();
			
			        // Collect metric values and timestamps
			        metric.getTimeSeries().forEach(ts -> ts.getValues().forEach(dp -> {
			            timestamps.add(dp.getTimeStamp().toInstant());
			            // Null aggregates become -1.23456789E08, the same value the sum loop below
			            // treats as invalid. All four lists therefore stay the same length as
			            // timestamps.
			            avgValues.add(dp.getAverage() != null ? dp.getAverage() : -1.23456789E08);
			            minValues.add(dp.getMinimum() != null ? dp.getMinimum() : -1.23456789E08);
			            maxValues.add(dp.getMaximum() != null ? dp.getMaximum() : -1.23456789E08);
			            countValues.add(dp.getCount() != null ? dp.getCount(): -1.23456789E08);
			        }));
			        
					// Calculate cumulative sum of countValues
						int size = countValues.size();
						double[] sumCountArray = new double[size];
						double sumSquareArray[] = new double[size];
						
						double cumulativeSum = 0.0;
						
						for (int i = 0; i < size; i++) {

                            double countVal = countValues.get(i);
                            double avgVal = avgValues.get(i);

                            boolean validCount = (countVal != -1.23456789E08 && !Double.isNaN(countVal));
                            boolean validAvg = (avgVal != -1.23456789E08 && !Double.isNaN(avgVal));

                            if (validCount) {
                                cumulativeSum += countVal;
                            }

                            sumCountArray[i] = cumulativeSum;

                            if (validCount && validAvg) {
                                sumSquareArray[i] = avgVal * avgVal * countVal;
                            } else {
                                sumSquareArray[i] = -1.23456789E08;
                            }
                        }
			
			        // The sample count is the longest series seen across all metrics, not the
			        // total number of points.
			        sampleCount.set(Math.max(sampleCount.get(), timestamps.size()));
			        // This is overwritten per metric, so it ends as the first timestamp of the
			        // last metric that had any points. If no metric had points it stays 0.
			        if (!timestamps.isEmpty())
			        	firstSampleTimestamp.set(timestamps.get(0).toEpochMilli());
			
			        // Set calculated values
			        responseMetricData.setAvg(avgValues.stream().mapToDouble(Double::doubleValue).toArray());
			        responseMetricData.setMin(minValues.stream().mapToDouble(Double::doubleValue).toArray());
			        responseMetricData.setMax(maxValues.stream().mapToDouble(Double::doubleValue).toArray());
			        responseMetricData.setCount(countValues.stream().mapToDouble(Double::doubleValue).toArray());
		
			        // The raw viewBy is passed through here, including 0, while the timestamp
			        // details map 0 to 60.
			        responseMetricData.setNativeFreq(dataCtxReq.getDuration().getViewBy());
					
					responseMetricData.setSummary(summaryData);
					responseMetricData.setSumCount(sumCountArray);
		            responseMetricData.setSumSquare(sumSquareArray);
			        // Add to response data list
			        responseGraphData.getData().add(responseMetricData);
			    });
			}
			// Create a TimeStampDetails object for the response based on collected metadata
			TimeStampDetails tsDetails = getTSDetails(sampleCount.get(), mtCount.get(), firstSampleTimestamp.get(), dataCtxReq.getDuration());
			responseGraphData.setTsDetail(tsDetails);
			// Group and aggregate the metric data based on the group by criteria and context index
			List<ResponseMetricData> metricDataList  = AzureMetricsResponseHandler.aggregateMetricDataForGroupBy(responseGraphData.getData(), dataCtxReq.getDataCtx().getgCtx(), ctxIndexToResources);
			responseGraphData.setData(metricDataList);

			// Add the aggregated graph data to the main response structure
			mFrequencyList.add(responseGraphData);
			responseData.setMFrequency(mFrequencyList);
			responseDTO.setGrpData(responseData);
		
			return responseDTO;
		}
				
		/**
		 * The value passed as lastSampleTimestamp becomes the details' start time. The frequency
		 * follows the same 0 → 60 default as the query grain.
		 */
		private TimeStampDetails getTSDetails(int sampleCount, int mtCount, long lastSampleTimestamp, Duration duration) {
	        TimeStampDetails timeStampDetails = new TimeStampDetails();
	        timeStampDetails.setCount(sampleCount);
	        timeStampDetails.setMtCount(mtCount);
	        timeStampDetails.setSt(lastSampleTimestamp);
	        timeStampDetails.setPartial(false);
	        int viewBy = duration.getViewBy();
			timeStampDetails.setFrequency((viewBy == 0) ? 60 : viewBy);

	        return timeStampDetails;
	    }
	}
