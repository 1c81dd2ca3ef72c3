/*
 * Helpers shared by the Robolectric screen tests. They grant permissions, register camera 0, build
 * NV21 frames and push them through the activity's preview callback. They also rebuild the intent
 * the SDK started and poll the main looper until a condition holds. frontCamera must run before a
 * screen opens the camera, and preview needs the screen's camera fragment to hold an open camera.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;


import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** What the screen tests share: cameras, frames and waiting for the main thread. */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Camera 0 as the front camera at 270 degrees, with the values the screens read. */
    static void frontCamera(boolean zoom) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Capture tests feed 1280x720 frames and liveness tests 1280x960, so both preview sizes
        // are offered.
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1280, 960);
        parameters.set("horizontal-view-angle", "60");
        parameters.set("focal-length", "4");
        parameters.set("zoom-supported", String.valueOf(zoom));
        camera.setParameters(parameters);
        camera.release();
    }

    /** An NV21 frame, dark with a bright square of the given side in its centre; none for 0. */
    static byte[] frame(int width, int height, int side) {
        // NV21 is a full-size Y plane followed by a half-size VU plane: 1280x720 gives 921600 +
        // 460800 = 1382400 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 16 with chroma 128 makes a dark, colourless frame.
        Arrays.fill(frame, 0, width * height, (byte) 16);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // For 1280x960 and side 200, this fills rows 380–579 and columns 540–739; with side 0 the
        // loop never runs.
        for (int y = (height - side) / 2; y < (height + side) / 2; y++) {
            Arrays.fill(frame, y * width + (width - side) / 2, y * width + (width + side) / 2, (byte) 235);
        }
        return frame;
    }

    /** Delivers the frame as the screen's camera does. */
    static void preview(BaseFaceCaptureActivity<?> activity, byte[] frame) {
        // Reaches the open camera through the private fields cameraFragment and camera.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraFragment"), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The activity the SDK started, with its extras through a Parcel as between processes. */
    static Intent startedActivity() {
        Parcel parcel = Parcel.obtain();
        // getNextStartedActivity consumes the recorded start, so each call sees the next one.
        shadowOf(app()).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so reading begins at the first byte written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Runs the main thread until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time, since background threads need real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition first met on the last pass still
        // succeeds.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
