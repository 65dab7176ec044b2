/*
 * Holds the list of Play Billing product query entries exactly as passed in, for use when querying
 * product details.
 */
package com.live.gurbani.wallpaper.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

public class ProductInventory {
    private final List<QueryProductDetailsParams.Product> products;

    public ProductInventory(List<QueryProductDetailsParams.Product> products) {
        this.products = products;
    }

    public List<QueryProductDetailsParams.Product> getProducts() {
        return products;
    }
}
