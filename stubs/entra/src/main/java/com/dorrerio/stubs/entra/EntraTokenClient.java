// Stand-in for the Microsoft Entra ID token endpoint, which can't be had here: the azure-core HttpClient of a
// ClientSecretCredential (built with disableInstanceDiscovery) whose token requests it answers in this process
// with a bearer token for the requested client id, valid for an hour. No secret is checked.
package com.dorrerio.stubs.entra;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public final class EntraTokenClient implements HttpClient {

    @Override
    public Mono<HttpResponse> send(HttpRequest request) {
        String form = request.getBodyAsBinaryData() == null ? "" : request.getBodyAsBinaryData().toString();
        String clientId = Arrays.stream(form.split("&")).filter(p -> p.startsWith("client_id="))
                .map(p -> URLDecoder.decode(p.substring(10), StandardCharsets.UTF_8)).findFirst().orElse("");
        byte[] body = ("{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"stand-in." + clientId + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        return Mono.just(new HttpResponse(request) {
            @Override
            public int getStatusCode() {
                return 200;
            }

            @Override
            public String getHeaderValue(String name) {
                return getHeaders().getValue(name);
            }

            @Override
            public HttpHeaders getHeaders() {
                return new HttpHeaders().set("Content-Type", "application/json");
            }

            @Override
            public Flux<ByteBuffer> getBody() {
                return Flux.just(ByteBuffer.wrap(body));
            }

            @Override
            public Mono<byte[]> getBodyAsByteArray() {
                return Mono.just(body);
            }

            @Override
            public Mono<String> getBodyAsString() {
                return Mono.just(new String(body, StandardCharsets.UTF_8));
            }

            @Override
            public Mono<String> getBodyAsString(Charset charset) {
                return Mono.just(new String(body, charset));
            }
        });
    }
}
