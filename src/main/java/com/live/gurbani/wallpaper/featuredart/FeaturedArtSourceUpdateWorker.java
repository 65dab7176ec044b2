/*
 * Runs a featured-art update as WorkManager work. It reads from the input data whether the run was
 * scheduled and which command to run. It then performs that command on a new thread, so startWork
 * returns at once. The returned future completes with success when the task finishes, or with
 * retry on any exception.
 */
package com.live.gurbani.wallpaper.featuredart;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.live.gurbani.wallpaper.utils.LogUtil;

/**
 * An update worker for a remote source.
 */
public class FeaturedArtSourceUpdateWorker extends ListenableWorker {

    private static final String TAG = LogUtil.makeLogTag("FeaturedArtSourceUpdateWorker");

    private static final String EXTRA_SCHEDULED = "com.live.gurbani.wallpaper.api.extra.SCHEDULED";
    private static final String EXTRA_COMMAND_ID = "com.live.gurbani.wallpaper.api.extra.COMMAND_ID";
    private static final int COMMAND_FETCH = 1001;

    public FeaturedArtSourceUpdateWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Data data = getInputData();
            // Missing keys default to a scheduled fetch; reason becomes 3 for scheduled runs and 2
            // otherwise.
            final boolean scheduled = data.getBoolean(EXTRA_SCHEDULED,true);
            final int commandId = data.getInt(EXTRA_COMMAND_ID,COMMAND_FETCH);

            FeaturedArtSourceTask localTask = new FeaturedArtSourceTask(getApplicationContext());
            new Thread(() -> {
                try {
                    localTask.initUserActiveSubscriptionStatus();
                    int reason;
                    if (scheduled) {
                        reason = 3;
                    } else {
                        reason = 2;
                    }
                    if (COMMAND_FETCH == commandId) {
                        localTask.onUpdate(reason);
                    } else {
                        localTask.onTryFetchQuote(reason);
                    }
                    completer.set(Result.success());
                } catch (Exception e) {
                    // Returning retry leaves the rescheduling to WorkManager's own backoff.
                    completer.set(Result.retry());
                }
            }).start();
            // A label for the future, used in its toString for debugging.
            return "FeaturedArtSourceUpdateWorker";
        });
    }
}
