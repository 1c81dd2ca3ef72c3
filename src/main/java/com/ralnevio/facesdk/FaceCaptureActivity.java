/*
 * Runs the face capture screen: once a camera frame passes the detection threshold, it stops
 * detection, turns that frame into a live Image and finishes with a capture response. onCreate
 * prepares a video encoder, reads whether liveness video should be recorded and installs the
 * capture UI fragment. Back and close both end the screen with a CANCEL error response. On
 * destroy, any recorded video is encoded and saved.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;
import com.ralnevio.facesdk.configuration.FaceCaptureConfiguration;
import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;
import com.ralnevio.facesdk.enums.ImageType;
import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.fragment.FaceCaptureFragment;
import com.ralnevio.facesdk.model.Image;
import com.ralnevio.facesdk.model.results.FaceCaptureResponse;

import java.io.File;

import core.VideoSaveCallback;
import imaging.ImageProcessor;

public final class FaceCaptureActivity extends BaseFaceCaptureActivity<FaceCaptureConfiguration> {

    /**
     * Handles the frame that passed the threshold. ignoreFrames is set and the detector is stopped
     * first, so later frames cannot start a second capture. UI and result steps are posted to
     * mainHandler so they run on that handler's thread.
     */
    @Override
    public void processFrame(byte[] frameData) {
        RegulaLog.d("OK passed threshold, sending to process");
        ignoreFrames = true;
        detector.stop();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showCustomUi();
            }
        });

        // The frame is rotated using its original width, height and camera orientation, then
        // scaled by 0.75. It is compressed with a quality argument of 80 into bytes that
        // BitmapFactory can decode.
        byte[] rotated = ImageProcessor
                .rotate(frameData, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(), cameraFragment.getCameraOrientation());
        byte[] scaled = ImageProcessor.scale(rotated, 0.75f);
        byte[] compressed = ImageProcessor.compress(scaled, 80);
        Bitmap bitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
        Image image = new Image(ImageType.LIVE, bitmap);

        // This is posted after the showCustomUi runnable on the same handler, so the UI update
        // runs before the response finishes the activity.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RegulaLog.d("Notify client with face results");
                FaceCaptureResponse response = new FaceCaptureResponse.FaceCaptureResponseBuilder()
                        .withImage(image)
                        .build();
                finishWithResponse(response);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // videoEncoder is assigned before super.onCreate, so it is already set while the base
        // class initializes. Video goes to "FaceVideo" under the app's files directory.
        videoEncoder = new VideoEncoder(this, true, new File(getFilesDir(), "FaceVideo").getPath());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Recording defaults to on when the extra is absent; a null intent leaves
            // isStartRecording unchanged.
            isStartRecording = intent.getBooleanExtra("DoRecordLiveness", true);
        }

        FaceCaptureFragment fragment = new FaceCaptureFragment();
        // commitAllowingStateLoss lets the fragment swap go ahead even if the activity state was
        // already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.uiCustomLayout, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoEncoder != null) {
            // Encoding starts only after the base teardown, and the save callback gets the current
            // attemptNumber. completeVideoEncoder runs whether or not an encoder exists.
            videoEncoder.startEncode(new VideoSaveCallback(this, attemptNumber));
        }

        completeVideoEncoder();
    }

    @Override
    public void initFaceArea() {
        // intended blank
    }

    /**
     * Capture oval ratios: full width (1) and 0.75 height.
     */
    @Override
    public float getOvalWidthRatio() {
        return 1f;
    }

    @Override
    public float getOvalHeightRatio() {
        return 0.75f;
    }

    @Override
    public void onBackPressed() {
        // After the base handling, both back and close finish with a response that carries a
        // CANCEL FaceCaptureException and no image.
        super.onBackPressed();
        finishWithResponse(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                .withException(new FaceCaptureException(FaceCaptureErrorCode.CANCEL))
                .build());
    }

    @Override
    public void onCameraOpened(boolean success) {
        super.onCameraOpened(success);
        setupVideoEncoderSettings();
    }

    @Override
    public void onCloseClicked() {
        super.onCloseClicked();
        finishWithResponse(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                .withException(new FaceCaptureException(FaceCaptureErrorCode.CANCEL))
                .build());
    }
}
