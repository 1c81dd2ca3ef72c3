/*
 * Input image for face matching: a bitmap, its type, a flag for detecting all faces, and an
 * identifier generated at construction. Every public constructor funnels into the (bitmap, type,
 * detectAll) one. The argument-order variants and the Image-based ones only reorder or unpack
 * arguments, and detectAll defaults to false where it is not given.
 */
package com.ralnevio.facesdk.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.facesdk.enums.ImageType;

import imaging.ImageProcessor;

import java.util.UUID;

public final class MatchFacesImage {
    private final Bitmap bitmap;
    private final String identifier;
    private final ImageType imageType;
    private final boolean detectAll;

    /**
     * Compresses the bitmap with 100 as the second argument and Base64-encodes the result with
     * NO_WRAP, so the string has no line breaks; it is recomputed on each call.
     */
    public String getBase64Image() {
        return Base64.encodeToString(ImageProcessor.compress(bitmap, 100), Base64.NO_WRAP);
    }

    public MatchFacesImage(Bitmap bitmap, ImageType imageType) {
        this(bitmap, imageType, false);
    }

    public MatchFacesImage(Bitmap bitmap, ImageType imageType, boolean detectAll) {
        this.bitmap = bitmap;
        this.imageType = imageType;
        this.detectAll = detectAll;
        // A new random UUID per instance, so two objects built from the same bitmap get different
        // identifiers.
        this.identifier = UUID.randomUUID().toString();
    }

    public MatchFacesImage(ImageType imageType, Bitmap bitmap) {
        this(bitmap, imageType);
    }

    public MatchFacesImage(ImageType imageType, Bitmap bitmap, boolean detectAll) {
        this(bitmap, imageType, detectAll);
    }

    /**
     * Copies only the bitmap and type from the Image; its tag is not carried over.
     */
    public MatchFacesImage(Image image) {
        this(image.getBitmap(), image.getImageType(), false);
    }

    public MatchFacesImage(Image image, boolean detectAll) {
        this(image.getBitmap(), image.getImageType(), detectAll);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public boolean isDetectAll() {
        return this.detectAll;
    }
}
