/*
 * Base for camera screens that pass preview frames to a video encoder while recording. Frames are
 * dropped until recording has started and the start orientation is known. Each kept frame carries
 * the milliseconds since the previous one. A "finishActivity" broadcast finishes the encoder with
 * the current status before base handling.
 */
package com.ralnevio.common;

import android.content.Intent;
import android.hardware.Camera;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;

public abstract class VideoRecordingActivity extends CommonBaseActivity {

    protected VideoEncoder videoEncoder;
    protected int videoStatus = 0;
    protected boolean isStartRecording = false;
    // -1 means the recording orientation is not known yet
    protected int startVideoOrientation = -1;
    private long lastFrameTime;
    protected CameraFragment cameraFragment;

    public void addFrameToEncoder(byte[] frame) {
        if (videoEncoder == null) {
            return;
        }
        if (isStartRecording && startVideoOrientation != -1) {
            // The first frame gets a delta of 0, because lastFrameTime is still 0.
            long deltaTime = 0;
            if (lastFrameTime > 0) {
                deltaTime = System.currentTimeMillis() - lastFrameTime;
            }
            lastFrameTime = System.currentTimeMillis();
            videoEncoder.addFrame(frame, deltaTime, startVideoOrientation,
                    cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    protected void setupVideoEncoderSettings() {
        if (videoEncoder == null)
            return;
        videoEncoder.setOutputSize(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());

        // True only for a sensor turned 90 or 270 degrees with recording started at 0; sensor 90
        // with start 0 gives true, and start -1 gives false.
        videoEncoder.setPhoneHorizontal((cameraFragment.getCameraOrientation() == 90
                || cameraFragment.getCameraOrientation() == 270)
                && startVideoOrientation == 0);
    }

    protected void completeVideoEncoder() {
        RegulaLog.d("Complete video encode");
        if (videoEncoder != null)
            videoEncoder.finishEncode(videoStatus);
    }

    @Override
    public void performBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action != null && !action.isEmpty()) {
            switch (action) {
                case "finishActivity":
                    completeVideoEncoder();
                    break;
            }
            // Runs for every non-empty action, after the encoder is finished.
            super.performBroadcast(intent);
        }
    }
}
