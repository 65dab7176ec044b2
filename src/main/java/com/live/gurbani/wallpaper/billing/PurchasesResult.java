package com.live.gurbani.wallpaper.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper for a list of purchases and the "BillingResponseCode" response code for a successful or
 * unsuccessful Billing API call.
 */
public class PurchasesResult {
    /**
     * A copy-on-write list lets callers iterate getPurchasesList while purchases are added,
     * without ConcurrentModificationException.
     */
    private final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    private volatile BillingResult billingResult;

    public PurchasesResult(
            BillingResult billingResult,
            @Nullable List<Purchase> purchases) {
        this.billingResult = billingResult;
        if (purchases != null) {
            this.purchases.addAll(purchases);
        }
    }

    /**
     * Replaces the current BillingResult and adds {@code purchases} to the current list.
     */
    public synchronized void setBillingResultAndPurchases(
            BillingResult billingResult,  @Nullable List<Purchase> purchases) {
        this.billingResult = billingResult;
        addPurchases(purchases);
    }

    /** Add a list of purchases to the current list of purchases. */
    private void addPurchases(@Nullable List<Purchase> purchases) {
        if (purchases != null && purchases.size() > 0) {
            this.purchases.addAll(purchases);
        }
    }

    /**
     * Needs a non-null BillingResult from the constructor or setter.
     */
    public int getResponseCode() {
        return billingResult.getResponseCode();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Purchase> getPurchasesList() {
        return purchases;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }
}
