/*
 * newInstance wraps a BitmapRegionDecoder with a fixed rotation, or gives null when the stream
 * cannot be decoded. getWidth and getHeight report the turned size. decodeRegion maps a turned
 * rectangle back onto the stored image, decodes that part, and turns the result with a matrix
 * built once in the constructor. mOriginalRect and mRotateMatrix are reused on every call, which
 * is why decodeRegion is synchronized.
 */
package com.live.gurbani.wallpaper.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes regions of an image that is shown turned by a rotation of 0, 90, 180 or 270 degrees.
 * Sizes and regions are given in the turned image's coordinates.
 */
public class BitmapRegionLoader {
    private final BitmapRegionDecoder mDecoder;
    private final int mRotation;
    private final Rect mOriginalRect = new Rect();
    private final Matrix mRotateMatrix = new Matrix();

    private BitmapRegionLoader(BitmapRegionDecoder decoder, int rotation) {
        mDecoder = decoder;
        mRotation = rotation;
        // A zero rotation leaves the matrix unset, and decodeRegion then skips turning altogether.
        if (rotation != 0) {
            mRotateMatrix.postRotate(rotation);
        }
    }

    /**
     * Returns null when the stream cannot be decoded.
     */
    public static BitmapRegionLoader newInstance(InputStream in, int rotation) throws IOException {
        if (in == null) {
            return null;
        }
        BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(in, false);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return decoder != null ? new BitmapRegionLoader(decoder, rotation) : null;
    }

    private boolean isSideways() {
        // Only quarter turns swap width and height; 180 keeps the stored size.
        return mRotation == 90 || mRotation == 270;
    }

    public int getWidth() {
        return isSideways() ? mDecoder.getHeight() : mDecoder.getWidth();
    }

    public int getHeight() {
        return isSideways() ? mDecoder.getWidth() : mDecoder.getHeight();
    }

    /**
     * Maps the region back onto the stored image, decodes it there and turns the result.
     */
    public synchronized Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        int width = mDecoder.getWidth();
        int height = mDecoder.getHeight();
        switch (mRotation) {
            case 90:
                // Take a stored image 400 wide and 300 high, which shows as 300 by 400. The turned
                // rect (0,0,100,50) maps to (0,200,50,300). That stored region is 50 wide and 100
                // tall, and turning it gives the requested 100 by 50.
                mOriginalRect.set(rect.top, height - rect.right, rect.bottom, height - rect.left);
                break;
            case 180:
                // A half turn mirrors both axes. In the 400 by 300 image, (0,0,100,50) maps to
                // (300,250,400,300).
                mOriginalRect.set(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top);
                break;
            case 270:
                mOriginalRect.set(width - rect.bottom, rect.left, width - rect.top, rect.right);
                break;
            default:
                mOriginalRect.set(rect);
        }
        Bitmap bitmap = mDecoder.decodeRegion(mOriginalRect, options);
        // A failed decode is passed on as null, and a zero rotation needs no turning.
        if (bitmap == null || mRotation == 0) {
            return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                mRotateMatrix, true);
        // The decoded bitmap is recycled only when createBitmap made a new one, so the bitmap
        // returned is never the recycled one.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
