/*
 * Exercises the billing flow under Robolectric, with the local Hukumnama feed server running.
 * Purchases are fed straight into GwallApplication.onPurchasesUpdated, and each test checks the
 * products table and subscription row they leave, the consuming of test purchases, the status that
 * FeaturedArtSourceTask reads, and what the buy and main activities show. Each test starts
 * WorkManager in test mode and the feed server, and stops the server afterwards. Every database
 * read goes through offMainThread, because Room's blocking calls must not run on the main thread.
 */
package com.live.gurbani.wallpaper;

import static com.live.gurbani.wallpaper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.live.gurbani.wallpaper.featuredart.FeaturedArtSourceTask;
import com.live.gurbani.wallpaper.room.GwallDatabase;
import com.live.gurbani.wallpaper.room.Subscription;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The subscriber component used for every subscription in these tests.
     */
    private static final ComponentName HOST = new ComponentName("host.pkg", "host.pkg.Wallpaper");
    private static final BillingResult OK = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).build();
    private HttpServer feed;

    @Before
    public void setUp() throws Exception {
        initWorkManager();
        feed = startFeed();
    }

    @After
    public void tearDown() {
        feed.stop(0);
    }

    private static void purchase(String productId, String token) throws Exception {
        // Builds a Purchase from its JSON form with the given productId and purchaseToken and
        // hands it to the listener as an OK result.
        GwallApplication.getInstance().onPurchasesUpdated(OK, List.of(new Purchase("{\"orderId\":\"GPA.1\","
                + "\"packageName\":\"com.live.gurbani.wallpaper\",\"productId\":\"" + productId + "\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "sig")));
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The one-element array lets the lambda running on the other thread hand the DAO result
        // back.
        Subscription[] row = new Subscription[1];
        try {
            offMainThread(() -> {
                try (Cursor c = GwallDatabase.getInstance(context()).getOpenHelper().getReadableDatabase()
                        .query("SELECT productId, purchaseId FROM products")) {
                    while (c.moveToNext()) {
                        rows.add(c.getString(0) + " " + c.getString(1));
                    }
                }
                row[0] = GwallDatabase.getInstance(context()).subscriptionDao().getSubscriptionBlocking();
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The last entry is always the subscription flag, or "subscription null" when no row
        // exists. A list holding only that entry therefore means the products table is empty.
        rows.add("subscription " + (row[0] == null ? null : row[0].subscription));
        return rows;
    }

    @Test
    public void subscriptionStatusFollowsTheRow() throws Exception {
        FeaturedArtSourceTask task = new FeaturedArtSourceTask(context());
        // The status is re-read from the database after each setSubscribed, so the task must
        // reflect each new row.
        offMainThread(task::initUserActiveSubscriptionStatus);
        assertFalse(task.isUserHasActiveSubscription());
        setSubscribed(true);
        offMainThread(task::initUserActiveSubscriptionStatus);
        assertTrue(task.isUserHasActiveSubscription());
        setSubscribed(false);
        offMainThread(task::initUserActiveSubscriptionStatus);
        assertFalse(task.isUserHasActiveSubscription());
    }

    @Test
    public void subscriptionPurchaseIsRecordedAndUpdatesSubscribers() throws Exception {
        new FeaturedArtSourceTask(context()).processSubscribe(HOST, "tok", false);
        // Drains the updates from subscribing, so the await below only sees updates that follow
        // the purchase.
        publishedUpdates();
        purchase("gwall_subscription", "token-1");
        await(() -> publishedUpdates().stream().anyMatch(i -> {
            Bundle state = i.getBundleExtra(EXTRA_STATE);
            // Waits for an update whose artwork is no longer the initial one and whose command
            // list includes 1001.
            return !"initial".equals(state.getBundle("currentArtwork").getString("token"))
                    && Arrays.toString(state.getStringArray("userCommands")).contains("1001");
        }));
        assertEquals(List.of("gwall_subscription token-1", "subscription true"), rows());
    }

    @Test
    public void testPurchaseIsRecordedAndConsumedOnlyWhenBillingAllows() throws Exception {
        purchase("android.test.purchased", "token-2");
        List<String> rows = List.of("android.test.purchased token-2", "subscription null");
        // Waits until at least one product row exists, since rows() always holds the subscription
        // entry.
        await(() -> rows().size() > 1);
        assertEquals(rows, rows());

        GwallApplication.getInstance().consumeTestSKUsAsync();
        // Billing is not connected in the test, so consuming only logs that billing is unavailable
        // and must leave the row in place.
        await(() -> ShadowLog.getLogsForTag("gwall_GwallApplication").stream()
                .anyMatch(l -> l.msg.startsWith("Billing unavailable")));
        assertEquals(rows, rows());
        // Calling the consume callback directly with OK removes the product row that has this
        // token.
        GwallApplication.getInstance().onConsumeResponse(OK, "token-2");
        await(() -> rows().equals(List.of("subscription null")));
    }

    @Test
    public void buySubscriptionWithoutBillingSaysSoAndFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(BuySubscriptionActivity.class).setup().get();
        // With no billing service the activity shows the toast and finishes itself.
        await(activity::isFinishing);
        assertEquals("Billing is unavailable on this device.", ShadowToast.getTextOfLatestToast());
    }

    private static String shownText() {
        // A fresh activity is built on each call, so the text reflects whatever artwork is stored
        // at that moment.
        Activity activity = Robolectric.buildActivity(GwallActivity.class).setup().get();
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void gwallActivityShowsCurrentArtwork() throws Exception {
        assertEquals("No wallpaper has been published yet.", shownText());
        new FeaturedArtSourceTask(context()).processSubscribe(HOST, "tok", false);
        // Lets the main looper run what the subscribe posted before the next activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        String text = shownText();
        assertTrue(text, text.startsWith("The Golden Temple, Amritsar\n\nEdwin Lord Weeks, 1890."));
        assertTrue(text, text.endsWith("\n\nHukumnama from Sri Darbar Sahib will be downloaded in couple of mins,"
                + " Please make sure you have internet connectivity."));
    }
}
