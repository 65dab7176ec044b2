package com.live.gurbani.wallpaper.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command a source offers to the user, such as "share artwork". The title is optional.
 */
public class UserCommand {
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";

    private final int mId;
    private final String mTitle;

    public UserCommand(int id) {
        this(id, null);
    }

    public UserCommand(int id, String title) {
        mId = id;
        mTitle = title;
    }

    /** 명령 ID */
    public int getId() {
        return mId;
    }

    /** Serializes the command. A null title is left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, mId);
        if (mTitle != null) {
            json.put(KEY_TITLE, mTitle);
        }
        return json;
    }

    /** Reads a command written by {@link #toJson()}. "id" is required. */
    public static UserCommand fromJson(JSONObject json) throws JSONException {
        String title = json.has(KEY_TITLE) && !json.isNull(KEY_TITLE)
                ? json.getString(KEY_TITLE) : null;
        return new UserCommand(json.getInt(KEY_ID), title);
    }
}
