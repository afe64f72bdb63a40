/*
 * Part of the Kubernetes API server stand-in (see KubeStandIn): the CRUD dispatcher of fabric8's
 * mock server answers server-side apply (PATCH with content type application/apply-patch+yaml) as
 * a create when the resource is absent and as a JSON merge patch when it is present. Field
 * ownership and conflict detection of a real API server are not kept.
 */
package com.dorrerio.stubs.kube;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.mockwebserver.dsl.HttpMethod;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ApplyPatchCrudDispatcher extends KubernetesCrudDispatcher {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    @Override
    public synchronized MockResponse handlePatch(RecordedRequest request) {
        String contentType = request.getHeader(CONTENT_TYPE);
        if (contentType == null || !contentType.startsWith("application/apply-patch")) {
            return super.handlePatch(request);
        }
        String json;
        try {
            json = YAML.readTree(request.getBody().readUtf8()).toString();
        } catch (IOException e) {
            return new MockResponse().setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST).setBody(e.getMessage());
        }
        boolean exists = findResource(getKey(request.getPath())) != null;
        RecordedRequest forwarded = new RecordedRequest(request.getHttpVersion(),
                exists ? HttpMethod.PATCH : HttpMethod.POST, request.getPath(),
                request.getHeaders().newBuilder().set(CONTENT_TYPE, "application/merge-patch+json").build(),
                new Buffer().writeUtf8(json));
        return exists ? super.handlePatch(forwarded) : handleCreate(forwarded);
    }
}
