/*
 * A main-thread poller for one liveness answer. While a request is outstanding, it reposts itself
 * every 1000 ms. Once the answer has arrived, it closes the attempt. A failure with retries left
 * shows the retry texts; anything else goes to notifyResults.
 */
package core;

import com.ralnevio.facesdk.LivenessCaptureActivity;
import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.enums.LivenessStatus;

/**
 * Waits for the liveness answer, checking each second. A passed attempt is delivered; otherwise
 * the retry texts show while another attempt is allowed, else the answer is delivered. After a
 * timeout the attempt is closed already and the retry screen stays.
 */
public class DelayedResultsRunnable implements Runnable {

    private final LivenessCaptureActivity activity;

    public DelayedResultsRunnable(LivenessCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A finished activity ends the polling for good. Nothing is reposted.
        if (activity.finished) {
            return;
        }
        if (activity.isProcessing) {
            // The same runnable is reposted. It keeps checking once a second until
            // FaceNetworkCallback clears isProcessing.
            activity.mainHandler.postDelayed(this, 1000);
            return;
        }
        // A runnable of an earlier attempt finds no answer to act on.
        if (!activity.isLivenessActive || activity.livenessResponse == null) {
            return;
        }
        // Cleared before acting, so a second runnable arriving later stops at the check above and
        // the answer is handled once.
        activity.isLivenessActive = false;
        boolean passed = activity.livenessResponse.getException() == null
                && activity.livenessResponse.getLiveness() == LivenessStatus.PASSED;
        // An exception counts as not passed even if the status says PASSED.
        if (!passed && activity.canRetry()) {
            activity.showResults(new int[]{R.string.livenessRetry_text_environment, R.string.livenessRetry_text_subject});
        } else {
            activity.notifyResults(activity.livenessResponse);
        }
    }
}
