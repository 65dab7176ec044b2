/*
 * Gives one artwork's content URI by appending its id: id 7 gives CONTENT_URI/7.
 */
package com.live.gurbani.wallpaper.room;

import android.content.ContentUris;
import android.net.Uri;

import com.live.gurbani.wallpaper.api.GwallContract;

public class Artwork {

    public static Uri getContentUri(long id) {
        return ContentUris.withAppendedId(GwallContract.Artwork.CONTENT_URI, id);
    }
}
