// Stand-in for the native engine of android.media.FaceDetector, which Robolectric does not have:
// a Robolectric shadow of its native calls. It finds one face where an image has a bright region
// (pixels well above the mean brightness), at that region's centre and of its size; a plain image
// has none.
package shadows;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    private float midX;
    private float midY;
    private float eyesDistance;

    /**
     * Reports at most one face whatever maximum the FaceDetector was built with, unlike Android's
     * native detector, which can find up to that many.
     */
    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] >> 16 & 0xff) + (pixels[i] >> 8 & 0xff) + (pixels[i] & 0xff);
            sum += pixels[i];
        }
        long threshold = sum / pixels.length + 150;
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] > threshold) {
                count++;
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
                top = Math.min(top, i / width);
                bottom = Math.max(bottom, i / width);
            }
        }
        if (count < pixels.length / 200) {
            return 0;
        }
        midX = (left + right) / 2f;
        midY = (top + bottom) / 2f;
        eyesDistance = (right - left) / 2.5f;
        return 1;
    }

    /**
     * The index is ignored and confidence is fixed at 0.9, unlike Android, which fills each found
     * face with its own values.
     */
    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int index) {
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
    }
}
