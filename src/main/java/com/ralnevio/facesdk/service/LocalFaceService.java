/*
 * Matches faces on the device by handing AbstractFaceService a single NativeMatchService, built
 * once from the context and reused for every request.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;

/**
 * Matches faces on the device, through the native core.
 */
public class LocalFaceService extends AbstractFaceService {

    private final NativeMatchService backend;

    public LocalFaceService(Context context) {
        // Created once here, so all matchFaces calls on this service share one backend instance.
        backend = new NativeMatchService(context);
    }

    @Override
    public MatchingBackend matchingBackend() {
        return backend;
    }
}
