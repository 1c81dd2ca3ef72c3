/*
 * Faces found in one input image, together with the image, its index and an optional error. The
 * constructor is private, so instances come only from the nested builder. The builder creates the
 * detection up front and then adds faces or an error to that same object in place.
 */
package com.ralnevio.facesdk.model.results.matchfaces;

import com.ralnevio.facesdk.enums.MatchFacesErrorCode;
import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.model.MatchFacesImage;

import java.util.ArrayList;
import java.util.List;

public final class MatchFacesDetection {
    private MatchFacesException exception;
    private final int imageIndex;
    private final MatchFacesImage image;
    private final List<MatchFacesDetectionFace> faces;

    private MatchFacesDetection(int imageIndex, MatchFacesImage image) {
        this.imageIndex = imageIndex;
        this.image = image;
        this.faces = new ArrayList<>();
    }

    public static MatchFacesException setException(MatchFacesDetection detection, MatchFacesException exception) {
        detection.exception = exception;
        return detection.exception;
    }

    /**
     * Raw-typed access to the live face list, which the builder adds through. getFaces returns the
     * same list, so changes a caller makes to it show up in the detection.
     */
    public static List getFaceList(MatchFacesDetection detection) {
        return detection.faces;
    }

    public MatchFacesException getException() {
        return this.exception;
    }

    public List<MatchFacesDetectionFace> getFaces() {
        return this.faces;
    }

    public MatchFacesImage getImage() {
        return this.image;
    }

    public int getImageIndex() {
        return this.imageIndex;
    }

    public static class MatchFacesDetectionBuilder {
        /**
         * Final and created in the constructor, so unlike the other builders, build never returns
         * null and returns the same object each time; faces added after build still appear in it.
         */
        private final MatchFacesDetection detection;

        public MatchFacesDetectionBuilder(int imageIndex, MatchFacesImage image) {
            this.detection = new MatchFacesDetection(imageIndex, image);
        }

        /**
         * Wraps the code in a new exception. A second call replaces the first error, and faces
         * already added stay in place.
         */
        public MatchFacesDetectionBuilder withError(MatchFacesErrorCode code) {
            MatchFacesDetection.setException(this.detection, new MatchFacesException(code));
            return this;
        }

        public MatchFacesDetection build() {
            return this.detection;
        }

        public void addFace(MatchFacesDetectionFace face) {
            MatchFacesDetection.getFaceList(this.detection).add(face);
        }
    }
}
