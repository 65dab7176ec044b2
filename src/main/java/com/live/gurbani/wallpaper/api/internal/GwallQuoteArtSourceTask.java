/*
 * Extends the remote art task with a second path that fetches quotes alongside artwork, using bit
 * flags to pick a scheduler tag and a preference key for each kind. onFetchQuote holds a wake
 * lock, checks the network, clears the retry counter and then calls the subclass's
 * onTryFetchQuote. A RetryException schedules a later update, using either the exception's
 * suggested delay or an exponential backoff, and asks for network callbacks. The retry counter is
 * kept in shared preferences, which lets onNetworkAvailable resume a pending retry.
 */
package com.live.gurbani.wallpaper.api.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.live.gurbani.wallpaper.NetworkWatcher;
import com.live.gurbani.wallpaper.api.RemoteArtSourceTask;
import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class GwallQuoteArtSourceTask extends RemoteArtSourceTask {
    // Highest retry attempt count; the backoff delay stops growing from then on.
    private static final int MAX_RETRY_ATTEMPT = 11;
    // Initial delay before retrying.
    private static final long RETRY_INITIAL_DELAY = 10 * 1000;

    /**
     * These are distinct bits, so they combine with OR; getFlags returns 2 | 4 = 6, which covers
     * both kinds.
     */
    protected static final int FLAG_ARTWORK = 2;
    protected static final int FLAG_QUOTE = 4;

    /**
     * Counts consecutive failed quote fetches; a value above zero marks a pending retry for
     * onNetworkAvailable.
     */
    private static final String PREF_FETCH_RETRY_ATTEMPT = "quote_fetch_retry_attempt";
    private static final String PREF_ARTWORK_SCHEDULED_UPDATE_TIME_MILLIS = "scheduled_update_time_millis";
    private static final String PREF_QUOTE_SCHEDULED_UPDATE_TIME_MILLIS = "quote_scheduled_update_time_millis";

    private static final String TAG = LogUtil.makeLogTag("GwallQuoteArtSourceTask");

    /**
     * Pairs a scheduler tag with the single flag it belongs to, as built by getTags.
     */
    public static class TagHolder{
        private final String tag;
        private final int flag;

        public TagHolder(String tag, int flag) {
            this.tag = tag;
            this.flag = flag;
        }

        public String getTag() {
            return tag;
        }

        public int getFlag() {
            return flag;
        }
    }
    
    public GwallQuoteArtSourceTask(Context context) {
        super(context);
    }

    @Override
    protected void onNetworkAvailable() {
        super.onNetworkAvailable();
        // A pending quote retry runs as soon as the network is back, as the artwork retry does.
        if (getSharedPreferences().getInt(PREF_FETCH_RETRY_ATTEMPT, 0) > 0) {
            onFetchQuote(0);
        }
    }

    protected void onFetchQuote(int reason) {
        Context context = getContext();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getName());
        // The 60-second timeout frees the lock even if the fetch hangs; the finally block releases
        // it sooner if it is still held.
        wakeLock.acquire(60000L);

        SharedPreferences prefs = getSharedPreferences();
        try {
            if (!NetworkWatcher.isNetworkAvailable(context)) {
                Log.d(TAG, "No network connection; not attempting to fetch update, id="+ getName());
                throw new RemoteGwallArtSource.RetryException();
            }

            // This line is reached only when a network is present. A failure inside
            // onTryFetchQuote therefore restarts the backoff at 10 s, while repeated no-network
            // failures keep growing it.
            prefs.edit().remove(PREF_FETCH_RETRY_ATTEMPT).apply();
            setWantsNetworkAvailable(false);
            onTryFetchQuote(reason);

        } catch (RemoteGwallArtSource.RetryException e) {
            Log.w(TAG, "Error fetching, scheduling retry, id=" + getName());
            // When onTryFailed returns true, no retry is scheduled, and the counter and network
            // callbacks are cleared below.
            if (!onTryFailed(e,reason)){
                long delay = e.getSuggestedRetryDelay();
                int attempt = Math.min(prefs.getInt(PREF_FETCH_RETRY_ATTEMPT, 0), MAX_RETRY_ATTEMPT);
                // The delay doubles with each attempt: 0 gives 10 s, 3 gives 80 s, and the cap of
                // 11 gives 10000 << 11 = 20,480,000 ms, about 5.7 hours.
                long backoff = RETRY_INITIAL_DELAY << attempt;
                // A suggested delay other than -1 is used as given and sets attempt to 1, so 2 is
                // stored next.
                if (delay != -1) {
                    attempt = 1;
                } else {
                    delay = backoff;
                }
                scheduleUpdate(System.currentTimeMillis() + delay, e.getScheduledFlags());
                // The counter stops rising at 11, so neither the stored count nor the backoff
                // shift goes past the cap.
                if (attempt < MAX_RETRY_ATTEMPT) {
                    prefs.edit().putInt(PREF_FETCH_RETRY_ATTEMPT, attempt + 1).apply();
                }
                // Lets onNetworkAvailable run this fetch again once connectivity returns.
                setWantsNetworkAvailable(true);
                return;
            }
            prefs.edit().remove(PREF_FETCH_RETRY_ATTEMPT).apply();
            setWantsNetworkAvailable(false);
        } finally {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Artwork scheduler tag for tasks.
     */
    private String getSchedulerArtworkTag() {
        return getName();
    }

    /**
     * Quote scheduler tag for tasks.
     */
    private String getSchedulerQuoteTag() {
        return getName()+"-Quote";
    }

    /**
     * all tags
     */
    protected List<TagHolder> getTags(int flags) {
        List<TagHolder> list = new ArrayList<>();
        // Flags 6 yields two holders: getName() for artwork and getName() + "-Quote" for quotes.
        if ((flags & FLAG_ARTWORK) == FLAG_ARTWORK)
            list.add(new TagHolder(getSchedulerArtworkTag(),FLAG_ARTWORK));
        if ((flags & FLAG_QUOTE) == FLAG_QUOTE)
            list.add(new TagHolder(getSchedulerQuoteTag(),FLAG_QUOTE));
        return list;
    }

    protected String getPrefKeyScheduledUpdateTime(int flags) {
        // Artwork is checked first, so flags 6 returns the artwork key; flags with neither bit set
        // throw.
        if ((flags & FLAG_ARTWORK) == FLAG_ARTWORK)
            return PREF_ARTWORK_SCHEDULED_UPDATE_TIME_MILLIS;
        else if ((flags & FLAG_QUOTE) == FLAG_QUOTE)
            return PREF_QUOTE_SCHEDULED_UPDATE_TIME_MILLIS;
        else
            throw new RuntimeException("Incorrect Flag : "+flags);
    }


    /**
     * all shared prefs to clear
     */
    @Override
    protected List<String> getPrefKeysScheduledUpdateTime(int flags) {
        // Unlike getPrefKeyScheduledUpdateTime, this returns every matching key, so flags 6 gives
        // both.
        List<String> list = new ArrayList<>();
        if ((flags & FLAG_ARTWORK) == FLAG_ARTWORK)
            list.add(PREF_ARTWORK_SCHEDULED_UPDATE_TIME_MILLIS);
        if ((flags & FLAG_QUOTE) == FLAG_QUOTE)
            list.add(PREF_QUOTE_SCHEDULED_UPDATE_TIME_MILLIS);
        return list;
    }

    @Override
    protected int getFlags() {
        return FLAG_ARTWORK | FLAG_QUOTE;
    }

    /**
     * Fetch quote
     * @throws RemoteGwallArtSource.RetryException in case of issues
     */
    protected abstract void onTryFetchQuote(int reason) throws RemoteGwallArtSource.RetryException;
}
