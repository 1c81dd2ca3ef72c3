/*
 * Result of a face capture, holding an image or an exception, filled in through static setters
 * that a nested builder calls.
 */
package com.ralnevio.facesdk.model.results;

import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.model.Image;

public final class FaceCaptureResponse {
    private FaceCaptureException exception;
    private Image image;

    /**
     * Writes the field on the given response and returns the stored value; the builder goes
     * through this because the class has no instance setters.
     */
    public static FaceCaptureException setException(FaceCaptureResponse response, FaceCaptureException exception) {
        response.exception = exception;
        return response.exception;
    }

    public static Image setImage(FaceCaptureResponse response, Image image) {
        response.image = image;
        return response.image;
    }

    public FaceCaptureException getException() {
        return this.exception;
    }

    public Image getImage() {
        return this.image;
    }

    public static class FaceCaptureResponseBuilder {
        private FaceCaptureResponse response;

        /**
         * Each with-method starts a new response, so calling withImage after withException keeps
         * only the image, and calling build before any with-method returns null.
         */
        public FaceCaptureResponseBuilder withException(FaceCaptureException exception) {
            this.response = new FaceCaptureResponse();
            FaceCaptureResponse.setException(this.response, exception);
            return this;
        }

        public FaceCaptureResponseBuilder withImage(Image image) {
            this.response = new FaceCaptureResponse();
            FaceCaptureResponse.setImage(this.response, image);
            return this;
        }

        public FaceCaptureResponse build() {
            return this.response;
        }
    }
}
