/*
 * Callback through which a liveness check hands over its response.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.model.results.LivenessResponse;

public interface LivenessCallback {
    void onLivenessCompete(LivenessResponse response);
}
