/*
 * Overall face-matching result: per-image detections, compared pairs and an optional error.
 * Matched and unmatched lists are computed on demand by a split object that holds the same results
 * list and a 0.75 similarity threshold. The split rescans the list on every call, so those lists
 * reflect its current contents.
 */
package com.ralnevio.facesdk.model.results.matchfaces;

import com.ralnevio.facesdk.exception.MatchFacesException;

import java.util.ArrayList;
import java.util.List;

public final class MatchFacesResponse {
    private final List<MatchFacesDetection> detections;
    private final List<MatchFacesComparedFacesPair> results;
    private final MatchFacesSimilarityThresholdSplit split;
    private final double defaultSimilarityThreshold = 0.75D;
    private MatchFacesException exception;

    public MatchFacesResponse() {
        this.detections = new ArrayList<>();
        this.results = new ArrayList<>();
        // The split keeps a reference to the results list, not a copy, so pairs added to the list
        // later appear in getMatchedFaces and getUnmatchedFaces.
        this.split = new MatchFacesSimilarityThresholdSplit(this.results, 0.75D);
    }

    /**
     * Stores the lists as given; passing null results makes getMatchedFaces and getUnmatchedFaces
     * throw NullPointerException when they iterate.
     */
    public MatchFacesResponse(List<MatchFacesDetection> detections, List<MatchFacesComparedFacesPair> results, MatchFacesException exception) {
        this.detections = detections;
        this.results = results;
        this.exception = exception;
        this.split = new MatchFacesSimilarityThresholdSplit(this.results, 0.75D);
    }

    public static MatchFacesException setException(MatchFacesResponse response, MatchFacesException exception) {
        response.exception = exception;
        return response.exception;
    }

    public List<MatchFacesDetection> getDetections() {
        return this.detections;
    }

    public MatchFacesException getException() {
        return this.exception;
    }

    /**
     * Returns pairs with similarity of at least 0.75 and no exception, filtered anew on each call;
     * for example, 0.75 matches while 0.74 does not.
     */
    @Deprecated
    public List<MatchFacesComparedFacesPair> getMatchedFaces() {
        return this.split.getMatchedFaces();
    }

    public List<MatchFacesComparedFacesPair> getResults() {
        return this.results;
    }

    @Deprecated
    public List<MatchFacesComparedFacesPair> getUnmatchedFaces() {
        return this.split.getUnmatchedFaces();
    }

    public static class MatchFacesResponseBuilder {
        private MatchFacesResponse response;

        /**
         * Each with-method replaces the response, so only the last one called counts, and build
         * returns null if neither was called.
         */
        public MatchFacesResponseBuilder withResults(List<MatchFacesDetection> detections, List<MatchFacesComparedFacesPair> results, MatchFacesException exception) {
            this.response = new MatchFacesResponse(detections, results, exception);
            return this;
        }

        /**
         * Leaves the detection and result lists empty rather than null, so callers can iterate
         * them even when the response carries an error.
         */
        public MatchFacesResponseBuilder withException(MatchFacesException exception) {
            this.response = new MatchFacesResponse();
            MatchFacesResponse.setException(this.response, exception);
            return this;
        }

        public MatchFacesResponse build() {
            return this.response;
        }
    }
}
