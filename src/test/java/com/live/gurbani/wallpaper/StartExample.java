/*
 * Runs one art source end to end in WorkManager test mode. It sends a subscribe intent, then runs
 * up to three rounds that each force the earliest enqueued work under the source's two tags, then
 * sends an empty-token subscribe. After each step it prints the PUBLISH_UPDATE intents the source
 * started since the last print. The feed server runs for the whole example and is stopped in the
 * finally block, even if a step throws.
 */
package com.live.gurbani.wallpaper;

import static com.live.gurbani.wallpaper.TestSupport.*;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;
import com.live.gurbani.wallpaper.featuredart.FeaturedArtSource;
import com.live.gurbani.wallpaper.gallery.GalleryArtSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start example: plays the wallpaper side (the host, not part of this app). It subscribes to
 * a source, lets WorkManager run the work that comes due, prints each PUBLISH_UPDATE and
 * unsubscribes. -Dexample.source=gallery picks the gallery source, with a host media store of two
 * photos.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final ComponentName HOST = new ComponentName("host.wallpaper", "host.wallpaper.GwallWallpaper");

    @Test
    public void run() throws Exception {
        // Without the property, the featured art source is used.
        boolean gallery = "gallery".equals(System.getProperty("example.source"));
        Class<? extends RemoteGwallArtSource> source = gallery ? GalleryArtSource.class : FeaturedArtSource.class;
        // The name is also the tag of the source's main work; its quote work uses the same name
        // plus "-Quote".
        String name = gallery ? "Gallery" : "FeaturedArt";
        WorkManager workManager = initWorkManager();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context());
        HttpServer feed = startFeed();
        if (gallery) {
            setUpGallery("sunrise_at_the_gurdwara.jpg", "nishan_sahib.jpg");
        }
        try {
            System.out.println("Subscribing to " + source.getSimpleName());
            send(source, new Intent(RemoteGwallArtSource.ACTION_SUBSCRIBE)
                    .putExtra(RemoteGwallArtSource.EXTRA_SUBSCRIBER_COMPONENT, HOST)
                    .putExtra(RemoteGwallArtSource.EXTRA_TOKEN, "example-token"));
            // At most three works are run, and the loop stops early once nothing under either tag
            // is enqueued.
            for (int round = 0; round < 3; round++) {
                List<WorkInfo> due = new ArrayList<>(pendingWork(name));
                due.addAll(pendingWork(name + "-Quote"));
                if (due.isEmpty()) {
                    break;
                }
                // get() cannot fail here, because the empty case broke out of the loop above.
                WorkInfo next = due.stream().min(Comparator.comparingLong(WorkInfo::getNextScheduleTimeMillis)).get();
                System.out.println("Running the work due in " + next.getInitialDelayMillis() / 1000 + " s, tags " + next.getTags());
                // Marking constraints and the initial delay as met makes WorkManager run the work
                // now instead of after its real delay.
                driver.setAllConstraintsMet(next.getId());
                driver.setInitialDelayMet(next.getId());
                await(() -> isFinished(workManager, next));
                // The pause gives work handed to other threads time to publish before the updates
                // are printed.
                Thread.sleep(1000);
                printUpdates();
            }
            System.out.println("Unsubscribing");
            // An empty token is the unsubscribe request; the count printed afterwards shows
            // whether the scheduled works were removed.
            send(source, new Intent(RemoteGwallArtSource.ACTION_SUBSCRIBE)
                    .putExtra(RemoteGwallArtSource.EXTRA_SUBSCRIBER_COMPONENT, HOST)
                    .putExtra(RemoteGwallArtSource.EXTRA_TOKEN, ""));
            System.out.println("Works still scheduled: " + (pendingWork(name).size() + pendingWork(name + "-Quote").size()));
        } finally {
            feed.stop(0);
        }
    }

    private static void send(Class<? extends RemoteGwallArtSource> source, Intent intent) throws Exception {
        // The service is created and given one start command with startId 1, and is never
        // destroyed here.
        Robolectric.buildService(source, intent).create().startCommand(0, 1);
        Thread.sleep(1000);
        printUpdates();
    }

    private static boolean isFinished(WorkManager workManager, WorkInfo work) {
        try {
            // A work that its own run replaced is gone.
            WorkInfo info = workManager.getWorkInfoById(work.getId()).get();
            // The finished states are succeeded, failed and cancelled.
            return info == null || info.getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void printUpdates() {
        for (Intent update : publishedUpdates()) {
            Bundle artwork = update.getBundleExtra(EXTRA_STATE).getBundle("currentArtwork");
            // The empty default keeps split safe when the artwork has no quote; only the quote's
            // first line is printed.
            String quote = artwork.getString("textQuote", "");
            System.out.println("PUBLISH_UPDATE token=" + update.getStringExtra("com.live.gurbani.wallpaper.api.extra.TOKEN")
                    + "\n  title: " + artwork.getString("title")
                    + "\n  image: " + artwork.getString("imageUri")
                    + "\n  quote: " + quote.split("\n")[0]);
        }
    }
}
