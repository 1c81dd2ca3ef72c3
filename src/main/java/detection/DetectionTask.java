/*
 * Carries one frame and its geometry to a worker, runs the module's engine on it, and reports the
 * face count with the same bytes back to the module.
 */
package detection;

import java.nio.ByteBuffer;

/**
 * Searches one frame for faces, off the main thread, and gives the result to the module.
 */
public class DetectionTask implements Runnable {

    private final FaceDetectorModule module;
    private final ByteBuffer frame;
    private final int rotation;
    private final int width;
    private final int height;

    public DetectionTask(FaceDetectorModule module, ByteBuffer frame, int rotation, int width, int height) {
        this.module = module;
        this.frame = frame;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // array() works only for a heap buffer with an accessible backing array; other buffers
        // throw. The whole array is used, whatever the buffer's position or limit.
        byte[] data = frame.array();
        module.onFacesFound(module.engine.detect(data, width, height, rotation), data);
    }
}
