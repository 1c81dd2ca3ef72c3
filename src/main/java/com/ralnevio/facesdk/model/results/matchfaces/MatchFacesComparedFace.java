/*
 * One face taking part in a comparison: the index and image it came from, plus the face's index
 * and detection data, all fixed at construction. The builder only wraps the constructor, so a
 * builder whose withDetails was never called builds null.
 */
package com.ralnevio.facesdk.model.results.matchfaces;

import com.ralnevio.facesdk.model.MatchFacesImage;

public final class MatchFacesComparedFace {
    /**
     * Boxed, so unlike the int image index it can be null.
     */
    private final Integer faceIndex;
    private final int imageIndex;
    private final MatchFacesImage image;
    private final MatchFacesDetectionFace face;

    public MatchFacesComparedFace(int imageIndex, MatchFacesImage image, Integer faceIndex, MatchFacesDetectionFace face) {
        this.imageIndex = imageIndex;
        this.image = image;
        this.faceIndex = faceIndex;
        this.face = face;
    }

    public MatchFacesDetectionFace getDetectionFace() {
        return this.face;
    }

    public Integer getFaceIndex() {
        return this.faceIndex;
    }

    public int getImageIndex() {
        return this.imageIndex;
    }

    public MatchFacesImage getMatchesFaceImage() {
        return this.image;
    }

    public static class MatchFacesComparedFaceBuilder {
        private MatchFacesComparedFace comparedFace;

        public MatchFacesComparedFaceBuilder withDetails(int imageIndex, MatchFacesImage image, Integer faceIndex, MatchFacesDetectionFace face) {
            this.comparedFace = new MatchFacesComparedFace(imageIndex, image, faceIndex, face);
            return this;
        }

        public MatchFacesComparedFace build() {
            return this.comparedFace;
        }
    }
}
