/*
 * Callback through which a face capture hands over its response.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.model.results.FaceCaptureResponse;

public interface FaceCaptureCallback {
    void onFaceCaptured(FaceCaptureResponse response);
}
