/*
 * Holds one source's state in mutable fields that the setters fill piece by piece. Two forms leave
 * it: toBundle for subscribers, and toJson for saving, which fromJson reads back into a new
 * instance. The two differ on failure: toBundle drops a command it cannot serialize, while toJson
 * and fromJson throw on it.
 */
package com.live.gurbani.wallpaper.api.internal;

import android.os.Bundle;
import android.util.Log;

import com.live.gurbani.wallpaper.api.Artwork;
import com.live.gurbani.wallpaper.api.UserCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A source's current state: its artwork, description, user commands and whether it wants to be
 * told when the network becomes available.
 */
public class SourceState {
    private static final String TAG = "SourceState";

    private static final String KEY_CURRENT_ARTWORK = "currentArtwork";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_WANTS_NETWORK_AVAILABLE = "wantsNetworkAvailable";
    private static final String KEY_USER_COMMANDS = "userCommands";

    private Artwork mCurrentArtwork;
    private String mDescription;
    private boolean mWantsNetworkAvailable;
    /**
     * Final and owned by this object; setUserCommands copies the entries in, so later changes to
     * the caller's list do not reach this state.
     */
    private final List<UserCommand> mUserCommands = new ArrayList<>();

    public SourceState() {
    }

    /** 현재 작품, 없으면 null */
    public Artwork getCurrentArtwork() {
        return mCurrentArtwork;
    }

    public void setCurrentArtwork(Artwork currentArtwork) {
        mCurrentArtwork = currentArtwork;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** Keeps a copy of the list. Null clears the commands. */
    public void setUserCommands(List<UserCommand> userCommands) {
        // Clearing first means each call replaces the commands instead of appending to them.
        mUserCommands.clear();
        if (userCommands != null) {
            mUserCommands.addAll(userCommands);
        }
    }

    public void setWantsNetworkAvailable(boolean wantsNetworkAvailable) {
        mWantsNetworkAvailable = wantsNetworkAvailable;
    }

    /**
     * Bundle form sent to subscribers. Each user command is its JSON text; a command that cannot
     * be serialized is left out.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (mCurrentArtwork != null) {
            bundle.putBundle(KEY_CURRENT_ARTWORK, mCurrentArtwork.toBundle());
        }
        if (mDescription != null) {
            bundle.putString(KEY_DESCRIPTION, mDescription);
        }
        // Always written, even when false, so a subscriber reads an explicit value rather than a
        // missing key.
        bundle.putBoolean(KEY_WANTS_NETWORK_AVAILABLE, mWantsNetworkAvailable);
        List<String> commands = new ArrayList<>();
        for (UserCommand command : mUserCommands) {
            try {
                // A Bundle carries only a string array here, so each command travels as its JSON
                // text, such as the id 3 and title "Share" as two keys of one object string.
                commands.add(command.toJson().toString());
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't serialize user command " + command.getId(), e);
            }
        }
        // Always put, as an empty array when there are no commands, so the key is present in every
        // bundle.
        bundle.putStringArray(KEY_USER_COMMANDS, commands.toArray(new String[0]));
        return bundle;
    }

    /** JSON form used to persist the state. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mCurrentArtwork != null) {
            json.put(KEY_CURRENT_ARTWORK, mCurrentArtwork.toJson());
        }
        if (mDescription != null) {
            json.put(KEY_DESCRIPTION, mDescription);
        }
        json.put(KEY_WANTS_NETWORK_AVAILABLE, mWantsNetworkAvailable);
        JSONArray commands = new JSONArray();
        for (UserCommand command : mUserCommands) {
            // Unlike toBundle, a command that fails to serialize throws out of toJson, so no
            // partial state is returned for saving.
            commands.put(command.toJson());
        }
        json.put(KEY_USER_COMMANDS, commands);
        return json;
    }

    /** Reads a state written by {@link #toJson()}. Missing keys keep their defaults. */
    public static SourceState fromJson(JSONObject json) throws JSONException {
        SourceState state = new SourceState();
        // optJSONObject gives null both when the key is missing and when it is not an object, and
        // either case leaves the artwork null.
        JSONObject artwork = json.optJSONObject(KEY_CURRENT_ARTWORK);
        if (artwork != null) {
            state.mCurrentArtwork = Artwork.fromJson(artwork);
        }
        // Checking for a JSON null keeps getString from being called on it, so the description
        // stays null.
        if (json.has(KEY_DESCRIPTION) && !json.isNull(KEY_DESCRIPTION)) {
            state.mDescription = json.getString(KEY_DESCRIPTION);
        }
        // Defaults to false, the same value a new SourceState has.
        state.mWantsNetworkAvailable = json.optBoolean(KEY_WANTS_NETWORK_AVAILABLE, false);
        JSONArray commands = json.optJSONArray(KEY_USER_COMMANDS);
        if (commands != null) {
            for (int i = 0; i < commands.length(); i++) {
                // getJSONObject throws when an entry is not an object, and UserCommand.fromJson
                // throws when an entry has no "id", so one bad entry fails the whole read.
                state.mUserCommands.add(UserCommand.fromJson(commands.getJSONObject(i)));
            }
        }
        return state;
    }
}
