/*
 * Part of the Kubernetes API server stand-in (see KubeStandIn): the CRUD dispatcher of fabric8's
 * mock server answers server-side apply (PATCH with content type application/apply-patch+yaml) as
 * a create when the resource is absent, and when it is present as a JSON merge patch (objects
 * merge by key, null removes a key, anything else, lists too, replaces) sent as an update. Field
 * ownership and conflict detection of a real API server are not kept.
 */
package com.dorrerio.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.mockwebserver.crud.AttributeSet;
import io.fabric8.mockwebserver.dsl.HttpMethod;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class ApplyPatchCrudDispatcher extends KubernetesCrudDispatcher {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public synchronized MockResponse handlePatch(RecordedRequest request) {
        String contentType = request.getHeader(CONTENT_TYPE);
        if (contentType == null || !contentType.startsWith("application/apply-patch")) {
            return super.handlePatch(request);
        }
        Map.Entry<AttributeSet, String> existing = findResource(getKey(request.getPath()));
        String json;
        try {
            JsonNode applied = YAML.readTree(request.getBody().readUtf8());
            json = (existing == null ? applied : merge(JSON.readTree(existing.getValue()), applied)).toString();
        } catch (IOException e) {
            return new MockResponse().setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST).setBody(e.getMessage());
        }
        RecordedRequest forwarded = new RecordedRequest(request.getHttpVersion(),
                existing != null ? HttpMethod.PUT : HttpMethod.POST, request.getPath(),
                request.getHeaders().newBuilder().set(CONTENT_TYPE, "application/json").build(),
                new Buffer().writeUtf8(json));
        return existing != null ? handleUpdate(forwarded) : handleCreate(forwarded);
    }

    /** JSON merge patch: the patch's object members merge into the target's, null removes one. */
    private static JsonNode merge(JsonNode target, JsonNode patch) {
        if (!patch.isObject()) {
            return patch;
        }
        ObjectNode result = target != null && target.isObject() ? (ObjectNode) target : JSON.createObjectNode();
        patch.fields().forEachRemaining(field -> {
            if (field.getValue().isNull()) {
                result.remove(field.getKey());
            } else {
                result.set(field.getKey(), merge(result.get(field.getKey()), field.getValue()));
            }
        });
        return result;
    }
}
