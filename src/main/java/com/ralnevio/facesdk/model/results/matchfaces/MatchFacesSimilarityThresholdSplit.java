package com.ralnevio.facesdk.model.results.matchfaces;

import java.util.ArrayList;
import java.util.List;

public final class MatchFacesSimilarityThresholdSplit {
    private final List<MatchFacesComparedFacesPair> facesPairs;
    private final double similarityThreshold;

    /**
     * Keeps a reference to the caller's list, so each filter call reflects its current contents.
     */
    public MatchFacesSimilarityThresholdSplit(List<MatchFacesComparedFacesPair> facesPairs, double similarityThreshold) {
        this.facesPairs = facesPairs;
        this.similarityThreshold = similarityThreshold;
    }

    // A pair with an exception always counts as unmatched.
    public final List<MatchFacesComparedFacesPair> filterPairs(boolean matched) {
        List<MatchFacesComparedFacesPair> list = new ArrayList<>();
        for (MatchFacesComparedFacesPair matchFacesComparedFacesPair : this.facesPairs) {
            // A pair with similarity exactly equal to the threshold (0.75) and no exception counts
            // as matched. NaN similarity lands in neither list. A null similarity throws
            // NullPointerException.
            if ((matched && matchFacesComparedFacesPair.getSimilarity() >= this.similarityThreshold && matchFacesComparedFacesPair.getException() == null) || (!matched && (matchFacesComparedFacesPair.getSimilarity() < this.similarityThreshold || matchFacesComparedFacesPair.getException() != null)))
                list.add(matchFacesComparedFacesPair);
        }
        // A new list on every call. Changing it does not affect facesPairs.
        return list;
    }

    public List<MatchFacesComparedFacesPair> getMatchedFaces() {
        return filterPairs(true);
    }

    public List<MatchFacesComparedFacesPair> getUnmatchedFaces() {
        return filterPairs(false);
    }
}
