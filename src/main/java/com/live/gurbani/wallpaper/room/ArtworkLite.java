/*
 * Lightweight artwork record whose content URI is built from its ID. The date added defaults to
 * the moment of creation.
 */
package com.live.gurbani.wallpaper.room;

import android.net.Uri;

import java.util.Date;

public class ArtworkLite {

    public long id;
    public String token;
    public Uri imageUri;
    public Date dateAdded = new Date();
    public String quoteTimeStamp;

    public Uri getContentUri() {
        return Artwork.getContentUri(id);
    }
}
