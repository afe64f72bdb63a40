/*
 * Stand-in for the AWS service endpoints (STS, EC2, S3, CloudWatch, Resource Groups Tagging, Pricing,
 * Auto Scaling, ELBv2 and, as empty listings, the other discovery services) that the AWS jobs of
 * dorrerio-core and dorrerio-spi call. It is not AWS: it answers from an inventory loaded from a seed
 * file, in each service's own wire protocol, so the real SDK v1 and v2 clients can be pointed at it
 * through their endpoint settings.
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the HTTP server and routes each request to the service it was signed for: the service and
 * region come from the SigV4 credential scope, as all the clients sign, so one port serves every
 * service and region.
 *
 * <pre>java -jar aws-stand-in-exec.jar [--port N] [seed.json]</pre>
 */
public class AwsStandIn {

    private static final Pattern SCOPE =
            Pattern.compile("Credential=([^/]+)/\\d{8}/([^/]+)/([^/]+)/aws4_request");

    private final Inventory inventory;
    private final Ec2Api ec2;
    private final S3Api s3;
    private final CloudWatchApi cloudWatch;
    private final QueryApi query;
    private final JsonApi json;
    private HttpServer server;

    public AwsStandIn(Inventory inventory) {
        this.inventory = inventory;
        this.ec2 = new Ec2Api(inventory);
        this.s3 = new S3Api(inventory);
        this.cloudWatch = new CloudWatchApi(inventory);
        this.query = new QueryApi(inventory);
        this.json = new JsonApi(inventory);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 4566);
        String seed = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                seed = args[i];
            }
        }
        Inventory inventory = seed == null ? Inventory.loadDefault() : Inventory.load(Path.of(seed));
        AwsStandIn standIn = new AwsStandIn(inventory);
        standIn.start(port);
        System.out.println("AWS stand-in listening on http://127.0.0.1:" + standIn.port()
                + " (account " + inventory.accountId() + ", regions " + inventory.regions() + ")");
    }

    /** Starts on the loopback interface; port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.read(exchange);
            response = route(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.text(500, "text/plain", "stand-in error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || response.body.length == 0;
        exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    Response route(Request request) {
        if (request.service == null) {
            return request.error(403, "MissingAuthenticationToken", "Request is missing a SigV4 Authorization header");
        }
        // Only the access key named in the credential scope is checked against the seed; the
        // signature, date and secret key are never verified, unlike AWS, which rejects a request
        // whose SigV4 signature does not match.
        if (!inventory.knowsAccessKey(request.accessKey)) {
            String code = "s3".equals(request.service) ? "InvalidAccessKeyId" : "ec2".equals(request.service)
                    ? "AuthFailure" : "InvalidClientTokenId";
            return request.error(403, code, "The security token included in the request is invalid");
        }
        if ("s3".equals(request.service)) {
            return s3.handle(request);
        }
        if ("ec2".equals(request.service)) {
            return ec2.handle(request);
        }
        if (request.isRpc()) {
            return rpc(request);
        }
        if (request.isForm()) {
            return query.handle(request);
        }
        return RestApis.handle(request);
    }

    /** RPC-style services: the operation named by path (RPC v2) or X-Amz-Target, answered in the request's format. */
    private Response rpc(Request request) {
        String operation = request.operation();
        JsonNode input;
        try {
            input = request.isCbor() ? Cbor.read(request.body) : Inventory.MAPPER.readTree(request.body.length == 0 ? "{}".getBytes() : request.body);
        } catch (IOException e) {
            return request.error(400, "SerializationException", "Unreadable body: " + e.getMessage());
        }
        JsonNode out = "monitoring".equals(request.service) ? cloudWatch.handle(request.region, operation, input)
                : json.handle(request.service, request.region, operation, input);
        return request.encode(200, out);
    }

    /** One HTTP request with its SigV4 scope and parsed parameters. */
    static final class Request {
        String method;
        String path;
        String host;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        String accessKey;
        String region;
        String service;

        static Request read(HttpExchange exchange) throws IOException {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getRawPath();
            exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.host = r.headers.getOrDefault("host", "127.0.0.1");
            r.body = exchange.getRequestBody().readAllBytes();
            parseParams(exchange.getRequestURI().getRawQuery(), r.query);
            if (r.isForm()) {
                parseParams(new String(r.body, StandardCharsets.UTF_8), r.form);
            }
            Matcher m = SCOPE.matcher(r.headers.getOrDefault("authorization", ""));
            if (m.find()) {
                r.accessKey = m.group(1);
                r.region = m.group(2);
                r.service = m.group(3);
            }
            return r;
        }

        static void parseParams(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String contentType() {
            return headers.getOrDefault("content-type", "");
        }

        boolean isForm() {
            return contentType().startsWith("application/x-www-form-urlencoded");
        }

        /** Smithy RPC v2 CBOR: POST /service/&lt;service&gt;/operation/&lt;operation&gt;. */
        boolean isRpcV2() {
            return "rpc-v2-cbor".equals(headers.get("smithy-protocol"));
        }

        boolean isCbor() {
            return isRpcV2() || contentType().startsWith("application/x-amz-cbor");
        }

        boolean isRpc() {
            return isRpcV2() || contentType().startsWith("application/x-amz-json") || isCbor();
        }

        String operation() {
            if (isRpcV2()) {
                return path.substring(path.lastIndexOf('/') + 1);
            }
            String target = headers.getOrDefault("x-amz-target", "");
            return target.substring(target.indexOf('.') + 1);
        }

        /** A body in the format this RPC request came in. */
        Response encode(int status, JsonNode body) {
            if (isRpcV2()) {
                return new Response(status, "application/cbor", Cbor.write(body)).header("smithy-protocol", "rpc-v2-cbor");
            }
            if (isCbor()) {
                return new Response(status, contentType(), Cbor.write(body));
            }
            return Response.text(status, contentType(), body.toString());
        }

        /** Decoded path without the leading slash. */
        String decodedPath() {
            return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8).substring(1);
        }

        /** An error in the body format this request's protocol reads. */
        Response error(int status, String code, String message) {
            if ("s3".equals(service) || service == null) {
                return Response.xml(status, new Xml().open("Error").leaf("Code", code).leaf("Message", message)
                        .leaf("RequestId", UUID.randomUUID().toString()).close("Error"));
            }
            if ("ec2".equals(service)) {
                return Response.xml(status, new Xml().open("Response").open("Errors").open("Error").leaf("Code", code)
                        .leaf("Message", message).close("Error").close("Errors")
                        .leaf("RequestID", UUID.randomUUID().toString()).close("Response"));
            }
            if (isRpc()) {
                JsonNode body = Inventory.MAPPER.createObjectNode().put("__type", code).put("message", message);
                return encode(status, body).header("x-amzn-ErrorType", code).header("x-amzn-query-error", code + ";Sender");
            }
            if (isForm()) {
                return Response.xml(status, new Xml().open("ErrorResponse").open("Error").leaf("Type", "Sender")
                        .leaf("Code", code).leaf("Message", message).close("Error")
                        .leaf("RequestId", UUID.randomUUID().toString()).close("ErrorResponse"));
            }
            Response r = Response.text(status, "application/json", "{\"message\":\"" + message.replace("\"", "'") + "\"}");
            r.headers.put("x-amzn-ErrorType", code);
            return r;
        }
    }

    /** Status, content type, body and extra headers of one answer. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response text(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response xml(int status, Xml xml) {
            return text(status, "text/xml", xml.toString());
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
