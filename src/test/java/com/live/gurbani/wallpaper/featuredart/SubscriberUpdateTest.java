/*
 * Runs the featured-art worker for a subscribed host whose artwork comes from a local folder read
 * through the storage API. setUp points the "gwall.storage.bucket" property at a temporary bucket,
 * creates the app's featured_artwork folder and subscribes. The list helper then writes the
 * bucket's image files and its artwork_details.json. The tests check which file is downloaded,
 * what stays cached between runs, which stale files go, and how the worker behaves when the bucket
 * is missing or the list changes.
 */
package com.live.gurbani.wallpaper.featuredart;

import static com.live.gurbani.wallpaper.TestSupport.*;
import static com.live.gurbani.wallpaper.featuredart.FeaturedUpdateTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.ListenableWorker.Result;

import com.live.gurbani.wallpaper.utils.IOUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.StringJoiner;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SubscriberUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer feed;
    private File bucket, dir;

    @Before
    public void setUp() throws Exception {
        initWorkManager();
        feed = startFeed();
        setSubscribed(true);
        bucket = tmp.newFolder();
        // The storage entry point reads this property on every call, so changing it mid-test
        // redirects later runs.
        System.setProperty("gwall.storage.bucket", bucket.getPath());
        // The worker's download folder; the tests seed and inspect files here directly.
        dir = new File(IOUtil.getBestAvailableFilesRoot(context()), "gwall/featured_artwork");
        dir.mkdirs();
        subscribe();
    }

    @After
    public void tearDown() {
        // Cleared so that later tests fall back to the default bucket.
        System.clearProperty("gwall.storage.bucket");
        feed.stop(0);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Writes artwork_details.json with the given version code and one entry per name, plus an
     * image file holding "img-" and the name. Events for today and tomorrow in India time both
     * point at index 0, so list(1, "a", "b") makes "a" the artwork of the day and leaves "b"
     * unneeded.
     */
    private void list(int version, String... names) throws Exception {
        StringJoiner json = new StringJoiner(",", "\"version\":{\"code\":" + version + "},\"artList\":[", "]");
        for (String n : names) {
            // Each %1$s reuses the name that the first %s consumed, so name "a" gives title "Ta",
            // byline "Ba", attribution "Aa" and a details link ending in /a.
            json.add(String.format("{\"filename\":\"%s.jpg\",\"title\":\"T%1$s\",\"byline\":\"B%1$s\","
                    + "\"attribution\":\"A%1$s\",\"details\":\"https://x.org/%1$s\"}", n));
            write(new File(bucket, "artwork/" + n + ".jpg"), "img-" + n);
        }
        StringBuilder events = new StringBuilder();
        for (int d = 0; d < 2; d++) {
            events.append(",\"").append(LocalDate.now(IST).plusDays(d).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                    .append("\":{\"description\":\"E\",\"indices\":[0]}");
        }
        write(new File(bucket, "metadata/artwork_details.json"), "{" + json + events + "}");
    }

    @Test
    public void fullUpdateDownloadsEventArtworkOnceAndCleansStaleFiles() throws Exception {
        list(1, "a", "b");
        write(new File(dir, "old.jpg"), "x");
        write(new File(dir, "old_metadata.json"), "{}");
        File a = new File(dir, "a.jpg");
        // Two full updates: the first must download a.jpg and its metadata, and the second must
        // reuse the cached file.
        for (int i = 0; i < 2; i++) {
            assertEquals(Result.success(), run(1001));
            Bundle art = art(publishedUpdates());
            assertEquals(Uri.fromFile(a).toString(), art.getString("imageUri"));
            assertEquals("Ta", art.getString("title"));
            assertEquals("Ba", art.getString("byline"));
            assertEquals("Aa", art.getString("attribution"));
            Intent view = Intent.parseUri(art.getString("viewIntent"), Intent.URI_INTENT_SCHEME);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://x.org/a", view.getDataString());
            // Subscribers get the full text rather than a shortened quote.
            assertEquals(hukumnama(), art.getString("textQuote"));
            if (i == 0) {
                assertEquals("img-a", Files.readString(a.toPath()));
                for (String f : new String[]{"a_metadata.json", "artwork_details.json", "artwork_details_metadata.json"}) {
                    assertTrue(f, new File(dir, f).exists());
                }
                // Overwriting the file marks it, so a second download would show up as "img-a"
                // again.
                write(a, "marker");
            }
        }
        assertEquals("marker", Files.readString(a.toPath()));
        assertFalse(new File(dir, "b.jpg").exists());
        // Files not on the list are removed, each image together with its _metadata.json.
        assertFalse(new File(dir, "old.jpg").exists() || new File(dir, "old_metadata.json").exists());
    }

    @Test
    public void cloudFailureFallsBackToLocalArtAndIncompatibleListSkipsUpdate() throws Exception {
        File z = new File(dir, "z.jpg");
        write(z, "z");
        write(new File(dir, "z_metadata.json"), "{\"title\":\"Tz\"}");
        // Pointing at a folder that does not exist makes every bucket read fail.
        System.setProperty("gwall.storage.bucket", new File(bucket, "missing").getPath());
        assertEquals(Result.success(), run(1001));
        String uri = art(publishedUpdates()).getString("imageUri");
        assertNotEquals(GOLDEN, uri);
        // The fallback is either a bundled asset other than the Golden Temple one or the locally
        // cached z.jpg.
        assertTrue(uri, uri.startsWith("file:///android_asset/") || uri.equals(Uri.fromFile(z).toString()));

        UUID scheduled = pendingWork("FeaturedArt").get(0).getId();
        System.setProperty("gwall.storage.bucket", bucket.getPath());
        // With version code 2 the update is expected to be skipped: any update still shows the
        // earlier artwork, and the same scheduled request remains.
        list(2, "z");
        assertEquals(Result.success(), run(1001));
        for (Intent update : publishedUpdates()) {
            assertEquals(uri, update.getBundleExtra(EXTRA_STATE).getBundle("currentArtwork").getString("imageUri"));
        }
        assertEquals(1, pendingWork("FeaturedArt").size());
        assertEquals(scheduled, pendingWork("FeaturedArt").get(0).getId());
    }
}
