/*
 * Appends each accepted frame to a single file as a JPEG: addFrame builds a bitmap at the
 * setOutputSize width and height with a rotation, compresses it at quality 80 and writes it.
 * startEncode sets the callback, which gates recording, and finishEncode closes the file and
 * reports it with a status. All three are synchronized, so frames from a camera thread cannot
 * interleave with starting or finishing.
 */
package com.ralnevio.common.video;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import core.VideoSaveCallback;
import imaging.ImageProcessor;

/**
 * Records camera frames as a Motion-JPEG file (the frames' JPEGs in turn) in the directory at
 * path. Frames are written from startEncode on, or with keepEarlyFrames from the first one.
 * finishEncode, once started, closes the file and hands it to the callback.
 */
public class VideoEncoder {

    private final boolean keepEarlyFrames;
    private final File directory;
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
        // A frame is dropped when no file is open and early frames are off, or recording has
        // started (the file was finished or failed to open), or opening fails now; with
        // keepEarlyFrames the first frame opens the file.
        if (out == null && (!keepEarlyFrames || callback != null || !open())) {
            return;
        }
        // Orientation 90 with the phone horizontal gives 180 for a back camera and 360 for a front
        // one; the sum is not reduced modulo 360.
        int rotation = orientation + (phoneHorizontal ? (mirror ? 270 : 90) : 0);
        // Counted before the write, so a frame that fails to write still adds its deltaMs.
        duration += deltaMs;
        try {
            out.write(ImageProcessor.compress(ImageProcessor.toBitmap(frame, width, height, rotation), 80));
        } catch (IOException e) {
            RegulaLog.e(e);
        }
    }

    public synchronized void startEncode(VideoSaveCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
            // Kept frames opened the file already; without any there is nothing to record.
            if (!keepEarlyFrames) {
                open();
            }
        }
    }

    /**
     * Creates the directory if needed and a file named by the current milliseconds; returns false
     * and leaves out null when the stream cannot be opened.
     */
    private boolean open() {
        directory.mkdirs();
        file = new File(directory, System.currentTimeMillis() + ".mjpeg");
        try {
            out = new FileOutputStream(file);
            return true;
        } catch (IOException e) {
            RegulaLog.e(e);
            return false;
        }
    }

    /**
     * Ends a started recording; before startEncode it does nothing.
     */
    public synchronized void finishEncode(int status) {
        if (out == null || callback == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            RegulaLog.e(e);
        }
        // Clearing out while the callback stays set makes later addFrame and finishEncode calls do
        // nothing, so the callback fires at most once per instance.
        out = null;
        RegulaLog.d("Video of " + duration + " ms written");
        callback.onVideoSaved(file, status);
    }
}
