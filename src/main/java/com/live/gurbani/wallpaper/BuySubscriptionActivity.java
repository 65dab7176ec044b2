/*
 * Runs a one-shot purchase sequence: connect the billing client, look up the subscription's
 * product details, then open the store dialog with its first offer. Each step goes on only after
 * an OK response. Any failure logs, shows a toast and finishes the activity through
 * showBillingUnavailable. The client is the only shared state: onDestroy ends and clears it, and
 * the asynchronous steps check it again so that callbacks arriving after that do nothing. The
 * purchase outcome never comes back here, because the client's listener is the application.
 */
package com.live.gurbani.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.live.gurbani.wallpaper.billing.ProductInventory;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.util.Collections;
import java.util.List;

/**
 * Opens the store's purchase dialog for the subscription. The purchase itself is reported to
 * {@link GwallApplication}. When billing is unavailable it says so and finishes.
 */
public class BuySubscriptionActivity extends Activity {

    private static final String TAG = LogUtil.makeLogTag("BuySubscriptionActivity");

    /**
     * Non-null from onCreate until onDestroy. A null value afterwards tells pending callbacks that
     * the activity is torn down.
     */
    private BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client comes from the application, so purchase updates reach the application's
        // listener rather than this activity.
        mBillingClient = GwallApplication.getInstance().newBillingClient(this);
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySubscriptionDetails();
                } else {
                    LogUtil.LOGW(TAG, "Billing setup failed: " + billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage());
                    showBillingUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged. The activity does not try to reconnect.
                LogUtil.LOGW(TAG, "Billing service disconnected");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            // Clearing the field lets querySubscriptionDetails and launchPurchase see that the
            // activity is gone.
            mBillingClient = null;
        }
        super.onDestroy();
    }

    private void querySubscriptionDetails() {
        // Read once into a local, so the query uses one client even if onDestroy clears the field
        // meanwhile.
        final BillingClient client = mBillingClient;
        if (client == null) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(GwallApplication.SUBSCRIPTION_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(new ProductInventory(productList).getProducts())
                .build();
        // The callback carries the product list, and every failure inside it ends the activity
        // through showBillingUnavailable.
        client.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList == null || productDetailsList.isEmpty()) {
                LogUtil.LOGW(TAG, "No subscription details: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
                showBillingUnavailable();
                return;
            }
            // Only one product id was queried, so only the first entry is read.
            ProductDetails productDetails = productDetailsList.get(0);
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                LogUtil.LOGW(TAG, "Subscription has no offers");
                showBillingUnavailable();
                return;
            }
            // The offer token selects what is charged. The first listed offer is always the one
            // taken.
            launchPurchase(productDetails, offers.get(0).getOfferToken());
        });
    }

    private void launchPurchase(final ProductDetails productDetails, final String offerToken) {
        // Runs on the UI thread, where launchBillingFlow is called with this activity.
        runOnUiThread(() -> {
            // The activity may have been destroyed or finished while the query was pending.
            // Launching then would use a cleared client.
            if (mBillingClient == null || isFinishing()) {
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()))
                    .build();
            BillingResult result = mBillingClient.launchBillingFlow(this, flowParams);
            // A non-OK result means the dialog did not open. Otherwise the store reports the
            // outcome to the application's listener, not here.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                LogUtil.LOGW(TAG, "Launching the purchase failed: " + result.getResponseCode()
                        + " " + result.getDebugMessage());
                showBillingUnavailable();
            }
        });
    }

    private void showBillingUnavailable() {
        runOnUiThread(() -> {
            // Skipping when already finishing keeps a second failure from showing another toast or
            // calling finish again.
            if (isFinishing()) {
                return;
            }
            Toast.makeText(this, "Billing is unavailable on this device.", Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
