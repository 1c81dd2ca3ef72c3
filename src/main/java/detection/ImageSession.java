/*
 * Wraps android.media.FaceDetector for bitmaps of any size. Each image is cut to an even width and
 * copied to RGB_565. The detector is rebuilt only when that size differs from the last. findFaces
 * and close share the object's lock, so one session can serve several threads.
 */
package detection;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Face detection on bitmaps with android.media.FaceDetector, which is kept while the images keep
 * their size.
 */
public class ImageSession {

    /**
     * The most faces one search can report; extra faces are not returned.
     */
    private static final int MAX_FACES = 4;
    private FaceDetector detector;
    private int width;
    private int height;

    /**
     * The faces found, most confident first.
     */
    public synchronized FaceDetector.Face[] findFaces(Bitmap image) {
        // The detector takes RGB_565 images of even width.
        Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth() & ~1, image.getHeight())
                .copy(Bitmap.Config.RGB_565, false);
        // A FaceDetector is bound to one image size, so a new size builds a new one; the same size
        // reuses it.
        if (detector == null || width != bitmap.getWidth() || height != bitmap.getHeight()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            detector = new FaceDetector(width, height, MAX_FACES);
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        // findFaces fills the array from the front and returns how many it found; the copy drops
        // the unused null slots.
        faces = Arrays.copyOf(faces, detector.findFaces(bitmap, faces));
        // Highest confidence first, so index 0 is the face the landmark code uses.
        Arrays.sort(faces, (a, b) -> Float.compare(b.confidence(), a.confidence()));
        return faces;
    }

    /**
     * The eyes of the most confident face: left, then right; none when no face is found.
     */
    public List<PointF> detectLandmarks(Bitmap image) {
        List<PointF> landmarks = new ArrayList<>();
        FaceDetector.Face[] faces = findFaces(image);
        if (faces.length > 0) {
            PointF mid = new PointF();
            faces[0].getMidPoint(mid);
            // Both points lie on the midpoint's horizontal line, half the eye distance to each
            // side. A midpoint of (100, 120) with eye distance 40 gives (80, 120) and (120, 120).
            float half = faces[0].eyesDistance() / 2;
            landmarks.add(new PointF(mid.x - half, mid.y));
            landmarks.add(new PointF(mid.x + half, mid.y));
        }
        return landmarks;
    }

    public synchronized void close() {
        // A later findFaces builds a new detector, so a closed session still works.
        detector = null;
    }
}
