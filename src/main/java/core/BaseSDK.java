/*
 * Holds the process-wide state that the capture screens share: the service URL passed to each
 * screen, the busy flag and the callbacks for results. launchActivity sets the busy flag and
 * starts a screen with the configuration, URL and device checks as extras. stopActivity asks
 * running screens to finish through an app-scoped broadcast and clears the flag. A subclass
 * supplies the rest; nothing here guards against a second launch, so callers check isProcessing
 * themselves.
 */
package core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.ralnevio.common.utils.PermissionUtil;
import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.callback.LivenessCallback;
import com.ralnevio.facesdk.configuration.CameraConfiguration;

/**
 * State the SDK shares with its screens: the service URL, the running capture and its callbacks.
 */
public abstract class BaseSDK {

    public final String defaultServiceUrl = "https://faceapi.example";
    /**
     * Starts at the default. It is read only when a screen is launched, so a change reaches the
     * next screen, not a running one.
     */
    public String apiUrl = defaultServiceUrl;
    /**
     * Set while a capture screen runs: a second one is refused until it reports or is stopped.
     */
    public boolean isProcessing;
    public FaceCaptureCallback faceCaptureCallback;
    public LivenessCallback livenessCallback;

    public void launchActivity(Context context, CameraConfiguration configuration, Class<? extends Activity> activity) {
        // Set before startActivity, so a caller checking isProcessing sees the capture as running
        // at once.
        isProcessing = true;
        Intent intent = new Intent(context, activity);
        intent.putExtra("configuration", configuration);
        intent.putExtra("serviceUrl", apiUrl);
        // Permission and camera availability are sampled now and passed along, so the screen sees
        // the state at launch time.
        intent.putExtra("PermissionGranted", PermissionUtil.isPermissionGranted(context, Manifest.permission.CAMERA));
        intent.putExtra("AnyCameraAvailable", Camera.getNumberOfCameras() > 0);
        intent.putExtra("DoRecordLiveness", true);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context such as an Application requires
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Finishes the running screen, which then reports nothing.
     */
    public void stopActivity(Context context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent("finishActivity").setPackage(context.getPackageName()));
        isProcessing = false;
    }

    /**
     * A screen closed by the user ends as cancelled; it still reports to its callback.
     */
    public void finish(Activity activity) {
        // Only the result code is set; closing the activity is left to the caller.
        activity.setResult(Activity.RESULT_CANCELED);
    }
}
