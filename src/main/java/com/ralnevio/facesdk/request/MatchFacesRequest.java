/*
 * An immutable holder for the list of images sent to a matching backend.
 */
package com.ralnevio.facesdk.request;

import com.ralnevio.facesdk.model.MatchFacesImage;

import java.util.List;

/**
 * The images to compare: every detected face with every face of the other images.
 */
public final class MatchFacesRequest {
    private final List<MatchFacesImage> images;

    public MatchFacesRequest(List<MatchFacesImage> images) {
        // The list reference is kept as given, so changes made by the caller show through
        // getImages.
        this.images = images;
    }

    public List<MatchFacesImage> getImages() {
        return images;
    }
}
