/*
 * Service entry for the featured source: it names itself to RemoteGwallArtSource, and each
 * createTask call makes a new FeaturedArtSourceTask.
 */
package com.live.gurbani.wallpaper.featuredart;

import com.live.gurbani.wallpaper.api.GwallArtSourceTask;
import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;

/**
 * The featured art source's Service.
 */
public class FeaturedArtSource extends RemoteGwallArtSource {

    public FeaturedArtSource() {
        super("FeaturedArtSource");
    }

    @Override
    protected GwallArtSourceTask createTask() {
        return new FeaturedArtSourceTask(this);
    }
}
