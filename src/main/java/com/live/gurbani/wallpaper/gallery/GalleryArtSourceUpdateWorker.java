/*
 * Runs a gallery art task when WorkManager starts this worker. startWork reads a scheduled flag
 * and a command ID from the input, then runs the task on a new thread. The thread loads the
 * subscription status, runs either an update or a quote fetch, and completes the future with
 * success, or with retry on any exception.
 */
package com.live.gurbani.wallpaper.gallery;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.live.gurbani.wallpaper.utils.LogUtil;

/**
 * Worker that runs the gallery art source task for wallpaper and quote updates.
 */
public class GalleryArtSourceUpdateWorker extends ListenableWorker {

    private static final String TAG = LogUtil.makeLogTag("GalleryArtSourceUpdateWorker");


    public GalleryArtSourceUpdateWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            final Data data = getInputData();
            // Missing keys default to a scheduled run and command 1001, so an empty input performs
            // a scheduled update.
            final boolean isScheduled = data.getBoolean("com.live.gurbani.wallpaper.api.extra.SCHEDULED", true);
            final int command = data.getInt("com.live.gurbani.wallpaper.api.extra.COMMAND_ID", 1001);
            final GalleryArtSourceTask task = new GalleryArtSourceTask(getApplicationContext());

            // startWork runs on the main thread and must return quickly. The future stays pending
            // until this thread sets a result.
            Thread thread = new Thread(() -> {
                try {
                    task.initUserActiveSubscriptionStatus();
                    // 3 = scheduled trigger, 2 = user trigger
                    int reason = isScheduled ? 3 : 2;
                    // 1001 = update command, anything else fetches a quote
                    if (1001 == command) {
                        task.onUpdate(reason);
                    } else {
                        task.onFetchQuote(reason);
                    }
                    completer.set(Result.success());
                } catch (Exception e) {
                    Log.e(TAG, "Exception while running gallery task", e);
                    completer.set(Result.retry());
                }
            });
            thread.start();

            // The returned string only labels the future for debugging.
            return "GalleryArtSourceUpdateWorker";
        });
    }
}
