package detection;

/**
 * Finds faces in camera frames.
 */
public interface DetectorEngine {

    /** True while a frame is being searched. */
    boolean isBusy();

    /** The number of faces in the NV21 frame, turned by rotation quarter turns. */
    int detect(byte[] nv21, int width, int height, int rotation);
}
