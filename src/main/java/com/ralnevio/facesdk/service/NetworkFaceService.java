/*
 * Matches faces and checks liveness against a remote service. Each request gets a freshly built
 * backend whose config carries the base URL, the vision flag and the interceptor held at that
 * moment. Matching goes through the inherited matchFaces. sendFrames reads the session id and
 * attempt number from the callback's activity, then converts and sends both frames on the shared
 * pool. The result goes to the callback on that pool thread, not the main thread.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import core.FaceNetworkCallback;
import e.FrameData;
import imaging.ImageProcessor;
import liveness.LivenessResponse;

/**
 * Matches faces and checks liveness over the face API at baseUrl. Each request is built with the
 * interceptor set at that time.
 */
public class NetworkFaceService extends AbstractFaceService {

    public final String baseUrl;
    public final boolean forceToUseHuaweiVision;
    public NetworkInterceptorListener networkInterceptorListener;

    public NetworkFaceService(String baseUrl, boolean forceToUseHuaweiVision) {
        this.baseUrl = baseUrl;
        this.forceToUseHuaweiVision = forceToUseHuaweiVision;
    }

    @Override
    public MatchingBackend matchingBackend() {
        // A new backend per call means setting networkInterceptorListener affects the next
        // request, not one already queued.
        RemoteMatchService.MatchConfig config = new RemoteMatchService.MatchConfig(baseUrl, forceToUseHuaweiVision);
        config.interceptor = networkInterceptorListener;
        return new RemoteMatchService(config);
    }

    /**
     * Sends the two frames of a liveness attempt, off the main thread, and hands the answer with
     * the frames to the callback.
     */
    public void sendFrames(Context context, FrameData first, FrameData second, int coreImageQuality, FaceNetworkCallback callback) {
        LivenessService.LivenessConfig config = new LivenessService.LivenessConfig(baseUrl, forceToUseHuaweiVision);
        config.interceptor = networkInterceptorListener;
        LivenessBackend backend = new LivenessService(config);
        // Read on the calling thread before the task is queued, so the request carries the attempt
        // number current at call time, even if the activity moves on.
        String guid = callback.activity.sessionId;
        int tryId = callback.activity.attemptNumber;
        executor.execute(() -> {
            // NV21-to-bitmap conversion runs here on the pool thread, because the per-pixel loop
            // in ImageProcessor.toBitmap is heavy for the main thread.
            Bitmap[] frames = {
                    ImageProcessor.toBitmap(first.frame, first.width, first.height, first.orientation),
                    ImageProcessor.toBitmap(second.frame, second.width, second.height, second.orientation)};
            LivenessResponse response = backend.checkLiveness(context, frames[0], frames[1], coreImageQuality,
                    guid, tryId, callback.faceNotChanged);
            // Still on the pool thread. FaceNetworkCallback.onResult posts to the activity's main
            // handler itself.
            callback.onResult(response, frames);
        });
    }
}
