/*
 * Receives the liveness result on a pool thread, wraps it with the session id and frames, and
 * moves it to the activity's main thread.
 */
package core;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.LivenessCaptureActivity;
import com.ralnevio.facesdk.model.results.LivenessResponse;

/**
 * Takes the face API's liveness answer for an attempt back to the activity, on its main thread.
 */
public class FaceNetworkCallback {

    public final LivenessCaptureActivity activity;
    /** Whether the same tracked face was seen in both frames. */
    public final boolean faceNotChanged;

    public FaceNetworkCallback(LivenessCaptureActivity activity, boolean faceNotChanged) {
        this.activity = activity;
        this.faceNotChanged = faceNotChanged;
    }

    public void onResult(liveness.LivenessResponse result, Bitmap[] frames) {
        // Built on the pool thread, so only the finished response crosses to the main thread.
        LivenessResponse response = new LivenessResponse.LivenessResponseBuilder()
                .withResult(activity.sessionId, result.status, result.exception, frames)
                .build();
        activity.mainHandler.post(() -> {
            // The response is stored before isProcessing is cleared. DelayedResultsRunnable runs
            // on the same main thread and sees both together, so it never finds processing done
            // with no response.
            activity.livenessResponse = response;
            activity.isProcessing = false;
        });
    }
}
