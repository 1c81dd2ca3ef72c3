/*
 * Callback through which a face match hands over its response.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;

public interface MatchFaceCallback {
    void onFaceMatched(MatchFacesResponse response);
}
