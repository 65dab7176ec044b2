package com.live.gurbani.wallpaper.featuredart;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * A named folder under the app's internal files, created when missing.
     */
    public static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
