// Stand-in (stubs/azure-billing): the request side shared by the replacements of
// azure-resourcemanager-billingbenefits and azure-resourcemanager-reservations. Sends Azure Resource
// Manager GET requests through an azure-core HttpPipeline (bearer token for the ARM scope, the given
// HttpClient or the default one) and reads the JSON answers, following "nextLink" across pages.
package com.dorrerio.stubs.azurebilling;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpMethod;
import com.azure.core.http.HttpPipeline;
import com.azure.core.http.HttpPipelineBuilder;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.BearerTokenAuthenticationPolicy;
import com.azure.core.http.policy.RetryPolicy;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.http.rest.PagedResponseBase;
import com.azure.core.management.exception.ManagementException;
import com.azure.core.management.profile.AzureProfile;
import com.azure.core.util.Context;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ArmClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpPipeline pipeline;
    private final String endpoint;
    private final String apiVersion;

    /** httpClient null: azure-core's default client. */
    public ArmClient(HttpClient httpClient, TokenCredential credential, AzureProfile profile, String apiVersion) {
        String rm = profile.getEnvironment().getResourceManagerEndpoint();
        this.endpoint = rm.endsWith("/") ? rm.substring(0, rm.length() - 1) : rm;
        this.apiVersion = apiVersion;
        // Only retry and bearer-token policies are set, so unlike the real managers' pipelines no
        // user-agent, request-id or HTTP logging policy runs.
        HttpPipelineBuilder builder = new HttpPipelineBuilder()
                .policies(new RetryPolicy(), new BearerTokenAuthenticationPolicy(credential, endpoint + "/.default"));
        if (httpClient != null) {
            builder.httpClient(httpClient);
        }
        this.pipeline = builder.build();
    }

    /** One path segment, escaped for the URL. */
    public static String segment(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** GET one resource, e.g. "/providers/Microsoft.Capacity/reservationOrders/o1". */
    public <T> T get(String path, Function<JsonNode, T> model) {
        return model.apply(send(new HttpRequest(HttpMethod.GET, url(path))));
    }

    /** GET a list ({"value": [...], "nextLink": ...}), page by page as it is iterated. */
    public <T> PagedIterable<T> list(String path, Function<JsonNode, T> model) {
        return new PagedIterable<>(() -> page(url(path), model), nextLink -> page(nextLink, model));
    }

    private String url(String path) {
        return endpoint + path + "?api-version=" + apiVersion;
    }

    private <T> PagedResponse<T> page(String url, Function<JsonNode, T> model) {
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        JsonNode body = send(request);
        List<T> items = new ArrayList<>();
        body.path("value").forEach(item -> items.add(model.apply(item)));
        String nextLink = body.path("nextLink").asText("");
        // Each page reports status 200 and the request's headers, whatever the actual response
        // carried.
        return new PagedResponseBase<Void, T>(request, 200, request.getHeaders(), items,
                nextLink.isEmpty() ? null : nextLink, null);
    }

    private JsonNode send(HttpRequest request) {
        try (HttpResponse response = pipeline.sendSync(request, Context.NONE)) {
            String body = response.getBodyAsString().block();
            if (response.getStatusCode() / 100 != 2) {
                // The exception's value stays null here, while the real client deserializes the
                // error body into a ManagementError.
                throw new ManagementException("Status code " + response.getStatusCode() + ", " + body, response);
            }
            return body == null || body.isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
