package com.live.gurbani.wallpaper.api;

import android.net.Uri;

/**
 * The current artwork, as the wallpaper side serves it.
 */
public class GwallContract$Artwork {
    public static final Uri CONTENT_URI = Uri.parse("content://com.live.gurbani.wallpaper/artwork");
}
