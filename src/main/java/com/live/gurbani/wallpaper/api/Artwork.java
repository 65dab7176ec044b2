/*
 * Holds one artwork's fields and converts them to a Bundle and to JSON, and fromJson reads that
 * JSON back. Both constructors are private, so instances come only from Builder or fromJson, and
 * setComponentName is the only change possible afterwards. Extra data lives in a sorted map that
 * putExtra limits to String, String[] and Integer. The Bundle export and the JSON writer both read
 * that map in key order. compareTo compares the JSON text, so every field toJson writes counts
 * toward equality.
 */
package com.live.gurbani.wallpaper.api;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artwork published by a source: the image, its metadata, the quote shown over it and optional
 * extra data. Null values are left out of both the Bundle and the JSON forms.
 */
public class Artwork {
    private static final String TAG = "Artwork";

    private static final String KEY_COMPONENT_NAME = "componentName";
    private static final String KEY_IMAGE_URI = "imageUri";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BYLINE = "byline";
    private static final String KEY_ATTRIBUTION = "attribution";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TEXT_QUOTE = "textQuote";
    private static final String KEY_USE_FONT = "useFont";
    private static final String KEY_QUOTE_TIME_STAMP = "quoteTimeStamp";
    private static final String KEY_VIEW_INTENT = "viewIntent";
    private static final String KEY_META_FONT = "metaFont";
    private static final String KEY_EXTRA_DATA = "extraData";

    private ComponentName mComponentName;
    private Uri mImageUri;
    private String mTitle;
    private String mByline;
    private String mAttribution;
    private String mToken;
    private String mTextQuote;
    /**
     * Written as a plain int in both forms even when it is zero. fromJson reads a missing key as
     * 0.
     */
    private int mUseFont;
    private String mQuoteTimeStamp;
    private Intent mViewIntent;
    private String mMetaFont;
    /** Values are String, String[] or Integer, never null. Sorted so serialization is stable. */
    private final TreeMap<String, Object> mExtraData = new TreeMap<>();

    private Artwork() {
    }

    /**
     * Field-by-field copy used by build. The extras map gets its own entries while the arrays in
     * it are shared, which is harmless because stored arrays are only replaced, never changed in
     * place.
     */
    private Artwork(Artwork other) {
        mComponentName = other.mComponentName;
        mImageUri = other.mImageUri;
        mTitle = other.mTitle;
        mByline = other.mByline;
        mAttribution = other.mAttribution;
        mToken = other.mToken;
        mTextQuote = other.mTextQuote;
        mUseFont = other.mUseFont;
        mQuoteTimeStamp = other.mQuoteTimeStamp;
        mViewIntent = other.mViewIntent;
        mMetaFont = other.mMetaFont;
        mExtraData.putAll(other.mExtraData);
    }

    /**
     * Changes the componentName that toBundle and toJson write, and so also changes the compareTo
     * result.
     */
    public void setComponentName(ComponentName componentName) {
        mComponentName = componentName;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getToken() {
        return mToken;
    }

    public String getByline() {
        return mByline;
    }

    public String getAttribution() {
        return mAttribution;
    }

    /** 작품 위에 표시되는 인용문 */
    public String getQuote() {
        return mTextQuote;
    }

    public Intent getViewIntent() {
        return mViewIntent;
    }

    public String getMetaFont() {
        return mMetaFont;
    }

    /** Returns a new Bundle holding the extra data. */
    private Bundle getExtraData() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : mExtraData.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof String[]) {
                // Cloned so that whoever holds the Bundle cannot alter the array kept in
                // mExtraData.
                bundle.putStringArray(entry.getKey(), ((String[]) value).clone());
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            }
        }
        return bundle;
    }

    /**
     * Returns 0 when every field, extras and view intent included, is the same. A null artwork
     * always compares as different.
     */
    public int compareTo(Artwork other) {
        if (other == null) {
            return 1;
        }
        try {
            // Any nonzero value just means the two differ. For example, titles "A" and "B" with
            // everything else equal compare as negative.
            return toJson().toString().compareTo(other.toJson().toString());
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't compare artworks", e);
            // A serialization failure counts as a difference instead of being thrown.
            return 1;
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (mComponentName != null) {
            // Short flattened form, which fromJson turns back with
            // ComponentName.unflattenFromString.
            bundle.putString(KEY_COMPONENT_NAME, mComponentName.flattenToShortString());
        }
        if (mImageUri != null) {
            bundle.putString(KEY_IMAGE_URI, mImageUri.toString());
        }
        putIfNotNull(bundle, KEY_TITLE, mTitle);
        putIfNotNull(bundle, KEY_BYLINE, mByline);
        putIfNotNull(bundle, KEY_ATTRIBUTION, mAttribution);
        putIfNotNull(bundle, KEY_TOKEN, mToken);
        putIfNotNull(bundle, KEY_TEXT_QUOTE, mTextQuote);
        bundle.putInt(KEY_USE_FONT, mUseFont);
        putIfNotNull(bundle, KEY_QUOTE_TIME_STAMP, mQuoteTimeStamp);
        if (mViewIntent != null) {
            // Encoded with URI_INTENT_SCHEME, the same flag fromJson passes to Intent.parseUri.
            bundle.putString(KEY_VIEW_INTENT, mViewIntent.toUri(Intent.URI_INTENT_SCHEME));
        }
        putIfNotNull(bundle, KEY_META_FONT, mMetaFont);
        // The extras Bundle is always added, and it is empty when there are no extras.
        bundle.putBundle(KEY_EXTRA_DATA, getExtraData());
        return bundle;
    }

    /** JSON form with a fixed key order, so equal artworks give equal strings. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mComponentName != null) {
            json.put(KEY_COMPONENT_NAME, mComponentName.flattenToShortString());
        }
        if (mImageUri != null) {
            json.put(KEY_IMAGE_URI, mImageUri.toString());
        }
        // putOpt skips null values, matching putIfNotNull in the Bundle form.
        json.putOpt(KEY_TITLE, mTitle);
        json.putOpt(KEY_BYLINE, mByline);
        json.putOpt(KEY_ATTRIBUTION, mAttribution);
        json.putOpt(KEY_TOKEN, mToken);
        json.putOpt(KEY_TEXT_QUOTE, mTextQuote);
        json.put(KEY_USE_FONT, mUseFont);
        json.putOpt(KEY_QUOTE_TIME_STAMP, mQuoteTimeStamp);
        if (mViewIntent != null) {
            json.put(KEY_VIEW_INTENT, mViewIntent.toUri(Intent.URI_INTENT_SCHEME));
        }
        json.putOpt(KEY_META_FONT, mMetaFont);
        // Keys come out of the TreeMap sorted, so the same extras always serialize in the same
        // order.
        JSONObject extraData = new JSONObject();
        for (Map.Entry<String, Object> entry : mExtraData.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String[]) {
                JSONArray array = new JSONArray();
                for (String item : (String[]) value) {
                    // A null element becomes JSON null so the array keeps its length, and fromJson
                    // turns it back into null.
                    array.put(item != null ? item : JSONObject.NULL);
                }
                extraData.put(entry.getKey(), array);
            } else if (value instanceof Integer) {
                extraData.put(entry.getKey(), ((Integer) value).intValue());
            } else {
                extraData.put(entry.getKey(), value);
            }
        }
        json.put(KEY_EXTRA_DATA, extraData);
        return json;
    }

    /** Reads an artwork written by {@link #toJson()}. */
    public static Artwork fromJson(JSONObject json) throws JSONException {
        Artwork artwork = new Artwork();
        // optString gives null for both a missing key and a JSON null, so the field stays unset in
        // either case.
        String componentName = optString(json, KEY_COMPONENT_NAME);
        if (componentName != null) {
            artwork.mComponentName = ComponentName.unflattenFromString(componentName);
        }
        String imageUri = optString(json, KEY_IMAGE_URI);
        if (imageUri != null) {
            artwork.mImageUri = Uri.parse(imageUri);
        }
        artwork.mTitle = optString(json, KEY_TITLE);
        artwork.mByline = optString(json, KEY_BYLINE);
        artwork.mAttribution = optString(json, KEY_ATTRIBUTION);
        artwork.mToken = optString(json, KEY_TOKEN);
        artwork.mTextQuote = optString(json, KEY_TEXT_QUOTE);
        artwork.mUseFont = json.optInt(KEY_USE_FONT, 0);
        artwork.mQuoteTimeStamp = optString(json, KEY_QUOTE_TIME_STAMP);
        String viewIntent = optString(json, KEY_VIEW_INTENT);
        if (viewIntent != null) {
            try {
                artwork.mViewIntent = Intent.parseUri(viewIntent, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // URISyntaxException is wrapped so callers only deal with JSONException, with the
                // parse error kept as the cause.
                JSONException jsonException = new JSONException(
                        "Couldn't parse view intent " + viewIntent);
                jsonException.initCause(e);
                throw jsonException;
            }
        }
        artwork.mMetaFont = optString(json, KEY_META_FONT);
        JSONObject extraData = json.optJSONObject(KEY_EXTRA_DATA);
        if (extraData != null) {
            Iterator<String> keys = extraData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The key comes from this object's own key set, so the lookup finds a value.
                Object value = extraData.get(key);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    String[] items = new String[array.length()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = array.isNull(i) ? null : array.getString(i);
                    }
                    artwork.putExtra(key, items);
                } else if (value instanceof Number) {
                    // Every number is narrowed with intValue, so 2.7 is stored as 2.
                    artwork.putExtra(key, ((Number) value).intValue());
                } else if (value instanceof String) {
                    // Other JSON types, such as nested objects or booleans, are dropped.
                    artwork.putExtra(key, value);
                }
            }
        }
        return artwork;
    }

    @Override
    public String toString() {
        return "Artwork{title=" + mTitle + ", imageUri=" + mImageUri + "}";
    }

    /**
     * Stores a String, String[] or Integer extra. A null value removes the key, so a null never
     * appears in either serialized form. Other types and null keys are ignored.
     */
    private void putExtra(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            mExtraData.remove(key);
        } else if (value instanceof String[]) {
            // Cloned on the way in, so later changes to the caller's array do not reach this
            // artwork.
            mExtraData.put(key, ((String[]) value).clone());
        } else if (value instanceof String || value instanceof Integer) {
            mExtraData.put(key, value);
        }
    }

    private static void putIfNotNull(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        // Treats an absent key and an explicit JSON null alike, returning null for both.
        return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    /** Builds an {@link Artwork}. Each call to {@link #build()} returns a new copy. */
    public static class Builder {
        /**
         * The builder's working artwork. Setters write straight into it, and build copies it.
         */
        private final Artwork mArtwork = new Artwork();

        public Builder componentName(ComponentName componentName) {
            mArtwork.mComponentName = componentName;
            return this;
        }

        public Builder imageUri(Uri imageUri) {
            mArtwork.mImageUri = imageUri;
            return this;
        }

        public Builder title(String title) {
            mArtwork.mTitle = title;
            return this;
        }

        public Builder token(String token) {
            mArtwork.mToken = token;
            return this;
        }

        public Builder byline(String byline) {
            mArtwork.mByline = byline;
            return this;
        }

        public Builder attribution(String attribution) {
            mArtwork.mAttribution = attribution;
            return this;
        }

        public Builder textQuote(String textQuote) {
            mArtwork.mTextQuote = textQuote;
            return this;
        }

        public Builder useFont(int useFont) {
            mArtwork.mUseFont = useFont;
            return this;
        }

        public Builder quoteTimeStamp(String quoteTimeStamp) {
            mArtwork.mQuoteTimeStamp = quoteTimeStamp;
            return this;
        }

        public Builder viewIntent(Intent viewIntent) {
            mArtwork.mViewIntent = viewIntent;
            return this;
        }

        public Builder metaFont(String metaFont) {
            mArtwork.mMetaFont = metaFont;
            return this;
        }

        /** Adds a String extra. A null value removes the key. */
        public Builder extraDataString(Pair<String, String> extra) {
            if (extra != null) {
                // A null Pair is ignored entirely, and a null key inside it is ignored by
                // putExtra.
                mArtwork.putExtra(extra.first, extra.second);
            }
            return this;
        }

        /** Adds a String[] extra. A null value removes the key. */
        public Builder extraDataStringArray(Pair<String, String[]> extra) {
            if (extra != null) {
                mArtwork.putExtra(extra.first, extra.second);
            }
            return this;
        }

        /** Adds an int extra. A null value removes the key. */
        public Builder extraDataInt(Pair<String, Integer> extra) {
            if (extra != null) {
                mArtwork.putExtra(extra.first, extra.second);
            }
            return this;
        }

        public Artwork build() {
            // Copies, so artworks already built keep their values when the builder is changed and
            // built again.
            return new Artwork(mArtwork);
        }
    }
}
