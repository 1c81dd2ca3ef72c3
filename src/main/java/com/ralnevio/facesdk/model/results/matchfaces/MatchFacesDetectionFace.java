/*
 * Geometry of one detected face: its index, bounding rectangle, landmark points, rotation angle
 * and an optional thumbnail. Everything except the thumbnail is fixed by the constructor. The
 * thumbnail is set afterwards through a static setter, which the builder calls.
 */
package com.ralnevio.facesdk.model.results.matchfaces;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public final class MatchFacesDetectionFace {
    private final int faceIndex;
    private final Rect faceRect;
    private final List<Point> landmarks;
    /**
     * Boxed, so it may be null; getRotationAngle returns it as it is.
     */
    private final Double rotationAngle;
    /**
     * The only mutable field; it stays null until setThumbnail runs.
     */
    private Bitmap thumbnail;

    public MatchFacesDetectionFace(int faceIndex, Double rotationAngle, List<Point> landmarks, Rect faceRect) {
        this.faceIndex = faceIndex;
        this.rotationAngle = rotationAngle;
        this.landmarks = landmarks;
        this.faceRect = faceRect;
    }

    public static Bitmap setThumbnail(MatchFacesDetectionFace face, Bitmap thumbnail) {
        face.thumbnail = thumbnail;
        return face.thumbnail;
    }

    public int getFaceIndex() {
        return this.faceIndex;
    }

    public Rect getFaceRect() {
        return this.faceRect;
    }

    public List<Point> getLandmarks() {
        return this.landmarks;
    }

    public Double getRotationAngle() {
        return this.rotationAngle;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public static class MatchFacesDetectionFaceBuilder {
        private MatchFacesDetectionFace detectionFace;

        public MatchFacesDetectionFaceBuilder withDetails(int faceIndex, Double rotationAngle, List<Point> landmarks, Rect faceRect) {
            this.detectionFace = new MatchFacesDetectionFace(faceIndex, rotationAngle, landmarks, faceRect);
            return this;
        }

        /**
         * Must follow withDetails, because before that the face is null and setThumbnail throws
         * NullPointerException; calling withDetails again afterwards creates a new face without
         * the thumbnail.
         */
        public MatchFacesDetectionFaceBuilder withThumbnail(Bitmap thumbnail) {
            MatchFacesDetectionFace.setThumbnail(this.detectionFace, thumbnail);
            return this;
        }

        public MatchFacesDetectionFace build() {
            return this.detectionFace;
        }
    }
}
