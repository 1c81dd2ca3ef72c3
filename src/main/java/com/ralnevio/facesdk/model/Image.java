/*
 * Immutable holder pairing a bitmap with its image type and an optional tag, which can also turn
 * the bitmap into bytes.
 */
package com.ralnevio.facesdk.model;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.enums.ImageType;

import imaging.ImageProcessor;

public final class Image {
    private final Bitmap bitmap;
    private final ImageType imageType;
    private final String tag;

    /**
     * Calls ImageProcessor.compress with 100 as the second argument on every invocation; the bytes
     * are not cached, so repeated calls repeat the work.
     */
    public byte[] getImageData() {
        return ImageProcessor.compress(bitmap, 100);
    }

    public Image(ImageType imageType, Bitmap bitmap) {
        this(imageType, null, bitmap);
    }

    public Image(ImageType imageType, String tag, Bitmap bitmap) {
        this.imageType = imageType;
        this.tag = tag;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public ImageType getImageType() {
        return this.imageType;
    }

    public String getTag() {
        return this.tag;
    }
}
