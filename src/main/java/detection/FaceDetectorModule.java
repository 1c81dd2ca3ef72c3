/*
 * Runs the detection engine's face counts into a list of face ids and passes frames with faces to
 * a listener. Each count trims or extends the list: ids at the end are dropped when faces
 * disappear, and new ids come from an ever-growing counter. A frame with no face, or one arriving
 * after stop or release, clears frameInProgress and goes no further. reset forgets the ids and
 * takes frames again; release also lets go of the listener.
 */
package detection;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs face detection on camera frames and tracks the faces: a face keeps its id while it stays in
 * view and gets a new one when it comes back. A frame in which a face is found is handed to the
 * listener and holds the module (frameInProgress) until it is released or reset.
 */
public class FaceDetectorModule {

    public interface DetectorListener {
        /** A frame with a face in it, on the detection thread. */
        default void onFaceDetected(byte[] frame) {
            // By default, a found frame goes to processFrame. A listener overriding only
            // processFrame still receives frames.
            processFrame(frame);
        }

        /** What a screen does with a frame with a face, unless it takes onFaceDetected itself. */
        default void processFrame(byte[] frame) {
            RegulaLog.d("Frame with a face not processed");
        }
    }

    public final DetectorEngine engine;
    public volatile boolean frameInProgress;
    /**
     * Guarded by its own monitor, since the detection thread writes it and other threads may read
     * it.
     */
    public final List<Integer> faceIds = new ArrayList<>();
    private DetectorListener listener;
    private volatile boolean stopped;
    /**
     * Never reset, so an id is not reused even after reset. For example, ids [0, 1] and a count of
     * 1 give [0]; a later count of 2 gives [0, 2].
     */
    private int nextFaceId;

    public FaceDetectorModule(Context context, boolean forceToUseHuaweiVision, DetectorListener listener) {
        if (forceToUseHuaweiVision) {
            RegulaLog.d("Huawei Vision is not available, using Android's face detector");
        }
        this.engine = new DefaultDetectorEngine();
        this.listener = listener;
    }

    void onFacesFound(int count, byte[] frame) {
        synchronized (faceIds) {
            // Only the count is known, not which face left, so the newest ids are dropped first.
            while (faceIds.size() > count) {
                faceIds.remove(faceIds.size() - 1);
            }
            while (faceIds.size() < count) {
                faceIds.add(nextFaceId++);
            }
        }
        // The listener is copied once, so a release on another thread cannot null it between the
        // check and the call.
        DetectorListener current = listener;
        // Releasing frameInProgress here lets the next frame be taken at once. A frame with a face
        // leaves the flag untouched for the listener's side.
        if (count == 0 || stopped || current == null) {
            frameInProgress = false;
            return;
        }
        current.onFaceDetected(frame);
    }

    /** Frames found after this are dropped. */
    public void stop() {
        stopped = true;
    }

    /** Stops for good and lets go of the listener. */
    public void release() {
        stop();
        // After release, listener stays null, and reset does not restore it, so frames are dropped
        // from then on.
        listener = null;
    }

    /** Forgets the faces and takes frames again. */
    public void reset() {
        synchronized (faceIds) {
            faceIds.clear();
        }
        stopped = false;
        // stopped is cleared before frameInProgress, so the first frame taken again is not
        // dropped.
        frameInProgress = false;
    }
}
