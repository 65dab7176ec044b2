package com.live.gurbani.wallpaper.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class IOUtil {

    /**
     * The app's external files folder while external storage is mounted, else its internal files
     * folder.
     */
    public static File getBestAvailableFilesRoot(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File root = context.getExternalFilesDir(null);
            if (root != null) {
                return root;
            }
        }
        return context.getFilesDir();
    }
}
