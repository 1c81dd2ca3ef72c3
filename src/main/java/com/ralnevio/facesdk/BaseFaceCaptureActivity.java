/*
 * Hosts a face-capture camera screen that subclasses complete by supplying oval ratios and
 * face-area setup. onCreate reads the configuration from the launching intent, picks a camera, and
 * attaches the camera and UI fragments. onCameraOpened sets up the buttons and then opens the
 * frame gate. Each preview frame in onFrame goes to the video encoder. When the gate is open and
 * the detector is idle, a copy of the frame also goes to a DetectionTask on a background thread.
 * The first frame after each camera open passes camera geometry to the overlay views and then
 * calls initFaceArea.
 */
package com.ralnevio.facesdk;

import core.BaseSDK;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import detection.DetectionTask;
import detection.FaceDetectorModule;
import detection.DetectorEngine;

import com.ralnevio.common.CameraCallbacks;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.VideoRecordingActivity;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;
import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.configuration.CameraConfiguration;
import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;
import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.fragment.FaceDefaultUiFragment;
import com.ralnevio.facesdk.fragment.FaceUiFragment;
import com.ralnevio.facesdk.model.results.FaceCaptureResponse;
import com.ralnevio.facesdk.view.FaceAreaView;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseFaceCaptureActivity<T extends CameraConfiguration> extends VideoRecordingActivity
        implements CameraCallbacks, FaceUiFragment.FaceUiListener, FaceDetectorModule.DetectorListener {
    /**
     * Shared by all instances because it is static; in this class it only guards the write that
     * clears awaitingFirstFrame in onFrame.
     */
    public static final Object lock = new Object();

    public FaceAreaView faceArea;
    public FaceDetectorModule detector;

    public int cameraCount;
    /**
     * -1 means no camera chosen yet; onCreate then picks the first front-facing camera, and if
     * none exists the value stays -1 when passed to CameraFragment.
     */
    public int cameraId = -1;
    /**
     * Window brightness captured in onResume and written back in onPause; setTorch also passes it
     * to the UI fragment.
     */
    public float savedBrightness;
    /**
     * Tracks the screen-based light used when the camera has no hardware torch; isFlashLightOn
     * combines it with the hardware flash state.
     */
    public boolean torchOn;
    public int recordingIdleStatus = 0;
    public int attemptNumber = 1;
    /**
     * Gate for detection in onFrame: starts true, is opened at the end of onCameraOpened, and is
     * closed again by a camera swap or showCustomUi. Frames still reach the video encoder while it
     * is closed.
     */
    public boolean ignoreFrames = true;
    /**
     * Reset to true on every camera open so the first frame from a new camera reconfigures the
     * overlay views.
     */
    public boolean awaitingFirstFrame = true;
    public boolean finished;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String sessionId = UUID.randomUUID().toString();

    public T configuration;
    public FaceUiFragment uiFragment;
    
    public abstract float getOvalWidthRatio();
    public abstract float getOvalHeightRatio();
    
    public abstract void initFaceArea();
    
    /**
     * Clears the SDK callback after calling it, so a second call finds null and does not notify
     * again. onCreate relies on this when both the permission and camera-availability extras are
     * false. isProcessing is reset before the activity finishes.
     */
    public void finishWithResponse(FaceCaptureResponse response) {
        RegulaLog.d("Notify client and finish activity");
        BaseSDK sdk = FaceSDK.Instance();
        FaceCaptureCallback callback = sdk.faceCaptureCallback;
        if (callback != null) {
            callback.onFaceCaptured(response);
        }
        sdk.faceCaptureCallback = null;
        sdk.isProcessing = false;
        finish();
    }

    /**
     * Hiding the default layouts alone would not stop detection; ignoreFrames makes onFrame return
     * right after feeding the encoder.
     */
    public void showCustomUi() {
        findViewById(R.id.uiFrameLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.cameraFrameLayout).setVisibility(View.INVISIBLE);
        faceArea.setActive(false);
        ignoreFrames = true;
        findViewById(R.id.uiCustomLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFrame(byte[] data) {
        // Encoding happens before the ignoreFrames check, so recording continues while detection
        // is paused.
        if (videoEncoder != null) {
            addFrameToEncoder(data);
        }

        if (ignoreFrames) {
            RegulaLog.d("onFrame: Preview frame when completed already, ignoring");
            return;
        }

        if (awaitingFirstFrame) {
            RegulaLog.d("First frame arrived");
            synchronized (lock) {
                awaitingFirstFrame = false;
            }
            // Portrait layout: the shorter frame side becomes the width. A 1280x720 frame gives
            // sensorWidth 720 and sensorHeight 1280.
            int sensorWidth = Math.min(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
            int sensorHeight = Math.max(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
            int previewWidth = cameraFragment.getPreviewWidth();
            int previewHeight = cameraFragment.getPreviewHeight();
            int camId = cameraFragment.getCamId();
            float horizontalViewAngle = cameraFragment.getHorizontalViewAngle();
            float focalLength = cameraFragment.getFocalLength();
            faceArea.faceView.setCameraParameters(sensorWidth, sensorHeight, previewWidth, previewHeight, camId, horizontalViewAngle, focalLength);
            faceArea.overlayView.setCameraParameters(sensorWidth, sensorHeight, previewWidth, previewHeight, camId, horizontalViewAngle, focalLength);
            // Geometry must be set on both views before the oval rectangle is read and before the
            // subclass sets up its face area.
            uiFragment.onFaceAreaViewPositionUpdated(faceArea.getOvalRectF());
            initFaceArea();
        }

        // getByteBuffer is called on the original array here only as a check; the buffer actually
        // handed on wraps the copy made below.
        if (!detector.engine.isBusy() && cameraFragment.getByteBuffer(data) != null) {
            RegulaLog.d("onFrame: put frame to Face Detector Module");
            // The detector works on its own copy of the frame.
            byte[] outputBytes = null;
            // An out-of-memory error while copying drops this frame instead of crashing; the next
            // frame tries again.
            try {
                outputBytes = new byte[data.length];
                System.arraycopy(data, 0, outputBytes, 0, data.length);
            } catch (OutOfMemoryError e) {
                RegulaLog.e(e.getMessage());
            }

            if (outputBytes == null) {
                return;
            }

            ByteBuffer buffer = cameraFragment.getByteBuffer(outputBytes);
            // Converts the orientation in degrees to quarter turns, e.g. 270 becomes 3.
            int rotation = cameraFragment.getCameraOrientation() / 90;
            int frameWidth = cameraFragment.getFrameWidth();
            int frameHeight = cameraFragment.getFrameHeight();
            // frameInProgress is set before submission, so frames arriving while it stays true are
            // skipped rather than queued.
            if (!detector.frameInProgress) {
                DetectorEngine engine = detector.engine;
                if (engine != null && !engine.isBusy()) {
                    detector.frameInProgress = true;
                    // Each detection gets a fresh single-thread executor, shut down so that its
                    // thread ends with the task.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new DetectionTask(detector, buffer, rotation, frameWidth, frameHeight));
                    executor.shutdown();
                }
            }
        }
    }
    
    /**
     * With a hardware torch the camera flash is switched and torchOn is left unchanged. Without
     * one, the state is kept in torchOn and shown through the UI fragment's brightness and the
     * face area's light state.
     */
    public final void setTorch(boolean state) {
        if (cameraFragment.checkIfTorchAvailable()) {
            cameraFragment.flashLight(state);
        } else {
            torchOn = state;
            uiFragment.setScreenBrightness(savedBrightness);
            faceArea.setLightState(torchOn);
        }
    }

    public static VideoEncoder getVideoEncoder(BaseFaceCaptureActivity activity) {
        return activity.videoEncoder;
    }

    public static VideoEncoder getActiveVideoEncoder(BaseFaceCaptureActivity activity) {
        return activity.videoEncoder;
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    /**
     * Removing first keeps at most one pending post. Since fitHintRunnable calls back into this
     * method, the fit hint repeats every 500 ms until onDestroy clears the handler.
     */
    public void scheduleFitHint() {
        mainHandler.removeCallbacks(fitHintRunnable);
        mainHandler.postDelayed(fitHintRunnable, 500);
    }

    // region ##### Common FaceCamera & FaceUiFragment methods
    @Override
    public boolean isFlashLightOn() {
        // True when either the screen light or the hardware flash is on.
        return torchOn || cameraFragment.isFlashLightOn();
    }

    /**
     * Stops detection, sets video status 1, then completes the encoder, the same sequence as
     * onCloseClicked after the SDK finish call.
     */
    @Override
    public void onBackPressed() {
        FaceSDK.Instance().finish(this);
        detector.stop();
        videoStatus = 1;
        completeVideoEncoder();
    }

    @Override
    public void onCameraOpened(boolean success) {
        // Set before anything else, so even a failed open leaves the first-frame setup pending.
        awaitingFirstFrame = true;

        if (success) {
            scheduleFitHint();
        } else {
            // On failure the result is delivered and detection is stopped, but the method still
            // configures the buttons and reopens ignoreFrames below.
            finishWithResponse(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                    .withException(new FaceCaptureException(FaceCaptureErrorCode.CAMERA_NO_PERMISSION))
                    .build());
            detector.stop();
            uiFragment.setNotificationStatusText(getString(R.string.noCameraPermission_title_unavailable));
        }

        uiFragment.setLightVisibility(configuration.isTorchButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        // A back camera without a torch hides the light button entirely, overriding the
        // configuration flag; a front camera starts with the light turned on through the UI
        // fragment.
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !cameraFragment.checkIfTorchAvailable()) {
            uiFragment.setLightVisibility(View.GONE);
        } else if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.onLightButtonClicked(true);
        }
        uiFragment.setCameraSwapButtonVisibility(configuration.isCameraSwitchEnabled() ? View.VISIBLE : View.INVISIBLE);
        uiFragment.setCloseButtonVisibility(configuration.isCloseButtonEnabled() ? View.VISIBLE : View.INVISIBLE);

        // Opened last, so onFrame never runs detection before the controls are set.
        ignoreFrames = false;
    }

    @Override
    public void onCameraSwapClicked() {
        RegulaLog.d("Click on swap button");
        uiFragment.onLightButtonClicked(false);
        setTorch(false);
        // Remap camera id to one of available ids.
        cameraId--;
        // Wraps to the highest id: with cameraCount 2, id 0 goes to -1 and then to 1, while id 1
        // goes to 0.
        if (cameraId < 0) {
            cameraId = cameraCount - 1;
        }
        // Frames stay ignored until onCameraOpened runs for the new camera.
        ignoreFrames = true;
        cameraFragment.switchCamera(cameraId);
    }

    @Override
    public void onCloseClicked() {
        RegulaLog.d("Click on close button");
        videoStatus = 1;
        detector.stop();
        completeVideoEncoder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RegulaLog.d("onCreate");
        super.onCreate(savedInstanceState);
        // setForceDarkAllowed exists only from Android 10, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }
        // Set screen orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to true, so only an explicit false ends the capture.
            // finishWithResponse does not return from onCreate, so setup continues below.
            if (!intent.getBooleanExtra("PermissionGranted", true)) { // If camera permission isn't granted - show error message and stop
                finishWithResponse(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                        .withException(new FaceCaptureException(FaceCaptureErrorCode.CAMERA_NO_PERMISSION))
                        .build());
            }
            if (!intent.getBooleanExtra("AnyCameraAvailable", true)) { // No camera available
                finishWithResponse(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                        .withException(new FaceCaptureException(FaceCaptureErrorCode.CAMERA_NOT_AVAILABLE))
                        .build());
            }
            configuration = intent.getParcelableExtra("configuration");
            if (configuration != null) {
                cameraId = configuration.getCameraId();
            }
        }
        
        setContentView(R.layout.facesdk_activity_face_capture);

        // Fallback when no id was configured: the first camera reporting front facing; stays -1 if
        // there is none.
        if (cameraId == -1) {
            int camerasCount = Camera.getNumberOfCameras();
            for (int i = 0; i < camerasCount; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }

        faceArea = findViewById(R.id.faceOverlayLayout);
        faceArea.setFaceViewVisibility(View.INVISIBLE);
        faceArea.setBackgroundOverlayTransparent(false);

        // Display CameraView if it's not added yet
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments are looked up by tag first, so that after recreation the restored instances
        // are reused instead of being added twice.
        cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        uiFragment = (FaceUiFragment) fragmentManager.findFragmentByTag("uiTag");

        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("cameraID", cameraId);
            cameraFragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(R.id.cameraFrameLayout, cameraFragment, "cameraFragmentTag").commit();
        }

        // Prepare UI Fragment
        if (uiFragment == null) {
            if (configuration.getRegisteredUiFragmentClass() != null) {
                try {
                    // The registered class needs a public no-argument constructor; any reflection
                    // failure is logged and the default UI fragment is used.
                    uiFragment = configuration.getRegisteredUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    RegulaLog.e(e);
                }
            }
            if (uiFragment == null) {
                uiFragment = new FaceDefaultUiFragment();
            }
            Bundle arguments = new Bundle();
            arguments.putBoolean("showHelpTextAnimation", configuration.isShowHelpTextAnimation());
            uiFragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(R.id.uiFrameLayout, uiFragment, "uiTag").commit();
        }
        
        detector = new FaceDetectorModule(getApplicationContext(), configuration.isForceToUseHuaweiVision(), this);
        // cameraCount drives the wraparound in onCameraSwapClicked.
        cameraCount = Camera.getNumberOfCameras();
        startVideoOrientation = 0;
        cameraFragment.setFixedFps(true);
        cameraFragment.setPreviewSize(1280, 720);
        cameraFragment.setPreviewSizeType(3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the repeating fit hint and any other pending posts, so nothing touches the UI
        // fragment after destruction.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLightClicked(final boolean on) {
        setTorch(on);
    }

    @Override
    public void onPause() {
        RegulaLog.d("onPause");
        super.onPause();
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Restores the brightness read in onResume, undoing any change made while the screen was
        // shown.
        layout.screenBrightness = savedBrightness;
        getWindow().setAttributes(layout);
    }

    @Override
    public void onResume() {
        RegulaLog.d("onResume");
        super.onResume();
        // The finished flag, set in finish, makes a resumed instance close again at once.
        if (finished) {
            finish();
            return;
        }

        RegulaLog.d("screen brightness");
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        savedBrightness = layoutParams.screenBrightness;
    }
    // endregion

    public final Runnable fitHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the fit hint and reschedules itself, forming the 500 ms loop started by
            // scheduleFitHint.
            uiFragment.setNotificationStatusText(getString(R.string.hint_fit));
            scheduleFitHint();
        }
    };

    /**
     * Restarts the fit-hint loop; scheduleFitHint cancels any pending post first, so running this
     * twice does not double the loop.
     */
    public final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleFitHint();
        }
    };

}
