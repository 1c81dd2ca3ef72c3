package com.ralnevio.common.video;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import core.VideoSaveCallback;
import imaging.ImageProcessor;

/**
 * Records camera frames as a Motion-JPEG file (the frames' JPEGs in turn) in the directory at
 * path. Frames are written from startEncode on; with keepEarlyFrames, those added before are
 * kept and written first. finishEncode closes the file and hands it to the callback.
 */
public class VideoEncoder {

    private final boolean keepEarlyFrames;
    private final File directory;
    private final List<byte[]> earlyFrames = new ArrayList<>();
    private int width;
    private int height;
    private boolean phoneHorizontal;
    private long duration;
    private File file;
    private OutputStream out;
    private VideoSaveCallback callback;

    public VideoEncoder(Context context, boolean keepEarlyFrames, String path) {
        this.keepEarlyFrames = keepEarlyFrames;
        this.directory = new File(path);
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Frames from a sensor turned against a portrait phone are turned upright: by 270 degrees for
     * a front (mirrored) camera, by 90 for a back one.
     */
    public void setPhoneHorizontal(boolean phoneHorizontal) {
        this.phoneHorizontal = phoneHorizontal;
    }

    public synchronized void addFrame(byte[] frame, long deltaMs, int orientation, boolean mirror) {
        if (out == null && (!keepEarlyFrames || callback != null)) {
            return;
        }
        int rotation = orientation + (phoneHorizontal ? (mirror ? 270 : 90) : 0);
        byte[] jpeg = ImageProcessor.compress(ImageProcessor.toBitmap(frame, width, height, rotation), 80);
        duration += deltaMs;
        if (out == null) {
            earlyFrames.add(jpeg);
        } else {
            write(jpeg);
        }
    }

    public synchronized void startEncode(VideoSaveCallback callback) {
        if (this.callback != null) {
            return;
        }
        this.callback = callback;
        directory.mkdirs();
        file = new File(directory, System.currentTimeMillis() + ".mjpeg");
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            RegulaLog.e(e);
            return;
        }
        for (byte[] jpeg : earlyFrames) {
            write(jpeg);
        }
        earlyFrames.clear();
    }

    /**
     * Ends a started recording; before startEncode it does nothing.
     */
    public synchronized void finishEncode(int status) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            RegulaLog.e(e);
        }
        out = null;
        RegulaLog.d("Video of " + duration + " ms written");
        callback.onVideoSaved(file, status);
    }

    private void write(byte[] jpeg) {
        try {
            out.write(jpeg);
        } catch (IOException e) {
            RegulaLog.e(e);
        }
    }
}
