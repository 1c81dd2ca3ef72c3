/*
 * Counts faces in an NV21 frame by converting it to a bitmap and passing it to an ImageSession. A
 * busy flag is readable from other threads during the search.
 */
package detection;

import imaging.ImageProcessor;

/**
 * Android's own face detector, through an {@link ImageSession}.
 */
public class DefaultDetectorEngine implements DetectorEngine {

    private final ImageSession session = new ImageSession();
    /**
     * Volatile so other threads read the current value without taking the lock that detect holds.
     */
    private volatile boolean busy;

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public synchronized int detect(byte[] nv21, int width, int height, int rotation) {
        busy = true;
        try {
            // rotation is in quarter turns: 1 becomes 90 degrees. The finally block clears busy
            // even when conversion or detection throws.
            return session.findFaces(ImageProcessor.toBitmap(nv21, width, height, rotation * 90)).length;
        } finally {
            busy = false;
        }
    }
}
