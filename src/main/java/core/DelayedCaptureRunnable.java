/*
 * A runnable that reopens the detector for the next frame, but only while the liveness attempt is
 * still active.
 */
package core;

import com.ralnevio.facesdk.LivenessCaptureActivity;

/**
 * Runs a second after the first detection: the detector, held since that detection, looks for the
 * face again, so the closer frame is taken once the face area has grown.
 */
public class DelayedCaptureRunnable implements Runnable {

    private final LivenessCaptureActivity activity;

    public DelayedCaptureRunnable(LivenessCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isLivenessActive) {
            // Clearing frameInProgress lets the detection path take a frame again. When the
            // attempt has ended, the flag stays set, and the detector keeps holding.
            activity.detector.frameInProgress = false;
        }
    }
}
