/*
 * Declares the two kinds of blocking backends, matching and liveness, that the services wrap with
 * their own threading.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import liveness.LivenessResponse;

/**
 * The service FaceSDK matches faces through, and the backends that do the work.
 */
public interface FaceMatchingService {

    /**
     * Implementations may block. AbstractFaceService calls matchFaces on a pool thread and moves
     * only the result to the main thread.
     */
    interface MatchingBackend {
        /** Runs off the main thread. */
        MatchFacesResponse matchFaces(MatchFacesRequest request);
    }

    /**
     * Called by NetworkFaceService.sendFrames on a pool thread with two bitmaps already converted
     * from camera frames.
     */
    interface LivenessBackend {
        /** Runs off the main thread. */
        LivenessResponse checkLiveness(Context context, Bitmap image1, Bitmap image2, int coreImageQuality,
                                       String guid, int tryId, boolean cft);
    }
}
