/*
 * Runs a camera preview inside the fragment's view and streams raw preview frames to the hosting
 * activity. onResume opens the camera, applies the requested preview size and frame-rate settings
 * and reports success or failure; onPause releases it, so the camera is held only while the
 * fragment is resumed. The preview starts once both the camera and the SurfaceView's surface
 * exist, and whichever of the two arrives second starts it. The size, size-type and fixed-fps
 * setters are read only inside openCamera, so they take effect at the next onResume or
 * switchCamera.
 */
package com.ralnevio.common;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera preview (android.hardware.Camera). It opens the camera of the "cameraID" argument
 * while resumed and reports to its activity's {@link CameraCallbacks}: the opening, then each
 * NV21 preview frame.
 */
public class CameraFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Filled by Camera.getCameraInfo on each open; facing and orientation keep the last opened
     * camera's values after release.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private int camId;
    private View previewHolder;
    private SurfaceHolder surface;
    private boolean fixedFps;
    private int requestedWidth;
    private int requestedHeight;
    private int previewSizeType;
    /**
     * The preview size the camera actually accepted, read back after setParameters; getByteBuffer
     * checks frame lengths against it.
     */
    private int frameWidth;
    private int frameHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.facesdk_fragment_camera, container, false);
        previewHolder = view.findViewById(R.id.cameraPreviewHolder);
        SurfaceView preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        ((ViewGroup) previewHolder).addView(preview);
        // A negative argument such as -1 becomes camera 0.
        camId = Math.max(0, requireArguments().getInt("cameraID", 0));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        // Released on every pause, so each onResume opens a fresh camera; clearing the preview
        // callback stops frames reaching the activity.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Looked up outside the try, so a detached or non-implementing activity throws instead of
        // being reported as onCameraOpened(false).
        CameraCallbacks callbacks = (CameraCallbacks) requireActivity();
        try {
            camera = Camera.open(camId);
            Camera.getCameraInfo(camId, info);
            parameters = camera.getParameters();
            // With a non-zero type the nearest supported size is used; when the camera lists no
            // sizes, the requested width and height are passed unchanged.
            if (previewSizeType != 0) {
                Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(size != null ? size.width : requestedWidth, size != null ? size.height : requestedHeight);
            }
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
            // The last fixed range is the fastest.
            if (fixedFps && fpsRanges != null) {
                // Every range with equal bounds is applied in turn, so the last one in the list
                // wins; with none, the camera's default range stays.
                for (int[] range : fpsRanges) {
                    if (range[0] == range[1]) {
                        parameters.setPreviewFpsRange(range[0], range[1]);
                    }
                }
            }
            camera.setParameters(parameters);
            // Read back after setParameters so the frame size matches what the camera delivers,
            // not what was requested.
            frameWidth = parameters.getPreviewSize().width;
            frameHeight = parameters.getPreviewSize().height;
            // The screen stays in portrait.
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // A front camera's orientation is inverted: 270 gives (360 - 270) % 360 = 90, while a
            // back camera at 90 is used as 90.
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewCallback(this);
            // If the surface does not exist yet, surfaceCreated starts the preview later.
            if (surface != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            RegulaLog.e(e);
            releaseCamera();
            callbacks.onCameraOpened(false);
            return;
        }
        // Each attempt reports exactly once; a surface that failed to attach inside startPreview
        // still counts as opened, since that IOException is only logged.
        callbacks.onCameraOpened(true);
    }

    /**
     * Keeps the size with the smallest distance, and ties keep the earlier size because the
     * comparison is strict. For 1280x720 requested: 1920x1080 scores 1000, 1280x960 scores 240 and
     * 640x480 scores 880, so 1280x960 wins. A null list gives null.
     */
    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size nearest = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (nearest == null || distance(size) < distance(nearest)) {
                    nearest = size;
                }
            }
        }
        return nearest;
    }

    /**
     * Sum of the absolute width and height differences, in pixels.
     */
    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    /**
     * Needs both camera and surface set, and both callers check them first; an IOException while
     * attaching the surface leaves the preview off.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            RegulaLog.e(e);
        }
    }

    /**
     * The preview callback is cleared before stopping so no frame arrives after release, and
     * nulling camera makes a second call a no-op; parameters is kept.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Passes the camera's buffer on as is; requireActivity throws if a frame arrives after the
     * fragment detaches.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ((CameraCallbacks) requireActivity()).onFrame(data);
    }

    /**
     * Stores the holder so a later openCamera can start the preview; if the camera is already
     * open, the preview starts now.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Stops the preview but keeps the camera open; the next surfaceCreated restarts it on the new
     * holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Unlike the argument, id is not clamped; an id with no camera makes openCamera report false.
     */
    public void switchCamera(int id) {
        releaseCamera();
        camId = id;
        openCamera();
    }

    public void setFixedFps(boolean fixedFps) {
        this.fixedFps = fixedFps;
    }

    /**
     * Read only by openCamera, so set it before the fragment resumes or before switchCamera.
     */
    public void setPreviewSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    /**
     * 0 keeps the camera's own preview size; any other type (the SDK's screens use 3) takes the
     * supported size nearest to setPreviewSize's.
     */
    public void setPreviewSizeType(int type) {
        previewSizeType = type;
    }

    /** The frame, when it is a whole NV21 preview frame; otherwise null. */
    public ByteBuffer getByteBuffer(byte[] data) {
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes, so 640x480
        // needs 460800. The array is wrapped, not copied.
        return data != null && data.length == frameWidth * frameHeight * 3 / 2 ? ByteBuffer.wrap(data) : null;
    }

    public int getCameraFacing() {
        return info.facing;
    }

    public int getCameraOrientation() {
        return info.orientation;
    }

    public int getCamId() {
        return camId;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Pixel size of the holder view, which is 0 until it has been laid out.
     */
    public int getPreviewWidth() {
        return previewHolder.getWidth();
    }

    public int getPreviewHeight() {
        return previewHolder.getHeight();
    }

    /**
     * These read parameters, which is null until the first openCamera; after a release they still
     * report the last opened camera.
     */
    public float getHorizontalViewAngle() {
        return parameters.getHorizontalViewAngle();
    }

    public float getFocalLength() {
        return parameters.getFocalLength();
    }

    public boolean isZoomSupported() {
        return parameters.isZoomSupported();
    }

    /**
     * Unlike the getters above, this and isFlashLightOn tolerate null parameters: false before any
     * open, or when the camera lists no flash modes.
     */
    public boolean checkIfTorchAvailable() {
        List<String> modes = parameters == null ? null : parameters.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isFlashLightOn() {
        return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }

    /**
     * Writes through camera, which is null after release, so it needs an open camera.
     */
    public void flashLight(boolean on) {
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
