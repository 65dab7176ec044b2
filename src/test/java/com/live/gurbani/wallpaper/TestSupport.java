package com.live.gurbani.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.live.gurbani.wallpaper.room.GwallDatabase;
import com.live.gurbani.wallpaper.room.Subscription;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hukumnamafeed.FeedServer;

/**
 * What the tests share: the app context, WorkManager in test mode, the Hukumnama feed stand-in,
 * the intents published to subscribers, and a media store that the host would serve.
 */
public final class TestSupport {
    public static final String PUBLISH_UPDATE = "com.live.gurbani.wallpaper.api.action.PUBLISH_UPDATE";
    public static final String EXTRA_STATE = "com.live.gurbani.wallpaper.api.extra.STATE";

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** WorkManager with a synchronous executor; delays and constraints are met through its TestDriver. */
    public static WorkManager initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return WorkManager.getInstance(context());
    }

    /** The feed stand-in on the port that R.string.hukumnama_feed_url names. */
    public static HttpServer startFeed() throws IOException {
        return FeedServer.start(8089, new File("stubs/hukumnama-feed"));
    }

    /** Runs the action on another thread, as Room and Tasks.await want, and waits for it. */
    public static void offMainThread(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.start();
        thread.join();
    }

    public static void setSubscribed(boolean subscribed) throws InterruptedException {
        offMainThread(() -> {
            Subscription subscription = new Subscription();
            subscription.subscription = subscribed;
            GwallDatabase.getInstance(context()).subscriptionDao().insert(subscription);
        });
    }

    /** Runs the worker's startWork as WorkManager does and waits for its result. */
    public static ListenableWorker.Result runWorker(Class<? extends ListenableWorker> worker,
                                                    int commandId) throws Exception {
        ListenableWorker.Result result = TestListenableWorkerBuilder.from(context(), worker)
                .setInputData(new Data.Builder()
                        .putBoolean("com.live.gurbani.wallpaper.api.extra.SCHEDULED", false)
                        .putInt("com.live.gurbani.wallpaper.api.extra.COMMAND_ID", commandId)
                        .build())
                .build().startWork().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The PUBLISH_UPDATE intents started since the last call, oldest first. */
    public static List<Intent> publishedUpdates() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> updates = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PUBLISH_UPDATE.equals(intent.getAction())) {
                updates.add(intent);
            }
        }
        return updates;
    }

    /** The current artwork of the last update in the list. */
    public static Bundle art(List<Intent> updates) {
        return updates.get(updates.size() - 1).getBundleExtra(EXTRA_STATE).getBundle("currentArtwork");
    }

    /** The scheduled works of a tag that are still waiting to run. */
    public static List<WorkInfo> pendingWork(String tag) throws Exception {
        List<WorkInfo> pending = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                pending.add(info);
            }
        }
        return pending;
    }

    /** Serves MediaStore's images as the host's media provider would, one row per name. */
    public static void setUpGallery(String... names) {
        MediaProvider.sNames = names;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public static class MediaProvider extends ContentProvider {
        static String[] sNames = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name"});
            for (int i = 0; i < sNames.length; i++) {
                cursor.addRow(new Object[]{i + 1L, sNames[i]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
