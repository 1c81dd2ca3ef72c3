/*
 * Holds one NV21 camera frame with its size and orientation, all fixed at construction.
 */
package e;

/**
 * One NV21 camera frame with its size and the camera's orientation.
 */
public class FrameData {

    public final int width;
    public final int height;
    public final int orientation;
    /**
     * Kept by reference. Changes to the array by the camera or caller show through.
     */
    public final byte[] frame;

    public FrameData(int width, int height, int orientation, byte[] frame) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.frame = frame;
    }
}
