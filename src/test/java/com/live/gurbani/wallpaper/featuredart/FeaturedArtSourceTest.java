/*
 * Tests FeaturedArtSource through the intents a host would send: subscribe, unsubscribe, commands
 * and network-available, plus one direct worker run. Results are read back from the source's
 * SharedPreferences, the PUBLISH_UPDATE intents, and the works enqueued under its two tags. The
 * feed server starts only in tests that need a successful fetch, and tearDown stops it only when
 * one was started.
 */
package com.live.gurbani.wallpaper.featuredart;

import static com.live.gurbani.wallpaper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.live.gurbani.wallpaper.R;
import com.live.gurbani.wallpaper.api.GwallArtSourceTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FeaturedArtSourceTest {
    private static final String API = "com.live.gurbani.wallpaper.api.";
    private HttpServer feed;

    @Before
    public void setUp() {
        initWorkManager();
    }

    @After
    public void tearDown() {
        if (feed != null) feed.stop(0);
    }

    @Test
    public void subscribePublishesInitialArtworkSchedulesAndUnsubscribes() throws Exception {
        // A subscribe without a subscriber component publishes nothing and stores no
        // subscriptions.
        send(new Intent(API + "action.SUBSCRIBE").putExtra(API + "extra.TOKEN", "tok"));
        assertTrue(publishedUpdates().isEmpty());
        assertFalse(prefs().contains("subscriptions"));

        subscribe("tok");
        Intent update = last(publishedUpdates());
        assertEquals("tok", update.getStringExtra(API + "extra.TOKEN"));
        Bundle art = update.getBundleExtra(EXTRA_STATE).getBundle("currentArtwork");
        assertEquals("The Golden Temple, Amritsar", art.getString("title"));
        assertEquals("initial", art.getString("token"));
        // The first update reports both the artwork and the command list as changed.
        assertEquals(GwallArtSourceTask.ARTWORK_CHANGED | GwallArtSourceTask.USER_COMMANDS_CHANGED,
                update.getIntExtra(API + "extra.STATE_CHANGE_TYPE", 0));
        FeaturedArtSourceTask task = new FeaturedArtSourceTask(context());
        assertTrue(task.isEnabled());
        assertEquals("initial", task.getCurrentArtwork().getToken());
        // A fresh subscription schedules both works about one minute out.
        assertDelay(60000);

        subscribe("");
        assertFalse(new FeaturedArtSourceTask(context()).isEnabled());
        assertTrue(pendingWork("FeaturedArt").isEmpty());
        assertTrue(pendingWork("FeaturedArt-Quote").isEmpty());
    }

    @Test
    public void unreadableStoredStateStartsEmpty() throws Exception {
        // The stored state is cut-off JSON; the source must start from an empty state and still
        // publish the initial artwork.
        prefs().edit().putString("state", "{\"currentArtwork\"").commit();
        subscribe("tok");
        assertEquals("initial", art(publishedUpdates()).getString("token"));
    }

    @Test
    public void commandsUpdateShareAndShowNextUpdate() throws Exception {
        // Before any subscription there is no artwork, so share only shows the error toast.
        command(1);
        assertEquals(context().getString(R.string.featuredart_source_error_no_artwork_to_share),
                ShadowToast.getTextOfLatestToast());

        subscribe("tok");
        publishedUpdates();
        feed = startFeed();
        command(1001);
        // With the feed running, command 1001 replaces the initial artwork with one whose token is
        // "un-subscribed".
        assertEquals("un-subscribed", art(publishedUpdates()).getString("token"));

        command(1);
        Intent chooser = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is started from the application context, which needs the new-task flag.
        assertNotEquals(0, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).contains("'The Golden Temple, Amritsar'"));

        command(51);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next update time: "));

        command(53);
        assertFalse(publishedUpdates().isEmpty());
    }

    @Test
    public void failedUpdatesRetryWithBackoffOrSuggestedDelay() throws Exception {
        subscribe("tok");
        publishedUpdates();
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the update fails; the first retry waits 10 s, and the state asks
        // for the network.
        shadowOf(cm).setActiveNetworkInfo(null);
        command(1001);
        assertEquals(1, prefs().getInt("retry_attempt", 0));
        assertDelay(10000);
        assertTrue(last(publishedUpdates()).getBundleExtra(EXTRA_STATE)
                .getBoolean("wantsNetworkAvailable"));

        shadowOf(cm).setActiveNetworkInfo(network);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 5);
        c.set(Calendar.MINUTE, 30);
        // d is the distance between now and 5:30 today in India time, which picks the second
        // retry's delay.
        long d = Math.abs(now - c.getTimeInMillis());
        command(1001);
        assertEquals(2, prefs().getInt("retry_attempt", 0));
        // For example, at 7:00 d is 5,400,000 ms: that is not under 3,600,000 but is under
        // 10,800,000, so the delay is 600,000 ms.
        assertDelay(d < 3600000 ? 120000 : d < 10800000 ? 600000 : d < 36000000 ? 1800000 : 3600000);

        feed = startFeed();
        // A network-available intent retries the update, which publishes and clears the retry
        // counter.
        send(new Intent(API + "action.NETWORK_AVAILABLE"));
        assertFalse(publishedUpdates().isEmpty());
        assertFalse(prefs().contains("retry_attempt"));
    }

    @Test
    public void lateFullUpdateFromMonthEndSchedulesNextSlotAfterNow() throws Exception {
        feed = startFeed();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        long now = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 5);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The stored slot is 5:30 on the last day of the previous month, which is already in the
        // past.
        c.add(Calendar.DAY_OF_MONTH, -1);
        prefs().edit().putLong("scheduled_update_time_millis", c.getTimeInMillis()).commit();
        runWorker(FeaturedArtSourceUpdateWorker.class, 1001);
        c.setTimeInMillis(prefs().getLong("scheduled_update_time_millis", 0));
        // 87,000,000 ms is 24 h 10 min, so the next slot must come after now and within about a
        // day.
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() < now + 87000000);
        assertEquals(5, c.get(Calendar.HOUR_OF_DAY));
        // The test accepts any minute from 30 to 39 in the 5 o'clock hour.
        assertTrue(c.get(Calendar.MINUTE) >= 30 && c.get(Calendar.MINUTE) < 40);
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("gwallartsource_FeaturedArt", 0);
    }

    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }

    /** Both works of a flag-6 schedule wait about the given delay. */
    private static void assertDelay(long expected) throws Exception {
        for (String tag : new String[]{"FeaturedArt", "FeaturedArt-Quote"}) {
            List<WorkInfo> works = pendingWork(tag);
            // Each tag must hold exactly one enqueued work, so a reschedule may not leave an extra
            // copy.
            assertEquals(1, works.size());
            long delay = works.get(0).getInitialDelayMillis();
            // The delay may lie up to 3 s below the expected value, to allow for time spent before
            // scheduling.
            assertTrue(tag + " " + delay, delay <= expected && delay > expected - 3000);
        }
    }

    /** Hands the intent to a new FeaturedArtSource and waits until it has handled it. */
    private static void send(Intent intent) throws Exception {
        ServiceController<FeaturedArtSource> service =
                Robolectric.buildService(FeaturedArtSource.class, intent).create().startCommand(0, 1);
        // Waiting for stopSelf means the source has finished the intent before the service is
        // destroyed and the results are read.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    private static void subscribe(String token) throws Exception {
        send(new Intent(API + "action.SUBSCRIBE").putExtra(API + "extra.TOKEN", token).putExtra(
                API + "extra.SUBSCRIBER_COMPONENT", new ComponentName("host.pkg", "host.pkg.Wallpaper")));
    }

    private static void command(int id) throws Exception {
        send(new Intent(API + "action.HANDLE_COMMAND").putExtra(API + "extra.COMMAND_ID", id));
    }
}
