// Stand-in (stubs/azure-billing): what configure() of the replaced azure-resourcemanager-billingbenefits
// and azure-resourcemanager-reservations managers returns: takes an HttpClient, then builds the manager.
package com.dorrerio.stubs.azurebilling;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.management.profile.AzureProfile;

import java.util.function.Function;

public final class ArmConfigurable<M> {
    private final String apiVersion;
    private final Function<ArmClient, M> manager;
    private HttpClient httpClient;

    public ArmConfigurable(String apiVersion, Function<ArmClient, M> manager) {
        this.apiVersion = apiVersion;
        this.manager = manager;
    }

    /**
     * Null is accepted here and means azure-core's default client; the real withHttpClient rejects
     * null.
     */
    public ArmConfigurable<M> withHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public M authenticate(TokenCredential credential, AzureProfile profile) {
        return manager.apply(new ArmClient(httpClient, credential, profile, apiVersion));
    }
}
