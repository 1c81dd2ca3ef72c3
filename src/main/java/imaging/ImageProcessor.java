/*
 * Converts camera frames and JPEG data. toBitmap decodes NV21 to ARGB pixels with integer
 * arithmetic and rotates in the same pass. The JPEG methods decode, scale or re-encode through
 * Bitmap, with quality 100 whenever they choose it. The NV21 array must hold width * height luma
 * bytes, followed by half as many interleaved chroma bytes.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Image conversions. Camera frames come in NV21; the byte[] methods other than those taking a
 * frame work on JPEG data.
 */
public final class ImageProcessor {

    /**
     * The NV21 frame as a bitmap turned clockwise by orientation degrees.
     */
    public static Bitmap toBitmap(byte[] nv21, int width, int height, int orientation) {
        // Any multiple of 90 maps to 0 to 359, so -90 becomes 270 and 450 becomes 90. Other angles
        // are drawn unturned.
        int rotation = (orientation % 360 + 360) % 360;
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        // The output holds the same number of pixels, so one array serves every rotation; only the
        // row width changes.
        int[] pixels = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is shifted left by 10 to work in fixed point with 10 fractional bits; clamp
                // shifts back.
                int luma = (nv21[y * width + x] & 0xff) << 10;
                // Each chroma pair serves a 2 x 2 block. For width 4 and height 2, pixel (3, 1)
                // reads V at index 10 and U at 11.
                int chroma = frameSize + (y >> 1) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1436 * v);
                int g = clamp(luma - 352 * u - 731 * v);
                int b = clamp(luma + 1815 * u);
                int tx = x;
                int ty = y;
                if (rotation == 90) {
                    // A 90-degree clockwise turn maps (x, y) to (height - 1 - y, x). For a 4 x 2
                    // frame, the top-left pixel lands at the top-right of the 2 x 4 output.
                    tx = height - 1 - y;
                    ty = x;
                } else if (rotation == 180) {
                    tx = width - 1 - x;
                    ty = height - 1 - y;
                } else if (rotation == 270) {
                    tx = y;
                    ty = width - 1 - x;
                }
                // Alpha is always fully opaque.
                pixels[ty * outWidth + tx] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // The result is limited to 0 to 255, so out-of-range sums never spill into the
        // neighbouring colour byte.
        return Math.max(0, Math.min(255, value >> 10));
    }

    /**
     * The NV21 frame turned clockwise by orientation degrees, as JPEG.
     */
    public static byte[] rotate(byte[] nv21, int width, int height, int orientation) {
        return compress(toBitmap(nv21, width, height, orientation), 100);
    }

    public static byte[] scale(byte[] jpeg, float factor) {
        // Decodes, scales and re-encodes, so the result is always a fresh JPEG at quality 100.
        return compress(scale(decode(jpeg), factor), 100);
    }

    public static byte[] compress(byte[] jpeg, int quality) {
        return compress(decode(jpeg), quality);
    }

    public static Bitmap scale(Bitmap bitmap, float factor) {
        // Rounded, then at least 1: a 4 px edge scaled by 0.1 rounds to 0 and becomes 1, since
        // createScaledBitmap rejects a zero size.
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] jpeg) {
        // BitmapFactory returns null for data it cannot decode. The calling methods pass that null
        // straight on.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
