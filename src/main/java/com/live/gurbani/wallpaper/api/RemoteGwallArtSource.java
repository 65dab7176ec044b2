package com.live.gurbani.wallpaper.api;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.live.gurbani.wallpaper.utils.LogUtil;

/**
 * The base Service of the art sources. It owns its source's task and hands the API's intents to
 * it one at a time on the service's worker thread, since the tasks do network and database work.
 */
public abstract class RemoteGwallArtSource extends IntentService {
    private static final String TAG = LogUtil.makeLogTag("RemoteGwallArtSource");

    public static final String ACTION_SUBSCRIBE = "com.live.gurbani.wallpaper.api.action.SUBSCRIBE";
    public static final String ACTION_HANDLE_COMMAND = "com.live.gurbani.wallpaper.api.action.HANDLE_COMMAND";
    public static final String ACTION_NETWORK_AVAILABLE = "com.live.gurbani.wallpaper.api.action.NETWORK_AVAILABLE";
    public static final String EXTRA_SUBSCRIBER_COMPONENT = "com.live.gurbani.wallpaper.api.extra.SUBSCRIBER_COMPONENT";
    public static final String EXTRA_TOKEN = "com.live.gurbani.wallpaper.api.extra.TOKEN";
    public static final String EXTRA_COMMAND_ID = "com.live.gurbani.wallpaper.api.extra.COMMAND_ID";

    private GwallArtSourceTask mTask;

    public RemoteGwallArtSource(String name) {
        super(name);
    }

    /**
     * Makes the source's task. Called on the main thread, whose Looper the task's Handler uses.
     */
    protected abstract GwallArtSourceTask createTask();

    @Override
    public void onCreate() {
        super.onCreate();
        mTask = createTask();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        mTask.initUserActiveSubscriptionStatus();
        switch (intent.getAction()) {
            case ACTION_SUBSCRIBE:
                mTask.processSubscribe(
                        (ComponentName) intent.getParcelableExtra(EXTRA_SUBSCRIBER_COMPONENT),
                        intent.getStringExtra(EXTRA_TOKEN), false);
                break;
            case ACTION_HANDLE_COMMAND:
                Bundle userData = intent.getExtras();
                mTask.processHandleCommand(intent.getIntExtra(EXTRA_COMMAND_ID, 0),
                        userData != null ? userData : new Bundle());
                break;
            case ACTION_NETWORK_AVAILABLE:
                mTask.processNetworkAvailable();
                break;
            default:
                LogUtil.LOGW(TAG, "Unknown action " + intent.getAction() + ", id=" + mTask.getName());
        }
    }

    /**
     * Thrown by a task's fetch to have it tried again later.
     */
    public static class RetryException extends Exception {
        private final long mSuggestedRetryDelay;
        private final int mScheduledFlags;

        /**
         * No suggested delay: the task's backoff applies, and both updates (flags 6) are retried.
         */
        public RetryException() {
            mSuggestedRetryDelay = -1;
            mScheduledFlags = 6;
        }

        public RetryException(Throwable cause, long suggestedRetryDelay, int scheduledFlags) {
            super(cause);
            mSuggestedRetryDelay = suggestedRetryDelay;
            mScheduledFlags = scheduledFlags;
        }

        public long getSuggestedRetryDelay() {
            return mSuggestedRetryDelay;
        }

        public int getScheduledFlags() {
            return mScheduledFlags;
        }
    }
}
