/*
 * Runs the featured-art update worker against a local Hukumnama feed and checks what it publishes
 * and schedules for a host that is not a subscriber. Each test starts WorkManager and the feed in
 * setUp, subscribes the host through the task, then runs the worker with a command and reads back
 * the published artwork bundle and the pending work by tag. The helpers parse the same sample XML
 * the feed serves, so the expected quote, page and date come from that file rather than from
 * constants. SubscriberUpdateTest reuses the static helpers here.
 */
package com.live.gurbani.wallpaper.featuredart;

import static com.live.gurbani.wallpaper.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.os.Bundle;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;

import hukumnamafeed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeaturedUpdateTest {
    static final ComponentName HOST = new ComponentName("host.pkg", "host.pkg.Wallpaper");
    static final ZoneId IST = ZoneId.of("Asia/Calcutta");
    static final String GOLDEN = "file:///android_asset/goldentempleamritsar.jpg";
    static final String X = "com.search.gurbani.api.search.extra.";
    /**
     * Feed server for the current test; it is null once a test has stopped it for good, which
     * tearDown allows for.
     */
    private HttpServer feed;

    @Before
    public void setUp() throws Exception {
        initWorkManager();
        feed = startFeed();
    }

    @After
    public void tearDown() {
        if (feed != null) feed.stop(0);
    }

    /**
     * Subscribes HOST with token "tok" and reads away the updates published on subscribe, so later
     * checks see only what the worker publishes.
     */
    static void subscribe() {
        new FeaturedArtSourceTask(context()).processSubscribe(HOST, "tok", false);
        publishedUpdates();
    }

    static Result run(int command) throws Exception {
        return runWorker(FeaturedArtSourceUpdateWorker.class, command);
    }

    static Element feedXml() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("stubs/hukumnama-feed/hukumnama.xml")).getDocumentElement();
    }

    /**
     * Joins the trimmed text of every line element with newlines, giving the full text that the
     * short quote must be a prefix of.
     */
    static String hukumnama() throws Exception {
        NodeList lines = feedXml().getElementsByTagName("line");
        StringJoiner text = new StringJoiner("\n");
        for (int i = 0; i < lines.getLength(); i++) text.add(lines.item(i).getTextContent().trim());
        return text.toString();
    }

    static void assertShortQuote(Bundle art) throws Exception {
        String full = hukumnama(), quote = art.getString("textQuote");
        assertTrue(quote.endsWith("..."));
        String cut = quote.substring(0, quote.length() - 3);
        // The quote must be a prefix of the full text, cut to at most half its length but with an
        // allowance of at least 100 characters: a 300-character text allows 150, a 150-character
        // one allows 100.
        assertTrue(full.startsWith(cut) && cut.length() <= Math.max(full.length() / 2, 100));
        Element root = feedXml();
        Bundle x = art.getBundle("extraData");
        assertEquals("SGGS", x.getString(X + "DATA_SOURCE"));
        assertEquals(Integer.parseInt(root.getAttribute("page")), x.getInt(X + "PAGE_HINT_FOR_SEARCH"));
        assertEquals(root.getAttribute("date"), x.getString("com.live.gurbani.wallpaper.api.extra.FROM_GWALL_DATE"));
        // The last line of the feed, up to its first ']', must appear in one of the search lines.
        String last = full.substring(full.lastIndexOf('\n') + 1);
        assertTrue(String.join("|", x.getStringArray(X + "LINES_TO_SEARCH"))
                .contains(last.substring(0, last.indexOf(']'))));
    }

    static long due(String tag) throws Exception {
        List<WorkInfo> work = pendingWork(tag);
        // Exactly one pending request must carry the tag; its initial delay is how far ahead it
        // runs.
        assertEquals(1, work.size());
        return work.get(0).getInitialDelayMillis();
    }

    @Test
    public void fullUpdatePublishesBundledArtWithShortQuoteAndSchedulesNext() throws Exception {
        subscribe();
        assertEquals(Result.success(), run(1001));
        Bundle art = art(publishedUpdates());
        assertEquals(GOLDEN, art.getString("imageUri"));
        assertEquals("The Golden Temple, Amritsar", art.getString("title"));
        assertEquals("un-subscribed", art.getString("token"));
        assertShortQuote(art);
        // The quote refresh is due ten minutes later, with five seconds of slack for timing.
        assertEquals(600000, due("FeaturedArt-Quote"), 5000);
        long delay = due("FeaturedArt");
        assertTrue(delay > 0 && delay <= 86400000);
        // The next full update must land from 05:30 up to, but not including, 05:42 India time.
        LocalTime at = Instant.ofEpochMilli(System.currentTimeMillis() + delay).atZone(IST).toLocalTime();
        assertTrue(at + "", !at.isBefore(LocalTime.of(5, 30)) && at.isBefore(LocalTime.of(5, 42)));
    }

    @Test
    public void shortQuoteKeepsTextWithoutWhitespaceAndPassesEmptyText() throws Exception {
        // The old server is stopped first so that port 8089 is free for a server over a temporary
        // folder that the test rewrites.
        feed.stop(0);
        File folder = Files.createTempDirectory("feed").toFile();
        feed = FeedServer.start(8089, folder);
        subscribe();
        String word = String.join("", Collections.nCopies(150, "w"));
        for (String text : new String[]{word, ""}) {
            Files.write(new File(folder, "hukumnama.xml").toPath(),
                    ("<hukumnama date=\"d\" page=\"1\"><line>" + text + "</line></hukumnama>").getBytes());
            assertEquals(Result.success(), run(1001));
            // 150 characters with no whitespace give the first 100 plus "...", while empty text
            // gives an empty quote.
            assertEquals(text.isEmpty() ? "" : word.substring(0, 100) + "...",
                    art(publishedUpdates()).getString("textQuote"));
        }
    }

    @Test
    public void quoteUpdateSwapsTextOrAsksForFullUpdateAndRetriesWhenFeedIsDown() throws Exception {
        // A subscription stored only in preferences, with no subscribe call, gets no published
        // quote update; instead a full update is scheduled about a minute out.
        context().getSharedPreferences("gwallartsource_FeaturedArt", 0).edit().putStringSet(
                "subscriptions", Collections.singleton(HOST.flattenToShortString() + "|tok")).commit();
        assertEquals(Result.success(), run(1002));
        assertTrue(publishedUpdates().isEmpty());
        assertEquals(60000, due("FeaturedArt"), 5000);

        subscribe();
        assertEquals(Result.success(), run(1002));
        Bundle art = art(publishedUpdates());
        assertEquals(GOLDEN, art.getString("imageUri"));
        // After subscribe, the quote update keeps the token "initial" rather than the
        // "un-subscribed" that a full update sets.
        assertEquals("initial", art.getString("token"));
        assertShortQuote(art);
        ZonedDateTime next = ZonedDateTime.now(IST).plusDays(1).withHour(5).withMinute(35);
        // The next quote update is due tomorrow at 05:35 India time.
        assertEquals(next.toInstant().toEpochMilli() - System.currentTimeMillis(), due("FeaturedArt-Quote"), 5000);

        feed.stop(0);
        feed = null;
        // With no feed reachable, the quote update asks to be retried.
        assertEquals(Result.retry(), run(1002));
    }
}
