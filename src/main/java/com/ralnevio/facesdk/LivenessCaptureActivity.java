/*
 * Runs a two-frame face liveness check on top of the base capture activity and reports one
 * LivenessResponse through the SDK's liveness callback. The first face detection widens the face
 * area, waits for frames, copies one frame and starts recording. The second face detection sends
 * the copied frame and the current frame to NetworkFaceService. A 20-second timeout, pausing, the
 * close, cancel or back buttons, or a camera without zoom end the attempt with an error response.
 * The flags awaitingCapture, ignoreFrames, isLivenessActive and the capturedFrame buffer are
 * shared by the frame callback, main-handler tasks and one background thread, and decide which
 * phase runs.
 */
package com.ralnevio.facesdk;

import core.BaseSDK;
import core.DelayedCaptureRunnable;
import core.DelayedResultsRunnable;
import core.FaceNetworkCallback;
import core.VideoSaveCallback;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;
import com.ralnevio.facesdk.callback.LivenessCallback;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.fragment.DefaultProcessingFragment;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.LivenessResponse;
import com.ralnevio.facesdk.service.NetworkFaceService;

import e.FrameData;
import imaging.ImageProcessor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main liveness activity.
 * Here liveness is processed, results are returned or an error occurs.
 * You can customize it via {@link LivenessConfiguration}.
 */
public final class LivenessCaptureActivity extends BaseFaceCaptureActivity<LivenessConfiguration> implements BaseFaceLivenessProcessingFragment.ProcessingListener {

    /**
     * Counts frames only while awaitingCapture is true, and is reset to 0 when a frame is copied.
     */
    public int frameCounter = 0;

    /**
     * Fragment shown in the custom layout for the processing and result screens; created once in
     * onCreate.
     */
    public BaseFaceLivenessProcessingFragment processingFragment;

    /**
     * True between the first face detection and the frame copy in onFrame.
     */
    public boolean awaitingCapture;
    /**
     * Copy of the first frame of an attempt; null selects the first branch of onFaceDetected and
     * non-null the second.
     */
    public byte[] capturedFrame;
    /**
     * Last id in detector.faceIds at the first detection, compared at the second detection to see
     * whether the same face is still there.
     */
    public Integer lastFaceId;

    public boolean isProcessing;
    /**
     * True from the first face detection until a stop or cancel; it guards stopLiveness so the
     * error response is built at most once.
     */
    public boolean isLivenessActive;

    public NetworkFaceService livenessService;
    /**
     * Response held for delivery; it is set for missing zoom and by finishWithError, and cleared
     * by resetState.
     */
    public LivenessResponse livenessResponse;

    @Override
    public float getOvalWidthRatio() {
        return 0.95f;
    }

    @Override
    public float getOvalHeightRatio() {
        // The oval is taller (0.75 instead of 0.7) while a copied frame is held.
        return capturedFrame == null ? 0.7f : 0.75f;
    }

    @Override
    public void initFaceArea() {
        // A divisor of 34 gives the normal area, and onFaceDetected later switches to 16 for a
        // larger one.
        faceArea.setFaceAreaSize(computeFaceAreaSize(34));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraFragment.setPreviewSize(1280, 960);

        // A configured fragment class must have a public no-argument constructor; reflection
        // failures are logged and the default fragment is used.
        Class<?> fragmentType = configuration.getProcessingFragment();
        if (fragmentType != null) {
            try {
                processingFragment = (BaseFaceLivenessProcessingFragment) fragmentType.getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                RegulaLog.e(e);
            }
        }
        if (processingFragment == null) {
            processingFragment = new DefaultProcessingFragment();
        }
        // commitAllowingStateLoss lets the replace go through even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.uiCustomLayout, processingFragment).commitAllowingStateLoss();
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // Fills the static packageName and appVersion, with appVersion written as "versionName
        // (versionCode)", for example "2.1 (42)"; a missing package leaves them unchanged.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            String versionCode = String.valueOf(packageInfo.versionCode);
            packageName = context.getPackageName();
            appVersion = versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // request location if location tracking is enabled in the configuration
        if (configuration.isLocationTrackingEnabled()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Passing false lets getBestProvider also return a disabled provider, so the last
            // known fix from any provider can be used.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            if (provider != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                if (lastLocation != null) {
                    // The static lastKnownLocation keeps its earlier value when no fix exists or
                    // permission is missing.
                    lastKnownLocation = lastLocation;
                }
            }
        }

        faceArea.livenessMode = true;

        Intent intent = getIntent();
        String serviceUrl = FaceSDK.Instance().defaultServiceUrl;
        // When an intent exists, its serviceUrl extra replaces the SDK default, even if that extra
        // is absent.
        if (intent != null) {
            serviceUrl = intent.getStringExtra("serviceUrl");
        }
        // The interceptor is held weakly, so get() may return null; it is read again before each
        // send.
        WeakReference<NetworkInterceptorListener> interceptorRef = FaceSDK.Instance().networkInterceptorListener;
        livenessService = new NetworkFaceService(serviceUrl, configuration.isForceToUseHuaweiVision());
        if (interceptorRef != null) {
            livenessService.networkInterceptorListener = interceptorRef.get();
        }
    }

    @Override
    public void onCameraOpened(boolean success) {
        // Clears the copied frame, face ids and response from an earlier attempt before the base
        // class handles the opened camera.
        resetState();
        super.onCameraOpened(success);
        // Restores the divisor-34 area, undoing the larger area a previous attempt set.
        faceArea.setFaceAreaSize(computeFaceAreaSize(34));
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.setLightVisibility(View.INVISIBLE);
        }

        // zoom is needed to perform liveness
        if (!cameraFragment.isZoomSupported()) {
            // Without zoom the preview is hidden and frames are ignored, so no detection runs
            // while the dialog is up.
            ViewGroup previewHolder = findViewById(R.id.cameraPreviewHolder);
            for (int i = 0; i < previewHolder.getChildCount(); i++) {
                previewHolder.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            ignoreFrames = true;
            // The error response is built before the dialog, so both OK and cancelProcess deliver
            // it.
            livenessResponse =
                    new LivenessResponse.LivenessResponseBuilder()
                            .withGuidAndException(sessionId, new LivenessErrorException(LivenessErrorCode.ZOOM_NOT_SUPPORTED)).build();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("The device's camera doesn't support zoom. Liveness validation cannot be performed.");
            // The dialog can't be dismissed without OK, so the response is always delivered
            // through notifyResults.
            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    notifyResults(livenessResponse);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
    }

    @Override
    public void onFrame(byte[] frame) {
        // Post-increment compares the old count: counts 0 to 8 fail, so the tenth frame after
        // awaitingCapture is set is copied.
        if (awaitingCapture && frameCounter++ > 8) {
            // The copy keeps the frame's bytes apart from the buffer passed to this callback.
            capturedFrame = Arrays.copyOf(frame, frame.length);
            awaitingCapture = false;
            // Frames flow to detection again, and the next detection takes the second branch of
            // onFaceDetected.
            ignoreFrames = false;
            isStartRecording = true;
            frameCounter = 0;
        }
        super.onFrame(frame);
    }

    @Override
    public void onFaceDetected(byte[] frame) {
        RegulaLog.d("face detection complete");
        // Runs on the main thread, so this state is changed in the same thread as the timeout and
        // delayed runnables.
        mainHandler.post(() -> {
            faceArea.setFaceIntoFrame(false);
            if (capturedFrame != null) {
                RegulaLog.d("face detection complete: 1x");

                // liveness processing started, stop video recording
                isStartRecording = false;

                // The pending 20-second timeout is removed, so it can't stop an attempt whose
                // frames are already being sent.
                uiFragment.clearNotificationStatus();
                mainHandler.removeCallbacks(timeoutRunnable);

                processingFragment.showProcessing();
                showCustomUi();

                // Schedules DelayedResultsRunnable one second after the processing screen is
                // shown.
                mainHandler.postDelayed(new DelayedResultsRunnable(this), 1000);

                // True only for exactly one face whose id matches lastFaceId; for example ids [5]
                // with lastFaceId 5 give true, and ids [5, 7] give false.
                boolean faceNotChanged = detector.faceIds.size() == 1 && detector.faceIds.get(0).equals(lastFaceId);
                RegulaLog.d("Face not changed: " + faceNotChanged);

                // frameData1 wraps the copied first frame and frameData2 the current one, both
                // with the same width, height and orientation.
                FrameData frameData1 = new FrameData(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(),
                        cameraFragment.getCameraOrientation(), capturedFrame);
                FrameData frameData2 = new FrameData(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(),
                        cameraFragment.getCameraOrientation(), frame);
                isProcessing = true;

                WeakReference<NetworkInterceptorListener> interceptorRef = FaceSDK.Instance().networkInterceptorListener;
                if (interceptorRef != null) {
                    livenessService.networkInterceptorListener = interceptorRef.get();
                }
                // The result comes back through FaceNetworkCallback, which also gets the
                // faceNotChanged flag.
                livenessService.sendFrames(getApplicationContext(), frameData1, frameData2, 1280, new FaceNetworkCallback(this, faceNotChanged));
                // Clearing the copy makes the next attempt start again from the first branch.
                capturedFrame = null;

                completeVideoEncoder();
            } else {
                if (configuration.isRecordingProcess()) {
                    // The video goes to "FaceVideo" in the app's files directory; the save
                    // callback gets this attempt's number.
                    String path = new File(getFilesDir(), "FaceVideo").getPath();
                    videoEncoder = new VideoEncoder(this, false, path);
                    setupVideoEncoderSettings();
                    if (videoEncoder != null) {
                        videoEncoder.startEncode(new VideoSaveCallback(this, attemptNumber));
                    }
                }

                uiFragment.clearNotificationStatus();
                uiFragment.setCameraSwapButtonEnable(false);

                RegulaLog.d("face detection complete: smooth zoom");
                // A smaller divisor makes the area larger; with the javadoc example it grows from
                // about 1124 to about 2389.
                faceArea.setFaceAreaSize(computeFaceAreaSize(16));
                // Frames are ignored until onFrame copies one and turns them back on.
                awaitingCapture = true;
                ignoreFrames = true;
                isLivenessActive = true;

                List<Integer> faceIds = detector.faceIds;
                // Reads the last element, so an empty faceIds list would throw here.
                lastFaceId = faceIds.get(faceIds.size() - 1);

                // if liveness is not gotten in 20 seconds stop liveness
                mainHandler.postDelayed(timeoutRunnable, 20000);
                // DelayedCaptureRunnable is posted one second later, while the timeout runs for 20
                // seconds.
                mainHandler.postDelayed(new DelayedCaptureRunnable(this), 1000);
            }
        });
    }

    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            RegulaLog.d("Stop liveness by timeout");
            // The timeout path sets videoStatus to 2 and the pause path sets it to 3.
            videoStatus = 2;
            stopLiveness();
        }
    };

    public final void stopLiveness() {
        // Repeated calls from timeout and pause do nothing once the flag is cleared, so only one
        // error response is built.
        if (isLivenessActive) {
            RegulaLog.d("Stop liveness");
            ignoreFrames = true;
            isLivenessActive = false;
            finishWithErrorAsync(LivenessErrorCode.PROCESSING_TIMEOUT, this::showTimeoutResult);
        }
    }

    public final void showResults(int[] messages) {
        // A late result arriving after finish is dropped, so the fragment is not updated.
        if (finished) {
            RegulaLog.d("Skip show liveness results when activity has finished");
            return;
        }
        isProcessing = false;
        processingFragment.showResults(messages);
        showCustomUi();
    }

    private void showTimeoutResult() {
        completeVideoEncoder();
        // canRetry counts this attempt, so each timeout uses up one attempt.
        if (canRetry()) {
            RegulaLog.d("Show result by timeout");
            showResults(new int[]{R.string.livenessRetry_text_environment, R.string.livenessRetry_text_subject});
            mainHandler.postDelayed(new DelayedResultsRunnable(this), 1000);
        } else {
            notifyResults(livenessResponse);
        }
    }

    /**
     * Increments attemptNumber on every call. A configured count of 0 or less allows unlimited
     * retries; with a count of 3, attempts 1 to 3 return true and attempt 4 returns false.
     */
    public final boolean canRetry() {
        attemptNumber += 1;
        int max = configuration.getAttemptsCount();

        boolean canRetry = max <= 0 || attemptNumber <= max;
        RegulaLog.d("Do user has ability to retry: " + canRetry);
        return canRetry;
    }

    /**
     * Size of the face area, in preview pixels, for a given divisor. Focal length cancels out,
     * leaving longSide(preview)/longSide(frame) * frameWidth * 23 / divisor / (2 * tan(hFov/2)),
     * with hFov converted from degrees to radians and halved. For example, a 1280-wide frame, 60° hFov
     * and a 1920 preview long side give about 1124 for 34 and about 2389 for 16. A smaller divisor
     * gives a larger area, and 0 gives infinity.
     */
    public final float computeFaceAreaSize(float divisor) {
        // Ratio of preview long side to frame long side, for example 1920 / 1280 = 1.5.
        float coef = (float) Math.max(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight()) / Math.max(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        float scaleByWidth = cameraFragment.getFrameWidth() * (cameraFragment.getFocalLength() * 23.0f / divisor) /
                (float) (Math.tan(cameraFragment.getHorizontalViewAngle() / 180.0 * Math.PI / 2.0) * 2.0 * cameraFragment.getFocalLength());
        return coef * scaleByWidth;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RegulaLog.d("onDestroy");
        // The detector is released after the base class has done its own teardown.
        if (detector != null) {
            detector.release();
        }
    }

    /**
     * Does not touch isLivenessActive or the pending timeout; callers handle those.
     */
    public final void resetState() {
        capturedFrame = null;
        isStartRecording = false;
        detector.reset();
        lastFaceId = null;
        livenessResponse = null;
    }

    /**
     * Shows the camera and UI layouts again, hides the custom processing layout and turns frame
     * handling back on for a fresh attempt.
     */
    @Override
    public void restartSession() {
        RegulaLog.d("Restart liveness session");
        videoStatus = 0;
        uiFragment.setCameraSwapButtonEnable(true);
        resetState();
        findViewById(R.id.uiFrameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraFrameLayout).setVisibility(View.VISIBLE);
        faceArea.setActive(true);
        ignoreFrames = false;
        findViewById(R.id.uiCustomLayout).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing during an active attempt ends it at once, and the pending timeout is removed
        // first so it can't fire again later.
        if (isLivenessActive) {
            RegulaLog.d("Stop liveness by timeout");
            mainHandler.removeCallbacks(timeoutRunnable);
            videoStatus = 3;
            stopLiveness();
        }
    }

    @Override
    public void onCloseClicked() {
        RegulaLog.d("Click on close button");
        super.onCloseClicked();
        cancelProcess();
    }

    @Override
    public void onCancelClicked() {
        RegulaLog.d("Click on cancel button");
        super.onCloseClicked();
        cancelProcess();
    }

    /**
     * Clears the flags and the timeout first, so a later stopLiveness does nothing.
     */
    public final void cancelProcess() {
        RegulaLog.d("Cancel process");
        mainHandler.removeCallbacks(timeoutRunnable);
        isProcessing = false;
        isLivenessActive = false;
        // An existing response, such as the missing-zoom or timeout error, is delivered as is;
        // otherwise a CANCELLED response is built off the main thread and then delivered.
        if (livenessResponse != null) {
            notifyResults(livenessResponse);
        } else {
            finishWithErrorAsync(LivenessErrorCode.CANCELLED, this::notifyLastResult);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelProcess();
    }

    /**
     * Reads livenessResponse only when it runs, after finishWithError has stored the new response.
     */
    private void notifyLastResult() {
        notifyResults(livenessResponse);
    }

    public final void finishWithErrorAsync(LivenessErrorCode errorCode, Runnable onFinished) {
        // Runs on a new background thread because the frame-to-bitmap conversion happens off the
        // main thread. The callback is posted back through mainHandler. The executor is shut down
        // so that its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Each call makes its own one-thread executor; shutdown lets the queued task finish and
        // then ends the thread.
        executor.execute(() -> finishWithError(errorCode, onFinished));
        executor.shutdown();
    }

    private void finishWithError(LivenessErrorCode errorCode, Runnable onFinished) {
        // The field is read once, so the null check and the conversion use the same array even if
        // the main thread clears the field meanwhile.
        byte[] frame = capturedFrame;
        // With no copied frame the response carries null instead of face bitmaps.
        Bitmap[] faces = frame != null ? new Bitmap[]{ImageProcessor.toBitmap(frame,
                cameraFragment.getFrameWidth(),
                cameraFragment.getFrameHeight(),
                cameraFragment.getCameraOrientation()
        )} : null;
        livenessResponse = new LivenessResponse.LivenessResponseBuilder().withGuidErrorBitmaps(
                sessionId,
                new LivenessErrorException(errorCode),
                faces
        ).build();
        // onFinished runs on the main thread after livenessResponse has been written.
        mainHandler.post(onFinished);
    }

    public final void notifyResults(LivenessResponse response) {
        // Guards against double delivery, since finish() below sets up the finished state that
        // later calls check.
        if (finished) {
            RegulaLog.d("Notify with results to already finished activity");
            return;
        }

        // The log shows the error code, or "no error" when the response has no exception.
        Object error = response.getException() == null ? "no error" : response.getException().getErrorCode();
        RegulaLog.d("Notify with results, liveness: " + response.getLiveness() + ", error: " + error);

        BaseSDK sdk = FaceSDK.Instance();
        LivenessCallback callback = sdk.livenessCallback;
        if (callback != null) {
            callback.onLivenessCompete(response);
        }
        // The callback is cleared and the SDK's processing flag reset even when no callback was
        // set, so each callback receives at most one response.
        sdk.livenessCallback = null;
        sdk.isProcessing = false;
        finish();
    }

    /**
     * Static and shared across instances; filled in onCreate and kept after this activity
     * finishes.
     */
    public static String packageName;
    public static String appVersion;
    /**
     * Static; updated only when location tracking is enabled, a provider exists, a location
     * permission is granted and a last fix is present.
     */
    public static Location lastKnownLocation;

}
