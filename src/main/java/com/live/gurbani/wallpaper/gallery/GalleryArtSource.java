/*
 * Service entry for the gallery source: it names itself to RemoteGwallArtSource, and each
 * createTask call makes a new GalleryArtSourceTask.
 */
package com.live.gurbani.wallpaper.gallery;

import com.live.gurbani.wallpaper.api.GwallArtSourceTask;
import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;

/**
 * The gallery art source's Service.
 */
public class GalleryArtSource extends RemoteGwallArtSource {

    public GalleryArtSource() {
        super("GalleryArtSource");
    }

    @Override
    protected GwallArtSourceTask createTask() {
        return new GalleryArtSourceTask(this);
    }
}
