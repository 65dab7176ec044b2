package com.live.gurbani.wallpaper.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.live.gurbani.wallpaper.api.internal.SourceState;
import com.live.gurbani.wallpaper.room.GwallDatabase;
import com.live.gurbani.wallpaper.room.Subscription;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *  소스 작업 관리를 담당하는 클래스
 */

public abstract class GwallArtSourceTask {
    private static final String TAG = LogUtil.makeLogTag("GwallArtSourceTask");

    /**
     * Bit flags that are ORed into SourceStateTracker.mChangeType and sent with each publish. For
     * example, a description change plus an artwork change gives 4 | 2 = 6.
     */
    public static int SOURCE_CHANGED = 1;
    public static int ARTWORK_CHANGED = 1 << 1;
    public static int DESCRIPTION_CHANGED = 1 << 2;
    public static int WANTS_NETWORK_CHANGED = 1 << 3;
    public static int USER_COMMANDS_CHANGED = 1 << 4;

    /** 소스를 구독하는 {@link ComponentName}과 토큰 맵. */
    private Map<ComponentName, String> mSubscriptions;
    private SourceStateTracker mSourceStateTracker;
    private final Context context;
    private volatile boolean mIsUserHasActiveSubscription = false;
    /**
     * Publishes to every subscriber and then persists the state. Setters remove any pending copy
     * before posting, so several changes made before it runs produce one publish.
     */
    private final Runnable mPublishStateRunnable = () -> {
        publishCurrentState();
        saveState();
    };

    /**
     * Subscriptions are loaded before state. If the stored state cannot be parsed, the tracker
     * starts from an empty state.
     */
    public GwallArtSourceTask(Context context) {
        this.context = context;
        loadSubscriptions();
        loadState();
    }

    protected Context getContext() {
        return context;
    }

    private static SharedPreferences getSharedPreferences(Context context,
                                                          String name) {
        return context.getSharedPreferences("gwallartsource_" + name, Context.MODE_PRIVATE);
    }

    public final SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getContext(), getName());
    }

    /**
     * 현재 소스 상태를 유지한 채 변경 유형을 {@code SOURCE_CHANGED}로 초기화한 새 추적기를 만듭니다.
     */
    public void resetSourceStateTracker() {
        // Keeps the current SourceState but starts the change type over at SOURCE_CHANGED,
        // dropping any bits collected so far.
        mSourceStateTracker = new SourceStateTracker(mSourceStateTracker.mCurrentSourceState, SOURCE_CHANGED);
    }

    /** 데이터베이스에서 사용자 구독 정보를 읽어 활성 구독 여부를 설정합니다. */
    public final void initUserActiveSubscriptionStatus() {
        Subscription subscription = GwallDatabase.getInstance(getContext()).subscriptionDao().getSubscriptionBlocking();

        // No stored subscription row counts as no active subscription.
        mIsUserHasActiveSubscription = subscription != null && subscription.subscription;
    }

    /** 사용자가 활성 구독을 가지고 있는지 여부를 반환합니다. */
    public final boolean isUserHasActiveSubscription() {
        return mIsUserHasActiveSubscription;
    }

    /** 사용자 구독 상태가 변경되면 호출됩니다.
     * @param hasActiveUserSubscription : true 사용자가 활성 구독 상태일 때,
     * 그렇지 않으면 false. */
    protected void onUserSubscriptionChanged(boolean hasActiveUserSubscription) {
        // The flag is not used here; any change triggers onUpdate with reason 0.
        onUpdate(0);
    }

    /** 소스 설명 설정 */
    protected final void setDescription(Handler handler, String description) {
        mSourceStateTracker.setDescription(description);
        handler.removeCallbacks(mPublishStateRunnable);
        handler.post(mPublishStateRunnable);
    }

    /** user command 설정 */
    public final void setUserCommands(Handler handler, List<UserCommand> actions) {
        mSourceStateTracker.setUserCommands(actions);
        handler.removeCallbacks(mPublishStateRunnable);
        handler.post(mPublishStateRunnable);
    }

    /** 소스가 네트워크를 원하는지 여부 설정 */
    public final void setWantsNetworkAvailable(boolean isAvailable) {
        mSourceStateTracker.setWantsNetworkAvailable(isAvailable);
        // 전달받은 핸들러가 없으므로 기본 핸들러에 게시합니다.
        Handler handler = getHandler();
        handler.removeCallbacks(mPublishStateRunnable);
        handler.post(mPublishStateRunnable);
    }

    /** 새로운 예술 작품 게시 */
    public final void publishArtwork(Handler handler, Artwork artwork) {
        // A null artwork is passed through to the state and clears the current artwork.
        if (artwork != null) {
            artwork.setComponentName(getComponentName());
        }
        mSourceStateTracker.setCurrentArtwork(artwork);
        handler.removeCallbacks(mPublishStateRunnable);
        handler.post(mPublishStateRunnable);
    }

    /** 사용자 구독이 업데이트 됨. 처리하려면 {@link #onUserSubscriptionChanged}를 사용합니다. */
    public void processUserSubscriptionChanged(boolean hasActiveUserSubscription) {
        onUserSubscriptionChanged(hasActiveUserSubscription);
    }

    /** 지원 구독 변경 및 {@link #onSubscriberAdded} 또는 {@link #onSubscriberRemoved}를 호출합니다.
     * 해당 구독을 생성/삭제 하는 경우에만.
     * @param subscriber 가입 요청이 발생한 ComponentName. null이면 무시.
     * @param token 구독 생성/삭제 토큰입니다. 빈 토큰은 구독이 해지됨을 의미합니다.
     * @param forceUpdate true인 경우 즉시 업데이트합니다. */
    public synchronized void processSubscribe(ComponentName subscriber,
                                              String token,
                                              boolean forceUpdate) {
        if (subscriber == null) {
            Log.w(TAG, "No subscriber given.");
            return;
        }
        // A null or empty token means unsubscribe. A subscriber with no previous token is ignored
        // in that case.
        String oldToken = mSubscriptions.get(subscriber);
        if (TextUtils.isEmpty(token)) {
            // 구독 해지: 기존 구독이 없으면 무시합니다.
            if (oldToken == null) {
                return;
            }
            // Removal must come before dispatch, because the dispatcher treats a size of 0 as the
            // last subscriber leaving.
            mSubscriptions.remove(subscriber);
            processAndDispatchSubscriberRemoved(subscriber);
        } else {
            // Resubscribing first removes the old entry. If it was the only one, the task is
            // disabled and then enabled again when it is re-added.
            if (!TextUtils.isEmpty(oldToken)) { // 토큰이 바뀌면 구독 교체.
                mSubscriptions.remove(subscriber);
                processAndDispatchSubscriberRemoved(subscriber);
            }
            // 구독이 허용되지 않으면 무시합니다.
            if (!onAllowSubscription(subscriber))
                return;
            // The entry must be put before dispatch, because a size of 1 is how the first
            // subscriber is detected.
            mSubscriptions.put(subscriber, token);
            processAndDispatchSubscriberAdded(subscriber, forceUpdate);
        }
        saveSubscriptions();
    }

    /** 전달된 명령을 처리합니다.
     * 커스텀 명령 기능을 사용하는 경우 {@link #onCustomCommand}를 구현합니다. */
    public void processHandleCommand(
            int commandId,
            Bundle userData) {

        Log.d(TAG, "Received handle command intent, command ID: " + commandId + ", id=" + getName());
        // Command 1001 is an update. IDs up to 999 go to onCustomCommand, and any other ID is
        // ignored. userData must be non-null for 1001.
        if (commandId == 1001) {
            // Reason 2 is a plain update request; the SCHEDULED extra turns it into reason 3.
            int reason = 2;
            if (userData.getBoolean("com.live.gurbani.wallpaper.api.extra.SCHEDULED", false)) {
                // 스케쥴 업데이트
                reason = 3;
            }
            // The stored schedule and alarm are cleared before onUpdate, so a schedule set during
            // the update is not wiped afterward.
            if (reason == 3) {
                // 예약된 업데이트를 처리했으므로 현재 예약은 지운다.
                unscheduleUpdate(getFlags());
            }
            onUpdate(reason);
        } else if (commandId <= 999) {
            // 기타 커스텀 명령
            onCustomCommand(commandId);
        }
    }

    /**
     * 네트워크가 가능하게 되면 콜백 된다.
     */
    public void processNetworkAvailable() {
        onNetworkAvailable();
    }

    /**
     * 소스가 현재 활성 상태인지 (즉, 구독자가 있는지)
     * @return true 소스가 활성 상태일 때, false인 경우 구독자가 없을 때
     */
    public synchronized final boolean isEnabled() {
        return mSubscriptions.size() > 0;
    }

    private synchronized void processAndDispatchSubscriberRemoved(ComponentName componentName) {
        onSubscriberRemoved(componentName);
        // When the last subscriber leaves, the alarm is cleared and onDisabled runs.
        if (mSubscriptions.size() == 0) {
            clearUpdateAlarm(getFlags());
            onDisabled();
        }
    }

    protected void onProcessSubscriberAdded() {
        long earliestScheduledUpdateTime = getEarliestUpdateTime(getFlags());
        // A value of 0 or less means nothing is scheduled.
        if (earliestScheduledUpdateTime > 0) {
            // A past-due time is cleared and run now with reason 3. A future time has its alarm
            // set again.
            if (earliestScheduledUpdateTime < System.currentTimeMillis()) {
                // 만기 업데이트는 즉시 처리해야 함
                unscheduleUpdate(getFlags());
                onPreUpdate(3);
                onUpdate(3);
            } else {
                setUpdateAlarm(earliestScheduledUpdateTime, getFlags());
            }
        }
    }

    public final Artwork getCurrentArtwork() {
        if (mSourceStateTracker != null && mSourceStateTracker.mCurrentSourceState != null) {
            return mSourceStateTracker.mCurrentSourceState.getCurrentArtwork();
        }
        return null;
    }

    private synchronized void processAndDispatchSubscriberAdded(ComponentName componentName,
                                                                boolean forceUpdate) {
        // A size of 1 here means this is the first subscriber, because the new entry was already
        // put.
        if (1 == mSubscriptions.size()) {
            // 이전에는 0명의 구독자가 있었지만 이제는 있습니다.
            onEnabled();
            onProcessSubscriberAdded();
        }
        onSubscriberAdded(componentName);

        // The overdue check is repeated after onProcessSubscriberAdded, which may already have
        // cleared an overdue schedule.
        long earliestUpdateTime = getEarliestUpdateTime(getFlags());
        boolean updateOverdue = earliestUpdateTime > 0
                && earliestUpdateTime < System.currentTimeMillis();
        // The first subscriber gets an initial update with reason 1 only when nothing is overdue
        // and no artwork exists yet. In any other case, only forceUpdate triggers an update, with
        // reason 0.
        if (1 == mSubscriptions.size()
                && !updateOverdue
                && getCurrentArtwork() == null) {
            // 첫 번째 구독이고 만기된 업데이트와 현재 작품이 없으면 업데이트를 실행합니다.
            onPreUpdate(1);
            onUpdate(1);

        } else if (forceUpdate) {
            // 강제 업데이트가 요청된 경우
            onPreUpdate(0);
            onUpdate(0);
        }

        // Only the new subscriber is sent the current state here.
        publishCurrentState(componentName);
    }

    private synchronized void publishCurrentState() {
        for (ComponentName componentName : mSubscriptions.keySet()) {
            publishCurrentState(componentName);
        }
    }

    private synchronized void publishCurrentState(final ComponentName componentName) {
        // Entries with an empty token are skipped.
        String token = mSubscriptions.get(componentName);
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "Not active, canceling update, id=" + getName());
            return;
        }
        // The state extra is null when no state was loaded. The change type falls back to
        // SOURCE_CHANGED when no tracker exists.
        Intent intent = new Intent("com.live.gurbani.wallpaper.api.action.PUBLISH_UPDATE")
                .setComponent(componentName)
                .putExtra("com.live.gurbani.wallpaper.api.extra.TOKEN", token)
                .putExtra("com.live.gurbani.wallpaper.api.extra.STATE", mSourceStateTracker != null && mSourceStateTracker.mCurrentSourceState != null ? mSourceStateTracker.mCurrentSourceState.toBundle() : null)
                .putExtra("com.live.gurbani.wallpaper.api.extra.STATE_CHANGE_TYPE",
                        mSourceStateTracker != null ? mSourceStateTracker.mChangeType : SOURCE_CHANGED);
        try {
            // startService returning null means the target service was not found.
            if (getContext().startService(intent) == null) {
                Log.e(TAG, "Update wasn't published because subscriber no longer exists, id=" + getName());
                // Unsubscribing is posted instead of done inline. Removing the entry now would
                // change mSubscriptions while publishCurrentState() is iterating its keys.
                getHandler().post(() -> processSubscribe(componentName, null, false));
            }
        } catch (SecurityException e) {
            // A SecurityException is only logged, and the subscription is kept.
            Log.e(TAG, "Couldn't publish update, id=" + getName(), e);
        }
    }

    /**
     * 예약 알람을 설정합니다.
     *
     * @param updateTimeMillis 예약 업데이트 알람을 발생시킬 StartTime(ms)
     * @param flags optional update flags that change how the data should be fetched.
     */

    abstract protected void setUpdateAlarm(long updateTimeMillis, int flags);

    abstract protected void clearUpdateAlarm(int flags);

    /**
     * Each entry is stored as "flattenedComponent|token". The split limit of 2 keeps any '|'
     * characters inside the token.
     */
    synchronized void loadSubscriptions() {
        mSubscriptions = new HashMap<>();
        Set<String> subscriptions = getSharedPreferences().getStringSet("subscriptions", null);
        if (subscriptions != null) {
            for (String subscription : subscriptions) {
                String[] parts = subscription.split("\\|", 2);
                ComponentName componentName = ComponentName.unflattenFromString(parts[0]);
                // Entries whose component name cannot be parsed are dropped.
                if (componentName != null) {
                    String token = parts[1];
                    mSubscriptions.put(componentName, token);
                }
            }
        }
    }

    /**
     * Rewrites the whole set. apply() writes asynchronously.
     */
    public synchronized void saveSubscriptions() {
        Set<String> subscriptions = new HashSet<>();
        for (ComponentName componentName : mSubscriptions.keySet()) {
            subscriptions.add(componentName.flattenToShortString()
                    + "|" + mSubscriptions.get(componentName));
        }
        getSharedPreferences().edit()
                .putStringSet("subscriptions", subscriptions)
                .apply();
    }

    void loadState() {
        String serializedState = getSharedPreferences().getString("state", null);
        if (serializedState != null) {
            try {
                // A parse failure is logged and starts from an empty state.
                JSONObject json = (JSONObject) new JSONTokener(serializedState).nextValue();
                mSourceStateTracker = new SourceStateTracker(SourceState.fromJson(json));
            } catch (JSONException | ClassCastException e) {
                Log.e(TAG, "Couldn't deserialize current state, id=" + getName(), e);
                mSourceStateTracker = new SourceStateTracker(new SourceState());
            }
        } else {
            // 빈 상태 로드
            mSourceStateTracker = new SourceStateTracker(new SourceState());
        }
    }

    private void saveState() {
        try {
            // Nothing is saved while no tracker exists.
            if (mSourceStateTracker != null) {
                getSharedPreferences().edit()
                        .putString("state", mSourceStateTracker.mCurrentSourceState.toJson().toString())
                        .apply();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't serialize current state, id=" + getName(), e);
        }
    }

    /**
     * 다음 업데이트를 예약합니다.
     *
     * @param scheduledUpdateTimeMillis 예약된 업데이트 시각(ms)
     * @param flags optional update flags that change how the data should be fetched.
     */

    public final void scheduleUpdate(long scheduledUpdateTimeMillis, int flags) {
        // The same time is stored under every key returned for these flags, and then the alarm is
        // set.
        for (String key : getPrefKeysScheduledUpdateTime(flags)) {
            getSharedPreferences().edit()
                    .putLong(key, scheduledUpdateTimeMillis)
                    .apply();
        }
        setUpdateAlarm(scheduledUpdateTimeMillis, flags);
    }

    /**
     * 예약된 업데이트를 취소합니다(이전에 예약된 경우).
     *
     * @param flags optional update flags that change how the data should be fetched.
     */

    public final void unscheduleUpdate(int flags) {
        for (String key : getPrefKeysScheduledUpdateTime(flags)) {
            getSharedPreferences().edit().remove(key).apply();
        }
        clearUpdateAlarm(flags);
    }

    /**
     * The task has a new subscriber. If there are currently no subscribers,
     * {@link #onEnabled()} will be called first.
     *
     * @param listener 업데이트 게시에 사용할 {@code component}
     */

    protected abstract void onSubscriberAdded(ComponentName listener);

    /**
     * 지정된 플래그에 대해 예약된 가장 이른 업데이트 시각(ms)을 반환합니다.
     */

    protected abstract long getEarliestUpdateTime(int flags);

    /**
     * The task has lost a subscriber. The task may be disabled at this
     * point if it has now lost all subscriptions.
     *
     * @param listener 업데이트 게시에 사용되었습니다
     */

    protected abstract void onSubscriberRemoved(ComponentName listener);

    /**
     * Update the task information.
     *
     * @param reason  업데이트가 수행되는 이유
     */

    protected abstract void onUpdate(int reason);

    /**
     * 업데이트 이유를 받아 {@link #onUpdate} 직전에 호출됩니다.
     */

    public void onPreUpdate(int reason) {
    }

    protected abstract void onEnabled();

    protected abstract void onDisabled();

    /** 관련 구독 플래그.  */

    abstract protected int getFlags();

    /** 구독이 활성화된 Task component name */

    abstract public ComponentName getComponentName();

    /** Task 식별에 사용되는 고유 이름. */

    abstract public String getName();

    /** Instance state를 위한 어플리케이션 핸들러 */

    abstract public Handler getHandler();

    /** 지정된 {@code flags}의 예약 업데이트 시각을 저장하는 SharedPreferences 키들을 반환합니다. */

    protected abstract List<String> getPrefKeysScheduledUpdateTime(int flags);

    /** 서비스에 전송된 맞춤 명령 핸들러입니다. 소스가 해당 명령을 지원하는 경우에만 Override됩니다. */
    protected void onCustomCommand(int id) {
    }

    /** 네트워크가 사용 가능해지면 호출됩니다. */
    protected void onNetworkAvailable() {
    }

    /** 소스의 새 구독자를 수락할지 결정합니다. */
    protected boolean onAllowSubscription(ComponentName subscriber) {
        // By default, every subscriber is accepted.
        return true;
    }

    /** Source 태스크의 상태의 변경을 추적 */
    public static class SourceStateTracker {
        /**
         * Change bits only accumulate from the value given at construction and are never cleared
         * here. The one-argument constructor starts at 0.
         */
        SourceState mCurrentSourceState;
        int mChangeType;

        public SourceStateTracker(SourceState initialState) {
            mCurrentSourceState = initialState;
            mChangeType = 0;
        }

        public SourceStateTracker(SourceState initialState, int initialChangeType) {
            mCurrentSourceState = initialState;
            mChangeType = initialChangeType;
        }

        public void setCurrentArtwork(Artwork currentArtwork) {
            mChangeType |= ARTWORK_CHANGED;
            mCurrentSourceState.setCurrentArtwork(currentArtwork);
        }

        public void setDescription(String description) {
            mChangeType |= DESCRIPTION_CHANGED;
            mCurrentSourceState.setDescription(description);
        }

        public void setUserCommands(List<UserCommand> actions) {
            mChangeType |= USER_COMMANDS_CHANGED;
            mCurrentSourceState.setUserCommands(actions);
        }

        public void setWantsNetworkAvailable(boolean isAvailable) {
            mChangeType |= WANTS_NETWORK_CHANGED;
            mCurrentSourceState.setWantsNetworkAvailable(isAvailable);
        }
    }

}
