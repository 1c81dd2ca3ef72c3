/*
 * The hosting activity of a CameraFragment must implement this, because the fragment casts its
 * activity to it.
 */
package com.ralnevio.common;

/**
 * What {@link CameraFragment} reports to its activity.
 */
public interface CameraCallbacks {

    /** Each preview frame, in NV21. */
    void onFrame(byte[] data);

    void onCameraOpened(boolean success);
}
