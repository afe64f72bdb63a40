/*
 * Builds Azure billing-benefits, reservations and cost-management manager clients. When the
 * mockAzure system property is true, it swaps in an in-process HTTP client that answers with
 * canned JSON. Each getter checks a flag that is read once at class load. The real branch
 * authenticates normally, while the mock branch configures the manager with a new
 * AzureMockHttpClient before authenticating. The mock client routes each request by URL substring,
 * and for queries by words in the POST body, to one of the static JSON constants, and wraps it in
 * a MockHttpResponse with status 200. The canned records share ids, so a listed plan or
 * reservation can be fetched singly and matched to its utilization rows.
 */
package com.dorrerio.spi.azure.client.impl;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.management.profile.AzureProfile;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredential;
import com.azure.resourcemanager.billingbenefits.BillingBenefitsManager;
import com.azure.resourcemanager.costmanagement.CostManagementManager;
import com.azure.resourcemanager.reservations.ReservationsManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AzureClientProvider {

    /**
     * Read once when the class loads. Boolean.parseBoolean yields true only for the text "true" in
     * any letter case, so a missing or different value keeps the real clients. Changing the
     * property after the class has loaded has no effect.
     */
    private static final boolean IS_MOCK = Boolean.parseBoolean(System.getProperty("mockAzure", "false"));

    // --- MOCK DATA CONSTANTS ---
    private static final String MOCK_ORDER_LIST_JSON = "{\"value\": [" +
            "{  \"id\": \"/providers/Microsoft.BillingBenefits/savingsPlanOrders/mock-order\"," +
            "  \"name\": \"mock-order\"," +
            "  \"type\": \"Microsoft.BillingBenefits/savingsPlanOrders\"," +
            "  \"properties\": {" +
            "    \"savingsPlans\": [" +
            "      \"/providers/Microsoft.BillingBenefits/savingsPlanOrders/mock-order/savingsPlans/mock-sp-101\"" +
            "    ]" +
            "  }" +
            "}" +
            "]}";

    /**
     * Single savings plan returned for URLs that name a plan. Its id is the one listed in the
     * order list, so a flow that lists and then fetches finds the same plan.
     */
    private static final String MOCK_SINGLE_SP_JSON =
        "{  \"id\": \"/providers/Microsoft.BillingBenefits/savingsPlanOrders/mock-order/savingsPlans/mock-sp-101\"," +
        "  \"name\": \"mock-sp-101\"," +
        "  \"type\": \"Microsoft.BillingBenefits/savingsPlanOrders/savingsPlans\"," +
        "  \"properties\": {" +
        "    \"displayName\": \"Mock Compute SP\"," +
        "    \"effectiveDateTime\": \"2023-01-01T00:00:00Z\"," +
        "    \"expiryDateTime\": \"2026-01-01T00:00:00Z\"," +
        "    \"commitment\": { \"amount\": 10.0, \"currencyCode\": \"USD\", \"grain\": \"Hourly\" }" +
        "  }" +
        "}";

    /**
     * Reservation list with one entry, mock-ri-202. It is returned for reservation list paths and
     * as the fallback for other reservation URLs.
     */
    private static final String MOCK_RI_LIST_JSON = 
        "{\"value\": ["+
        "{  \"id\": \"/providers/Microsoft.Capacity/reservationOrders/mock-ri-order/reservations/mock-ri-202\"," +
        "  \"name\": \"mock-ri-202\"," +
        "  \"location\": \"eastus\"," +
        "  \"type\": \"Microsoft.Capacity/reservationOrders/reservations\"," +
        "  \"properties\": {" +
        "    \"displayName\": \"Standard_D2s_v3\"," +
        "    \"quantity\": 2," +
        "    \"effectiveDateTime\": \"2023-01-01T00:00:00Z\"," +
        "    \"expiryDate\": \"2024-01-01\"," +
        "    \"expiryDateTime\": \"2024-01-01T00:00:00Z\"," +
        "    \"billingPlan\": \"Monthly\"," +
        "    \"billingCurrencyTotal\": {" +
        "       \"currencyCode\": \"USD\"," +
        "       \"amount\": 650.0" +
        "    }" +
        "  }" +
        "}" + 
        "]}";
    
    /**
     * The same reservation as the list entry, unwrapped from the value array, for requests that
     * address one reservation.
     */
    private static final String MOCK_SINGLE_RI_JSON =
        "{  \"id\": \"/providers/Microsoft.Capacity/reservationOrders/mock-ri-order/reservations/mock-ri-202\"," +
        "  \"name\": \"mock-ri-202\"," +
        "  \"location\": \"eastus\"," +
        "  \"type\": \"Microsoft.Capacity/reservationOrders/reservations\"," +
        "  \"properties\": {" +
        "    \"displayName\": \"Standard_D2s_v3\"," +
        "    \"quantity\": 2," +
        "    \"effectiveDateTime\": \"2023-01-01T00:00:00Z\"," +
        "    \"expiryDate\": \"2024-01-01\"," +
        "    \"expiryDateTime\": \"2024-01-01T00:00:00Z\"," +
        "    \"billingPlan\": \"Monthly\"," +
        "    \"billingCurrencyTotal\": {" +
        "       \"currencyCode\": \"USD\"," +
        "       \"amount\": 650.0" +
        "    }" +
        "  }" +
        "}";

    /**
     * Reservation utilization rows for mock-ri-202 on one day: 6.0 used and 4.0 unused, 10.0 in
     * all. The ReservationId matches the reservation name in the list constants.
     */
    private static final String MOCK_RI_UTILIZATION_JSON =
        "{\"properties\": {" +
        "  \"columns\": [{\"name\": \"Cost\", \"type\": \"Number\"}, {\"name\": \"UsageDate\", \"type\": \"String\"}, {\"name\": \"ReservationId\", \"type\": \"String\"}, {\"name\": \"ChargeType\", \"type\": \"String\"}, {\"name\": \"ReservationName\", \"type\": \"String\"}]," +
        "  \"rows\": [" +
        "    [6.0, \"2023-10-01\", \"mock-ri-202\", \"UsedReservation\", \"Standard_D2s_v3\"]," +
        "    [4.0, \"2023-10-01\", \"mock-ri-202\", \"UnusedReservation\", \"Standard_D2s_v3\"]" +
        "  ]" +
        "}}" ;
    
    /**
     * Savings plan utilization for mock-sp-101 on one day: 9.0 used and 1.0 unused charge, 10.0 in
     * total. The id matches the plan name in the single-plan constant.
     */
    private static final String MOCK_SP_UTILIZATION_JSON =
        "{\"properties\": {" +
        "  \"columns\": [{\"name\": \"Cost\", \"type\": \"Number\"}, {\"name\": \"UsageDate\", \"type\": \"String\"}, {\"name\": \"SavingsPlanResourceId\", \"type\": \"String\"}, {\"name\": \"ChargeType\", \"type\": \"String\"}]," +
        "  \"rows\": [" +
        "    [9.0, \"2023-10-01\", \"mock-sp-101\", \"UsedSavingsPlan\"]," +
        "    [1.0, \"2023-10-01\", \"mock-sp-101\", \"UnusedSavingsPlan\"]" +
        "  ]" + 
        "}}" ;
    
    /**
     * Served to queries that filter on on-demand pricing without naming an id column. It is one
     * row costing 150.0 for 720.0 units of Standard_D4s_v3 in eastus, in the Compute family.
     */
    private static final String MOCK_COVERAGE_GAP_JSON =
        "{\"properties\": {" +
        "  \"columns\": [" +
        "    {\"name\": \"Cost\", \"type\": \"Number\"}," +
        "    {\"name\": \"UsageQuantity\", \"type\": \"Number\"}," +
        "    {\"name\": \"UsageDate\", \"type\": \"String\"}," +
        "    {\"name\": \"Location\", \"type\": \"String\"}," +
        "    {\"name\": \"Meter\", \"type\": \"String\"}," +
        "    {\"name\": \"Family\", \"type\": \"String\"}" +
        "  ]," +
        "  \"rows\": [" +
        "    [150.0, 720.0, \"2023-10-01\", \"eastus\", \"Standard_D4s_v3\", \"Compute\"]" +
        "  ]" +
        "}}";

    // Savings plan coverage rows: [Cost, UsageQuantity, UsageDate, SavingsPlanResourceId, ChargeType]
    private static final String MOCK_SP_COVERAGE_JSON =
        "{\"properties\": {" +
        "  \"columns\": [" +
        "    {\"name\": \"Cost\", \"type\": \"Number\"}," +
        "    {\"name\": \"UsageQuantity\", \"type\": \"Number\"}," +
        "    {\"name\": \"UsageDate\", \"type\": \"String\"}," +
        "    {\"name\": \"SavingsPlanResourceId\", \"type\": \"String\"}," +
        "    {\"name\": \"ChargeType\", \"type\": \"String\"}" +
        "  ]," +
        "  \"rows\": [" +
        "    [30.0, 700.0, \"2023-10-01\", \"mock-sp-101\", \"OnDemand\"]" +
        "  ]" +
        "}}";

    /**
     * Returns a billing-benefits manager. In mock mode it logs to standard output and gives the
     * manager a fresh AzureMockHttpClient, yet it still authenticates with the given credential
     * and profile.
     */
    public static BillingBenefitsManager getBillingBenefitsManager(ClientSecretCredential cred, AzureProfile profile) {
        if (IS_MOCK) {
            System.out.println("✅ Using MockHttpClient for BillingBenefitsManager");
            return BillingBenefitsManager.configure()
                .withHttpClient(new AzureMockHttpClient())
                .authenticate(cred, profile);
        } else {
            return BillingBenefitsManager.authenticate(cred, profile);
        }
    }

    /**
     * Same switch as above for the reservations manager, whose requests hit the reservation routes
     * of the mock client.
     */
    public static ReservationsManager getReservationsManager(ClientSecretCredential cred, AzureProfile profile) {
        if (IS_MOCK) {
            System.out.println("✅ Using MockHttpClient for ReservationsManager");
            return ReservationsManager.configure()
                .withHttpClient(new AzureMockHttpClient())
                .authenticate(cred, profile);
        } else {
            return ReservationsManager.authenticate(cred, profile);
        }
    }

    /**
     * Same switch for the cost-management manager, whose query calls the mock answers by
     * inspecting the POST body.
     */
    public static CostManagementManager getCostManagementManager(ClientSecretCredential cred, AzureProfile profile) {
        if (IS_MOCK) {
            System.out.println("✅ Using MockHttpClient for CostManagementManager");
            return CostManagementManager.configure()
                .withHttpClient(new AzureMockHttpClient())
                .authenticate(cred, profile);
        } else {
            return CostManagementManager.authenticate(cred, profile);
        }
    }

    /**
     * Fake HttpClient that never opens a connection. It picks a canned JSON body from the request
     * URL and body and returns it at once.
     */
    private static class AzureMockHttpClient implements HttpClient {
        @Override
        public Mono<HttpResponse> send(com.azure.core.http.HttpRequest request) {
            // Delegates with Context.NONE so both overloads share one routing path.
            return send(request, Context.NONE);
        }

        @Override
        public Mono<HttpResponse> send(com.azure.core.http.HttpRequest request, Context context) {
            String url = request.getUrl().toString();
            String method = request.getHttpMethod().toString();
            
            // Stays empty unless a POST carries a body, so routing on body words applies only to
            // POST queries.
            String body = "";
            if ("POST".equalsIgnoreCase(method) && request.getBody() != null) {
                try {
                    // BinaryData.toString decodes the body bytes as UTF-8. Any failure is
                    // swallowed and leaves the body empty, so query routes then fall through to
                    // the default.
                    body = request.getBodyAsBinaryData().toString();
                } catch(Exception ignored) {}
            }

            // Default for URLs that no branch matches: an empty JSON object with status 200, not
            // an error.
            String responseBody = "{}";

            // --- ROUTING LOGIC ---
            if (url.contains("/providers/Microsoft.BillingBenefits/savingsPlanOrders")) {
                // A plan URL such as .../savingsPlanOrders/mock-order/savingsPlans/mock-sp-101
                // contains /savingsPlans/ and gets the single plan. An order URL without it gets
                // the order list.
                if (url.contains("/savingsPlans/")) {
                    responseBody = MOCK_SINGLE_SP_JSON;
                } else {
                    responseBody = MOCK_ORDER_LIST_JSON;
                }
            } 
            else if (url.contains("/providers/Microsoft.Capacity/reservationOrders")) {
                // The pattern checks below use only the path, not the full URL.
                String path = request.getUrl().getPath();

                // A path ending in /reservations, with or without a trailing slash, is treated as
                // a list call. One more segment after it, as in .../reservations/mock-ri-202,
                // gives the single reservation. Any other reservationOrders path still gets the
                // list.
                if (path.matches(".*/reservationOrders/[^/]+/reservations/?$") || path.matches(".*/reservationOrders/[^/]+/reservations\\?.*$")) {
                    responseBody = MOCK_RI_LIST_JSON;
                } else if (path.matches(".*/reservationOrders/[^/]+/reservations/[^/]+(\\?.*)?$")) {
                    responseBody = MOCK_SINGLE_RI_JSON;
                } else {
                    responseBody = MOCK_RI_LIST_JSON; 
                }
            } 
            else if (url.contains("/providers/Microsoft.Capacity/reservations")) {
                 // Reservations addressed without an order also get the list. This check does not
                 // catch reservationOrders URLs, because they differ right after "reservation".
                 responseBody = MOCK_RI_LIST_JSON;
            } 
            else if (url.contains("/query")) {
                // Order matters here. Savings plan coverage needs all three words and is tested
                // before the plain SavingsPlanResourceId check, which would otherwise claim it. A
                // body naming both ReservationId and SavingsPlanResourceId without the coverage
                // words gets reservation utilization. A body matching none stays {}.
                if (body.contains("SavingsPlanResourceId") && body.contains("PricingModel") && body.contains("OnDemand")) {
                    responseBody = MOCK_SP_COVERAGE_JSON;
                } 
                else if (body.contains("ReservationId")) {
                    responseBody = MOCK_RI_UTILIZATION_JSON;
                } 
                else if (body.contains("SavingsPlanResourceId")) {
                    responseBody = MOCK_SP_UTILIZATION_JSON;
                } 
                else if (body.contains("PricingModel") && body.contains("OnDemand")) { 
                    // Reached only when neither id column is named, so a plain on-demand pricing
                    // query gets the coverage gap rows.
                    responseBody = MOCK_COVERAGE_GAP_JSON;
                }
            }

            // Every routed request succeeds at once with status 200, and no error or delay is ever
            // produced.
            return Mono.just(new MockHttpResponse(request, 200, responseBody));
        }
    }

    /**
     * Response fixed at construction. The body is kept both as the string and as its UTF-8 bytes,
     * so each body accessor answers without re-encoding.
     */
    private static class MockHttpResponse extends HttpResponse {
        private final int statusCode;
        private final byte[] bodyBytes;
        private final String bodyString;

        public MockHttpResponse(com.azure.core.http.HttpRequest request, int statusCode, String body) {
            super(request);
            this.statusCode = statusCode;
            this.bodyString = body;
            // Encoded once here, and the byte-array, Flux and charset accessors all read these
            // bytes.
            this.bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getHeaderValue(String name) {
            // Only Content-Type is known, matched case-insensitively. A null or any other header
            // name gives null.
            if (name == null) return null;
            if ("Content-Type".equalsIgnoreCase(name)) {
                return "application/json; charset=utf-8";
            }
            return null;
        }

        @Override
        public HttpHeaders getHeaders() {
            // A new headers object per call, holding only the JSON Content-Type, so a caller
            // changing it does not affect later calls.
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/json; charset=utf-8");
            return headers;
        }

        @Override
        public Mono<String> getBodyAsString() {
            // Returns the stored string as is, consistent with the UTF-8 charset that the
            // Content-Type header declares.
            return Mono.just(bodyString);
        }

        @Override
        public Mono<String> getBodyAsString(Charset charset) {
            // Decodes the UTF-8 bytes with the caller's charset. The canned bodies are plain
            // ASCII, so ASCII-compatible charsets give the same text.
            return Mono.just(new String(bodyBytes, charset));
        }

        @Override
        public Mono<byte[]> getBodyAsByteArray() {
            return Mono.just(bodyBytes);
        }

        @Override
        public Flux<ByteBuffer> getBody() {
            // Emits the whole body as one buffer wrapping the stored bytes.
            return Flux.just(ByteBuffer.wrap(bodyBytes));
        }
    }
}
