package com.live.gurbani.wallpaper.render;

public class ImageUtil {

    /**
     * The largest power-of-two inSampleSize that keeps the decoded height at or above
     * targetHeight. For example, 1000 against 100 gives 8.
     */
    public static int calculateSampleSize(int rawHeight, int targetHeight) {
        int sampleSize = 1;
        while (targetHeight > 0 && rawHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }
}
