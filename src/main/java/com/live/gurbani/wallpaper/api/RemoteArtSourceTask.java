package com.live.gurbani.wallpaper.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.live.gurbani.wallpaper.NetworkWatcher;
import com.live.gurbani.wallpaper.utils.LogUtil;

/**
 * Abstract task for remote image sources. 가져오기 실패 시 백오프 시기를 결정합니다.
 * The next update will be rescheduled accordingly.
 */

public abstract class RemoteArtSourceTask extends GwallArtSourceTask {
    private static final String TAG = LogUtil.makeLogTag("RemoteArtSourceTask");

    public RemoteArtSourceTask(Context context) {
        super(context);
    }

    /**
     * {@link #onUpdate(int)}에서 호출되는 실제 업데이트 작업입니다.
     * {@link RemoteGwallArtSource.RetryException}이 발생하면 재시도가 예약됩니다.
     * <p>
     * 업데이트 동안 {@link PowerManager.WakeLock}이 유지됩니다.
     *
     * @param reason 업데이트를 요청한 이유
     * @throws RemoteGwallArtSource.RetryException 처리할 작업을 다시 시도할 경우
     */

    abstract protected void onTryUpdate(int reason) throws RemoteGwallArtSource.RetryException;

    @Override
    protected void onUpdate(int reason) {
        final Context context = getContext();
        // Without a PowerManager, the update is skipped entirely and no retry is scheduled.
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null)
            return;
        PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getName());
        // The 60,000 ms timeout frees the lock even if onTryUpdate never returns. The finally
        // block releases it earlier when the update ends.
        wakeLock.acquire(60 * 1000L /*1 minute*/);
        SharedPreferences sp = getSharedPreferences();
        try {
            // Having no connection counts as a retryable failure. It goes through the backoff path
            // and asks to be notified when the network is available.
            if (!NetworkWatcher.isNetworkAvailable(context)) {
                Log.d(TAG, "No network connection; not attempting to fetch update, id=" + getName());
                throw new RemoteGwallArtSource.RetryException();
            }
            // 새로 시도하므로 백오프 초기화.
            sp.edit().remove("retry_attempt").apply();
            // We're attempting an update now, don't bother waiting for connectivity
            setWantsNetworkAvailable(false);
            // The backoff counter is reset and the network request dropped before the update runs.
            onTryUpdate(reason);
        } catch (RemoteGwallArtSource.RetryException e) {
            Log.w(TAG, "Error fetching, scheduling retry, id=" + getName());
            // When onTryFailed returns true, it has taken over the retry, so the default backoff
            // is skipped.
            if (!onTryFailed(e, reason)) {
                long delay = e.getSuggestedRetryDelay();
                // The attempt is capped at 11. Backoff is 2^attempt × 10 s: attempt 0 gives 10 s,
                // 3 gives 80 s, and 11 gives 20,480 s.
                int attempt = Math.min(sp.getInt("retry_attempt", 0), 11);
                long exponentialBackoff = (1L << attempt) * 10 * 1000L; /* 10 seconds */
                // A value of -1 means there is no suggested delay. With a suggested delay, the
                // counter is set to 1, so 2 is stored.
                if (delay != -1L) {
                    // 제안된 지연이 있으면 재시도 횟수를 1로 간주합니다.
                    attempt = 1;
                } else {
                    delay = exponentialBackoff;
                }
                setWantsNetworkAvailable(true);
                scheduleUpdate(System.currentTimeMillis() + delay, e.getScheduledFlags());
                // Counts written here never exceed 11.
                if (attempt < 11) {
                    sp.edit().putInt("retry_attempt", attempt + 1).apply();
                }
            } else {
                // onTryFailed가 재시도를 처리했으므로 백오프 상태를 초기화합니다.
                sp.edit().remove("retry_attempt").apply();
                setWantsNetworkAvailable(false);
            }
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * 가져오기가 실패했을 때 호출됩니다.
     *
     * @param e      가져오는 중 발생한 {@link RemoteGwallArtSource.RetryException}
     * @param reason 시도중인 업데이트 이유
     * @return 재시도를 직접 처리했으면 true, 기본 백오프로 다음 업데이트를 예약하려면 false
     */

    protected boolean onTryFailed(RemoteGwallArtSource.RetryException e, int reason) {
        return false;
    }

    @Override
    protected void onEnabled() {
        // 재시도 횟수가 한도를 넘었으면 초기화하고 즉시 업데이트합니다.
        SharedPreferences sp = getSharedPreferences();
        // onUpdate runs with reason 3 only when the stored count has reached its cap of 11.
        if (sp.getInt("retry_attempt", 0) >= 11) {
            sp.edit().remove("retry_attempt").apply();
            onUpdate(3);
        }
    }

    @Override
    protected void onDisabled() {
        // Losing every subscriber discards backoff progress and any pending network request.
        getSharedPreferences().edit().remove("retry_attempt").apply();
        setWantsNetworkAvailable(false);
    }

    @Override
    protected void onNetworkAvailable() {
        // Any stored retry count means a retry is pending, and it runs immediately with reason 0.
        super.onNetworkAvailable();
        // 재시도 대기 중이면 바로 업데이트합니다.
        if (getSharedPreferences().getInt("retry_attempt", 0) > 0) {
            onUpdate(0);
        }
    }

}
