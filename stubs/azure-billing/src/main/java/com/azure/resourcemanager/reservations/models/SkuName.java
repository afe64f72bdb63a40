// Stand-in for azure-resourcemanager-reservations (not served here): a reservation's SKU name.
package com.azure.resourcemanager.reservations.models;

public final class SkuName {
    private final String name;

    SkuName(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
