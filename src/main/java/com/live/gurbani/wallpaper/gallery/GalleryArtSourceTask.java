package com.live.gurbani.wallpaper.gallery;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.work.ListenableWorker;

import com.live.gurbani.wallpaper.api.Artwork;
import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;
import com.live.gurbani.wallpaper.featuredart.FeaturedArtSourceTask;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Gallery source: a photo from the device gallery with the day's Hukumnama. The quote update,
 * commands and scheduling are the featured source's; only the choice of image differs.
 */
public class GalleryArtSourceTask extends FeaturedArtSourceTask {
    private static final String TAG = LogUtil.makeLogTag("GalleryArtSourceTask");

    private static final Random sRandom = new Random();

    public GalleryArtSourceTask(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Gallery";
    }

    @Override
    public ComponentName getComponentName() {
        return new ComponentName(getContext(), GalleryArtSource.class);
    }

    @Override
    protected Class<? extends ListenableWorker> getUpdateWorkerClass() {
        return GalleryArtSourceUpdateWorker.class;
    }

    @Override
    protected synchronized void onUpdate(int reason) {
        super.onUpdate(reason);
    }

    @Override
    protected void onFetchQuote(int reason) {
        super.onFetchQuote(reason);
    }

    /**
     * Publishes a gallery photo other than the current one, then puts the day's Hukumnama on it
     * through the quote update. With no photos nothing is published.
     */
    @Override
    protected void onTryUpdate(int reason) throws RemoteGwallArtSource.RetryException {
        Artwork currentArtwork = getCurrentArtwork();
        Pair<Uri, String> photo = pickPhoto(currentArtwork != null ? currentArtwork.getImageUri() : null);
        if (photo == null) {
            LogUtil.LOGW(TAG, "No photos in the gallery, nothing to publish.");
            return;
        }
        publishArtwork(getHandler(), new Artwork.Builder()
                .componentName(getComponentName())
                .imageUri(photo.first)
                .title(photo.second)
                .token(photo.first.toString())
                .byline("From your gallery.")
                .useFont(10)
                .metaFont("elegant")
                .build());
        onTryFetchQuote(reason);
        scheduleNextUpdates();
    }

    /**
     * A random image of the media store with its name, not the current one when there are two or
     * more. Null when the gallery has none.
     */
    private Pair<Uri, String> pickPhoto(Uri currentImageUri) {
        List<Pair<Uri, String>> photos = new ArrayList<>();
        Pair<Uri, String> current = null;
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContext().getContentResolver().query(images,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Pair<Uri, String> photo = new Pair<>(
                        ContentUris.withAppendedId(images, cursor.getLong(0)), cursor.getString(1));
                if (photo.first.equals(currentImageUri)) {
                    current = photo;
                } else {
                    photos.add(photo);
                }
            }
        }
        if (photos.isEmpty()) {
            // A gallery of one photo shows that photo again.
            return current;
        }
        return photos.get(sRandom.nextInt(photos.size()));
    }
}
