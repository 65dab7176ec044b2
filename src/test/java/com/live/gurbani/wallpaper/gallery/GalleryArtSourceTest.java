/*
 * Runs the gallery update worker over a fake media gallery, with the Hukumnama feed served
 * locally. setUp subscribes a host and reads away that update. Each test then fills the gallery
 * with setUpGallery, runs the worker with a full or quote command, and reads the published
 * artwork.
 */
package com.live.gurbani.wallpaper.gallery;

import static com.live.gurbani.wallpaper.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.os.Bundle;

import androidx.work.ListenableWorker;

import com.sun.net.httpserver.HttpServer;

import hukumnamafeed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryArtSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer mFeed;

    @Before
    public void setUp() throws Exception {
        initWorkManager();
        mFeed = startFeed();
        // Subscribes with token "tok"; the update published on subscribe is read away on the next
        // line.
        new GalleryArtSourceTask(context()).processSubscribe(new ComponentName("host", "host.Wallpaper"), "tok", false);
        publishedUpdates();
    }

    @After
    public void tearDown() {
        mFeed.stop(0);
    }

    @Test
    public void updatePublishesAnotherGalleryPhotoWithTheHukumnama() throws Exception {
        setUpGallery("one.jpg", "two.jpg");
        assertEquals(ListenableWorker.Result.success(), runWorker(GalleryArtSourceUpdateWorker.class, 1001));
        Bundle first = art(publishedUpdates());
        assertTrue(first.getString("imageUri").startsWith("content://media/external/images/media/"));
        assertTrue(first.getString("textQuote").endsWith("..."));
        // The next full update is queued under the "Gallery" tag and also tagged with the worker's
        // class name, and a quote update is queued as well.
        assertTrue(pendingWork("Gallery").get(0).getTags().contains(GalleryArtSourceUpdateWorker.class.getName()));
        assertFalse(pendingWork("Gallery-Quote").isEmpty());

        runWorker(GalleryArtSourceUpdateWorker.class, 1001);
        Bundle second = art(publishedUpdates());
        // With two photos, a second full update must pick the other one.
        assertNotEquals(first.getString("imageUri"), second.getString("imageUri"));
        // Media ids follow setUpGallery order, so the uri ending in /1 is one.jpg.
        assertEquals(second.getString("title"), second.getString("imageUri").endsWith("/1") ? "one.jpg" : "two.jpg");
    }

    @Test
    public void quoteUpdateKeepsThePhotoAndSwapsTheText() throws Exception {
        setUpGallery("one.jpg");
        runWorker(GalleryArtSourceUpdateWorker.class, 1001);
        Bundle before = art(publishedUpdates());
        // Restarts the feed on port 8089 over a temporary folder that holds a new feed dated d2.
        mFeed.stop(0);
        File feed = folder.newFile("hukumnama.xml");
        Files.writeString(feed.toPath(), "<hukumnama date=\"d2\" page=\"7\"><line>"
                + "nvW sbdu ".repeat(30) + "]1]</line></hukumnama>");
        mFeed = FeedServer.start(8089, folder.getRoot());

        runWorker(GalleryArtSourceUpdateWorker.class, 1002);
        Bundle after = art(publishedUpdates());
        assertEquals(before.getString("imageUri"), after.getString("imageUri"));
        // The quote's timestamp is the feed's date attribute.
        assertEquals("d2", after.getString("quoteTimeStamp"));
        assertTrue(after.getString("textQuote").startsWith("nvW sbdu"));
    }

    @Test
    public void emptyGalleryKeepsTheCurrentArtwork() throws Exception {
        setUpGallery();
        assertEquals(ListenableWorker.Result.success(), runWorker(GalleryArtSourceUpdateWorker.class, 1001));
        // With no photos, the artwork keeps the token set on subscribe.
        assertEquals("initial", art(publishedUpdates()).getString("token"));
    }
}
