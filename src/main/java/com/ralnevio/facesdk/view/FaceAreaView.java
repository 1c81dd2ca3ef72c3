/*
 * Draws an oval guide over the camera preview with two stacked child views sharing one geometry.
 * The first added, the overlay, fills everything outside the oval. The second, the face view,
 * strokes the oval's outline. Each child draws nothing until its own setCameraParameters has
 * supplied a preview width. The oval's size comes from the hosting BaseFaceCaptureActivity's
 * ratios and the preview size held by faceView. The setters store state in the outer view and
 * invalidate only the child whose drawing depends on it.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevio.facesdk.BaseFaceCaptureActivity;

/**
 * The oval the face is to fit in, over the camera preview: overlayView shades the preview around
 * it (white while the screen serves as the light) and faceView draws its outline, green while a
 * face is in the frame. Both draw once the camera parameters are known.
 */
public class FaceAreaView extends FrameLayout {

    public final OvalView faceView;
    public final OvalView overlayView;
    /**
     * Read in the face view's onDraw with no invalidate on change, so a new value shows only at
     * the next redraw.
     */
    public boolean livenessMode;
    /**
     * Zero means no cap. A positive value caps the oval's width in pixels.
     */
    private float faceAreaSize;
    private boolean lightOn;
    private boolean overlayTransparent;
    private boolean faceIntoFrame;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayView = new OvalView(context, true);
        faceView = new OvalView(context, false);
        addView(overlayView);
        addView(faceView);
    }

    /**
     * The oval, centred on the preview: as wide as the screen's width ratio of the preview allows
     * (and no wider than the face area size, once set), and as tall as its height ratio makes it.
     */
    public RectF getOvalRectF() {
        // The context must be a BaseFaceCaptureActivity, or this cast throws ClassCastException.
        BaseFaceCaptureActivity<?> activity = (BaseFaceCaptureActivity<?>) getContext();
        // Only faceView's preview size is used, so both children share one oval. Before the camera
        // parameters arrive, the view's own size is the fallback.
        int previewWidth = faceView.previewWidth > 0 ? faceView.previewWidth : getWidth();
        int previewHeight = faceView.previewHeight > 0 ? faceView.previewHeight : getHeight();
        float width = previewWidth * activity.getOvalWidthRatio();
        if (faceAreaSize > 0) {
            width = Math.min(width, faceAreaSize);
        }
        // The height ratio divides the width. A 1080 x 1920 preview with width ratio 0.8 gives
        // 864. A face area size of 700 caps it at 700, and height ratio 0.75 gives a height of
        // about 933.3. Centring puts left at 190 and top at about 493.3.
        float height = width / activity.getOvalHeightRatio();
        float left = (previewWidth - width) / 2;
        float top = (previewHeight - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    public void setActive(boolean active) {
        // INVISIBLE rather than GONE, so the view keeps its size and getOvalRectF's fallback to
        // getWidth and getHeight still works.
        setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLightState(boolean on) {
        lightOn = on;
        // The light state also changes the outline view? No: only the overlay reads lightOn, so
        // only it is redrawn.
        overlayView.invalidate();
    }

    public void setFaceViewVisibility(int visibility) {
        faceView.setVisibility(visibility);
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
        overlayTransparent = transparent;
        overlayView.invalidate();
    }

    public void setFaceAreaSize(float size) {
        faceAreaSize = size;
        // Both children are redrawn because the cap changes the shared oval geometry.
        overlayView.invalidate();
        faceView.invalidate();
    }

    public void setFaceIntoFrame(boolean intoFrame) {
        faceIntoFrame = intoFrame;
        // Only the outline's colour depends on this flag.
        faceView.invalidate();
    }

    public class OvalView extends View {

        /**
         * True for the shading child, false for the outline child. It picks the branch in onDraw.
         */
        private final boolean overlay;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int previewWidth;
        private int previewHeight;

        OvalView(Context context, boolean overlay) {
            super(context);
            this.overlay = overlay;
        }

        public void setCameraParameters(int sensorWidth, int sensorHeight, int previewWidth, int previewHeight,
                                        int cameraId, float horizontalViewAngle, float focalLength) {
            // Only the preview size is kept. The sensor size, camera id, view angle and focal
            // length do not affect drawing.
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each child checks its own preview width, so a child whose parameters were never set
            // stays blank even if the other draws.
            if (previewWidth == 0) {
                return;
            }
            RectF oval = getOvalRectF();
            if (overlay) {
                // The shade is skipped only when it is transparent and the light is off. With the
                // light on, the white fill is drawn regardless of transparency.
                if (overlayTransparent && !lightOn) {
                    return;
                }
                Path shade = new Path();
                // With the even-odd rule, the oval inside the full-view rectangle is covered twice
                // and left unfilled, which cuts the hole for the face.
                shade.setFillType(Path.FillType.EVEN_ODD);
                shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                shade.addOval(oval, Path.Direction.CW);
                paint.setStyle(Paint.Style.FILL);
                // White turns the screen into a light source around the face. Otherwise a black
                // shade with alpha 160 of 255 dims the preview.
                paint.setColor(lightOn ? Color.WHITE : Color.argb(160, 0, 0, 0));
                canvas.drawPath(shade, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is centred on the oval's edge, so half the width falls inside the
                // oval.
                paint.setStrokeWidth(livenessMode ? 12 : 6);
                paint.setColor(faceIntoFrame ? Color.GREEN : Color.LTGRAY);
                canvas.drawOval(oval, paint);
            }
        }
    }
}
