package com.live.gurbani.wallpaper;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;
import androidx.work.Configuration;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.live.gurbani.wallpaper.billing.room.Product;
import com.live.gurbani.wallpaper.featuredart.FeaturedArtSourceTask;
import com.live.gurbani.wallpaper.room.GwallDatabase;
import com.live.gurbani.wallpaper.room.Subscription;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application. It owns the database, supplies WorkManager's configuration, and receives every
 * purchase update and consume response of the billing clients it makes.
 */
public class GwallApplication extends Application implements Configuration.Provider,
        PurchasesUpdatedListener, ConsumeResponseListener {

    private static final String TAG = LogUtil.makeLogTag("GwallApplication");

    /** Product id of the subscription sold in the store. */
    public static final String SUBSCRIPTION_PRODUCT_ID = "gwall_subscription";

    /** Google's static test product ids. Their purchases can be consumed to buy them again. */
    public static final List<String> TEST_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
            "android.test.purchased",
            "android.test.canceled",
            "android.test.item_unavailable"));

    private static volatile GwallApplication sInstance;

    private GwallDatabase mDatabase;

    /**
     * Purchase tokens sent to consumeAsync, each mapped to the client that sent it. A client's
     * connection is ended once none of its tokens is left.
     */
    private final Map<String, BillingClient> mPendingConsumes = new ConcurrentHashMap<>();

    /** Returns the running application, or null before its onCreate. */
    public static GwallApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /** Returns this application's database, building it on first use. */
    public synchronized GwallDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = Room.databaseBuilder(this, GwallDatabase.class, "gwall.db").build();
        }
        return mDatabase;
    }

    /** The default configuration, so WorkManager initialises itself on first use. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Makes a billing client that reports purchases to this application.
     */
    public BillingClient newBillingClient(Context context) {
        return BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    /**
     * Consumes the user's purchases of test products, so they can be bought again. Each consumed
     * purchase's Product rows are then deleted. When billing is unavailable nothing happens but a
     * log line.
     */
    public void consumeTestSKUsAsync() {
        final BillingClient client = newBillingClient(this);
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LogUtil.LOGW(TAG, "Billing unavailable, no test purchases consumed: "
                            + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    client.endConnection();
                    return;
                }
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        (result, purchases) -> consumeTestPurchases(client, result, purchases));
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtil.LOGW(TAG, "Billing service disconnected while consuming test purchases");
            }
        });
    }

    private void consumeTestPurchases(BillingClient client, BillingResult result,
                                      @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.LOGW(TAG, "Querying purchases failed: " + result.getResponseCode()
                    + " " + result.getDebugMessage());
            client.endConnection();
            return;
        }
        List<String> tokens = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (!Collections.disjoint(purchase.getProducts(), TEST_PRODUCT_IDS)) {
                    tokens.add(purchase.getPurchaseToken());
                }
            }
        }
        if (tokens.isEmpty()) {
            LogUtil.LOGD(TAG, "No test purchases to consume");
            client.endConnection();
            return;
        }
        // All tokens are registered before the first consume, so an early response cannot end
        // the connection while others are still to be sent.
        for (String token : tokens) {
            mPendingConsumes.put(token, client);
        }
        for (String token : tokens) {
            LogUtil.LOGD(TAG, "Consuming test purchase " + token);
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), this);
        }
    }

    /**
     * On success, deletes the consumed purchase's Product rows on a background thread.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        BillingClient client = mPendingConsumes.remove(purchaseToken);
        if (client != null && !mPendingConsumes.containsValue(client)) {
            client.endConnection();
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.LOGW(TAG, "Consuming " + purchaseToken + " failed: "
                    + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        LogUtil.LOGD(TAG, "Consumed " + purchaseToken);
        new Thread(() -> {
            try {
                getDatabase().productDao().delete(purchaseToken);
            } catch (RuntimeException e) {
                LogUtil.LOGE(TAG, "Deleting consumed purchase failed", e);
            }
        }, "GwallConsume").start();
    }

    /**
     * Records completed purchases: a Product row per product, and for the subscription also the
     * Subscription row, after which the featured source is told of the new subscription. Must be
     * called on a thread with a Looper, as the billing library does.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                LogUtil.LOGD(TAG, "Purchase canceled by the user");
            } else {
                LogUtil.LOGW(TAG, "Purchase failed: " + responseCode + " " + billingResult.getDebugMessage());
            }
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            LogUtil.LOGD(TAG, "Purchases updated with no purchases");
            return;
        }

        final List<Product> products = new ArrayList<>();
        boolean subscribed = false;
        for (Purchase purchase : purchases) {
            // Pending purchases are recorded once an update reports them purchased.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                LogUtil.LOGD(TAG, "Skipping purchase in state " + purchase.getPurchaseState());
                continue;
            }
            for (String productId : purchase.getProducts()) {
                Product product = new Product(purchase.getPurchaseToken());
                product.productId = productId;
                products.add(product);
                if (SUBSCRIPTION_PRODUCT_ID.equals(productId)) {
                    subscribed = true;
                }
            }
        }
        if (products.isEmpty()) {
            return;
        }

        final boolean subscriptionBought = subscribed;
        // The task's Handler needs this thread's Looper, so it is made here and used below.
        final FeaturedArtSourceTask task = subscriptionBought ? new FeaturedArtSourceTask(this) : null;
        new Thread(() -> {
            try {
                GwallDatabase database = getDatabase();
                database.runInTransaction(() -> {
                    for (Product product : products) {
                        database.productDao().insert(product);
                    }
                    if (subscriptionBought) {
                        Subscription subscription = new Subscription();
                        subscription.subscription = true;
                        database.subscriptionDao().insert(subscription);
                    }
                });
                if (task != null) {
                    task.initUserActiveSubscriptionStatus();
                    task.processUserSubscriptionChanged(true);
                }
            } catch (RuntimeException e) {
                LogUtil.LOGE(TAG, "Recording purchases failed", e);
            }
        }, "GwallPurchases").start();
    }
}
