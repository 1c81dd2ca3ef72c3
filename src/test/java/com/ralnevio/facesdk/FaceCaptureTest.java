/*
 * Robolectric tests for the face-capture screen, run end to end. Each test resets the SDK
 * singleton and starts a capture through FaceSDK. It then rebuilds the activity from the intent
 * the SDK started and feeds it camera frames. Every callback result is appended to responses, so
 * tests read outcomes by index in the order they arrived. setUp must run first so that CAMERA is
 * granted and camera 0 exists as a front camera; tests that need another state revoke or clear
 * these themselves.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.configuration.FaceCaptureConfiguration;
import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;
import com.ralnevio.facesdk.enums.ImageType;
import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.model.results.FaceCaptureResponse;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {

    /**
     * Every FaceCaptureResponse delivered by the SDK, in arrival order; errorOf reads from it by
     * index.
     */
    private final List<FaceCaptureResponse> responses = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the singleton so no busy flag or callback from an earlier test carries over; the
        // next FaceSDK.Instance() starts fresh.
        FaceSDK.instance = null;
        grant(Manifest.permission.CAMERA);
        frontCamera(true);
    }

    /**
     * Starts a capture and returns an uncreated controller for the started activity, so callers
     * choose how far to drive its lifecycle, as launchErrorsAreReported does to see errors raised
     * at create.
     */
    private ActivityController<FaceCaptureActivity> launch() {
        FaceSDK.Instance().presentFaceCaptureActivity(app(), responses::add);
        return Robolectric.buildActivity(FaceCaptureActivity.class, startedActivity());
    }

    @Test
    public void captureReturnsTheRotatedScaledFace() throws Exception {
        FaceSDK.Instance().presentFaceCaptureActivity(app(), responses::add);
        Intent intent = startedActivity();
        // The SDK is marked busy as soon as it launches, before the activity exists.
        assertTrue(FaceSDK.Instance().isProcessing);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The launch hands the permission and camera checks to the activity as extras; both are
        // true here because setUp granted CAMERA and registered camera 0.
        assertTrue(intent.getBooleanExtra("PermissionGranted", false) && intent.getBooleanExtra("AnyCameraAvailable", false));
        ActivityController<FaceCaptureActivity> controller = Robolectric.buildActivity(FaceCaptureActivity.class, intent).setup();
        FaceCaptureActivity activity = controller.get();
        // Runs one second of delayed main-thread work so the first hint is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView status = activity.findViewById(R.id.statusTextView);
        assertEquals(activity.getString(R.string.hint_fit), status.getText().toString());
        // The face: a bright band along the sensor's top, which turns upright to the image's left.
        byte[] frame = frame(1280, 720, 0);
        // 1280 * 200 bytes are the top 200 rows of the Y plane; the chroma plane after byte 1280 *
        // 720 stays neutral at 128.
        Arrays.fill(frame, 0, 1280 * 200, (byte) 235);
        // Snapshot of the live threads before the frame, so the later wait can tell new non-daemon
        // threads from those that already existed.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        preview(activity, frame);
        waitFor(() -> !responses.isEmpty());
        // The detection's thread ends with it.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.isDaemon() || threads.contains(t)));
        FaceCaptureResponse response = responses.get(0);
        assertNull(response.getException());
        assertEquals(ImageType.LIVE, response.getImage().getImageType());
        Bitmap face = response.getImage().getBitmap();
        // The 1280x720 sensor frame turned to portrait is 720x1280; the face comes back at three
        // quarters of that, 540x960.
        assertEquals(540, face.getWidth());
        assertEquals(960, face.getHeight());
        // The 200 bright rows become roughly the leftmost 150 of 540 columns, so x 10 is bright
        // and x 530 is dark, which fixes the direction of the rotation.
        assertTrue(Color.red(face.getPixel(10, 480)) > 200 && Color.red(face.getPixel(530, 480)) < 50);
        assertTrue(activity.isFinishing());
        assertFalse(FaceSDK.Instance().isProcessing);
        // The recording is checked only after the activity has been fully destroyed.
        controller.pause().stop().destroy();
        // Exactly one non-empty video is expected in the app's FaceVideo directory.
        File[] videos = new File(app().getFilesDir(), "FaceVideo").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    /**
     * Exception carried by the indexed response, in the order the calls reported back.
     */
    private FaceCaptureException errorOf(int index) {
        return responses.get(index).getException();
    }

    @Test
    public void launchErrorsAreReported() throws Exception {
        // A null context is reported through the callback at once, and no activity is started.
        FaceSDK.Instance().presentFaceCaptureActivity(null, responses::add);
        assertEquals(FaceCaptureErrorCode.CONTEXT_IS_NULL, errorOf(0).getErrorCode());
        launch();
        // Kept so the test can show that a request refused while busy does not replace the active
        // callback.
        FaceCaptureCallback first = FaceSDK.Instance().faceCaptureCallback;
        FaceSDK.Instance().presentFaceCaptureActivity(app(), responses::add);
        assertEquals(FaceCaptureErrorCode.IN_PROGRESS_ALREADY, errorOf(1).getErrorCode());
        assertSame(first, FaceSDK.Instance().faceCaptureCallback);
        // Drops the busy SDK left by the launch above so the following launches are accepted.
        FaceSDK.instance = null;
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        launch().create();
        assertEquals(FaceCaptureErrorCode.CAMERA_NO_PERMISSION, errorOf(2).getErrorCode());
        grant(Manifest.permission.CAMERA);
        // With no camera info registered, the activity reports that no camera is available.
        ShadowCamera.clearCameraInfo();
        launch().create();
        assertEquals(FaceCaptureErrorCode.CAMERA_NOT_AVAILABLE, errorOf(3).getErrorCode());
    }

    @Test
    public void cameraThatFailsToOpenIsReported() {
        // Camera 5 was never registered, so opening it fails inside the activity; that failure is
        // reported as CAMERA_NO_PERMISSION, and the SDK is freed for another capture.
        FaceSDK.Instance().presentFaceCaptureActivity(app(), new FaceCaptureConfiguration.Builder().setCameraId(5).build(), responses::add);
        Robolectric.buildActivity(FaceCaptureActivity.class, startedActivity()).setup();
        assertEquals(FaceCaptureErrorCode.CAMERA_NO_PERMISSION, errorOf(0).getErrorCode());
        assertFalse(FaceSDK.Instance().isProcessing);
    }

    @Test
    public void closeAndBackCancel() {
        FaceCaptureActivity activity = launch().setup().get();
        // The close button and the back key both report CANCEL and finish the screen.
        activity.findViewById(R.id.closeButton).performClick();
        assertEquals(FaceCaptureErrorCode.CANCEL, errorOf(0).getErrorCode());
        assertTrue(activity.isFinishing());
        launch().setup().get().onBackPressed();
        assertEquals(FaceCaptureErrorCode.CANCEL, errorOf(1).getErrorCode());
    }

    @Test
    public void stopFinishesWithoutReport() {
        ActivityController<FaceCaptureActivity> controller = launch().setup();
        // The stop takes effect only once the main looper runs.
        FaceSDK.Instance().stopFaceCaptureActivity(app());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Resumed once more before it stops, as when it was paused at the stop.
        controller.pause().resume().pause().stop().destroy();
        // A stopped screen reports nothing, even through the later pause, stop and destroy.
        assertTrue(responses.isEmpty());
        // A launch while busy would add an IN_PROGRESS_ALREADY response, so an empty list shows
        // the stop also cleared the busy flag.
        launch();
        assertTrue(responses.isEmpty());
    }

    @Test
    public void switchCyclesCamerasAndLightUsesTorchOrScreen() {
        // Registers camera 1 as a back camera whose parameters offer a torch mode, so switching
        // lands on a camera with a real flash.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(1280, 720);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();
        FaceCaptureActivity activity = launch().setup().get();
        View light = activity.findViewById(R.id.lightButton);
        // The front camera has no torch: the screen is the light, on from the start.
        assertTrue(activity.isFlashLightOn());
        // A window brightness of 1 is full screen brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        light.performClick();
        assertFalse(activity.isFlashLightOn());
        assertFalse(light.isSelected());
        // Switching opens the next registered camera, camera 1.
        activity.findViewById(R.id.cameraSwapButton).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        light.performClick();
        assertTrue(light.isSelected());
        // On the back camera the light button is selected and the light reports on, while torchOn
        // stays false.
        assertFalse(activity.torchOn);
        assertTrue(activity.isFlashLightOn());
        // A second switch wraps around to camera 0, so switching cycles through the registered
        // cameras.
        activity.findViewById(R.id.cameraSwapButton).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
