package com.live.gurbani.wallpaper.api;

import android.net.Uri;

public class GwallContract {
    /**
     * The current artwork, as the wallpaper side serves it.
     */
    public static class Artwork {
        public static final Uri CONTENT_URI = Uri.parse("content://com.live.gurbani.wallpaper/artwork");
    }
}
