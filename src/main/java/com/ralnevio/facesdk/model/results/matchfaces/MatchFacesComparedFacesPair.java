/*
 * Outcome of comparing two faces: both sides, an optional exception, and the similarity and score
 * as boxed floats. The builder passes its arguments straight to the constructor, and build returns
 * null if withFaces was never called.
 */
package com.ralnevio.facesdk.model.results.matchfaces;

import com.ralnevio.facesdk.exception.MatchFacesException;

public final class MatchFacesComparedFacesPair {
    private final MatchFacesComparedFace first;
    private final MatchFacesComparedFace second;
    private final MatchFacesException exception;
    private final Float similarity;
    private final Float score;

    public MatchFacesComparedFacesPair(MatchFacesComparedFace first, MatchFacesComparedFace second, MatchFacesException exception, Float similarity, Float score) {
        this.first = first;
        this.second = second;
        this.similarity = similarity;
        this.score = score;
        this.exception = exception;
    }

    public MatchFacesException getException() {
        return this.exception;
    }

    public MatchFacesComparedFace getFirst() {
        return this.first;
    }

    /**
     * Unboxes the Float and widens it to double, so a null score throws NullPointerException; for
     * example, 0.8f comes back as 0.800000011920929, not exactly 0.8.
     */
    public double getScore() {
        return this.score.floatValue();
    }

    public MatchFacesComparedFace getSecond() {
        return this.second;
    }

    /**
     * Unboxes in the same way as getScore. The threshold split compares this value to 0.75, and
     * since 0.75f widens to exactly 0.75, such a pair without an exception counts as matched.
     */
    public double getSimilarity() {
        return this.similarity.floatValue();
    }

    public static class MatchFacesComparedFacesPairBuilder {
        private MatchFacesComparedFacesPair facesPair;

        public MatchFacesComparedFacesPairBuilder withFaces(MatchFacesComparedFace first, MatchFacesComparedFace second, MatchFacesException exception, Float similarity, Float score) {
            this.facesPair = new MatchFacesComparedFacesPair(first, second, exception, similarity, score);
            return this;
        }

        public MatchFacesComparedFacesPair build() {
            return this.facesPair;
        }
    }
}
