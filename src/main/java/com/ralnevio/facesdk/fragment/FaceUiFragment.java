/*
 * Wires the status text and three buttons of a subclass's layout to the hosting activity, which
 * must implement FaceUiListener. onViewCreated must run before any other method, because every
 * setter works on the views it finds. Clicks go straight to the activity. The light button asks
 * the activity for its current light state and sends the opposite. The brightness and status
 * methods take their state from the activity and the fragment arguments, so the fragment keeps
 * only view references.
 */
package com.ralnevio.facesdk.fragment;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevio.facesdk.R;

/**
 * The controls over the camera preview: the status text and the close, light and camera switch
 * buttons. A subclass gives the layout, which holds the views statusTextView, closeButton,
 * lightButton and cameraSwapButton. Argument "showHelpTextAnimation" fades each new status in.
 */
public abstract class FaceUiFragment extends Fragment {

    /**
     * Implemented by the host activity, not registered. The light state is read from it on each
     * click and brightness change rather than cached here.
     */
    public interface FaceUiListener {
        boolean isFlashLightOn();

        void onCameraSwapClicked();

        void onCloseClicked();

        void onLightClicked(boolean on);
    }

    private TextView statusText;
    private View closeButton;
    private View lightButton;
    private View cameraSwapButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null for an id missing from the layout, and the setOnClickListener
        // calls below would then throw.
        statusText = view.findViewById(R.id.statusTextView);
        closeButton = view.findViewById(R.id.closeButton);
        lightButton = view.findViewById(R.id.lightButton);
        cameraSwapButton = view.findViewById(R.id.cameraSwapButton);
        closeButton.setOnClickListener(v -> listener().onCloseClicked());
        // The new state is the opposite of what the activity reports. It goes through
        // onLightButtonClicked so the button's selected state follows it.
        lightButton.setOnClickListener(v -> onLightButtonClicked(!listener().isFlashLightOn()));
        cameraSwapButton.setOnClickListener(v -> listener().onCameraSwapClicked());
    }

    private FaceUiListener listener() {
        // Throws ClassCastException if the host activity does not implement FaceUiListener, and
        // IllegalStateException once the fragment is detached.
        return (FaceUiListener) requireActivity();
    }

    /** The status text goes below the oval. */
    public void onFaceAreaViewPositionUpdated(RectF oval) {
        // Only the vertical position follows the oval. With an oval whose bottom is 1200 px, the
        // text's top edge sits at y = 1200.
        statusText.setY(oval.bottom);
    }

    /** Full brightness while the light is on, the given brightness otherwise. */
    public void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams params = requireActivity().getWindow().getAttributes();
        // While the light is on, the requested value is ignored and the window is forced to full
        // brightness.
        params.screenBrightness = listener().isFlashLightOn() ? 1f : brightness;
        requireActivity().getWindow().setAttributes(params);
    }

    public void setNotificationStatusText(String text) {
        // The change is checked before setText, because afterwards the old text is gone. A null
        // text throws here.
        boolean changed = !text.contentEquals(statusText.getText());
        statusText.setText(text);
        // The argument bundle must be set, or requireArguments throws. Repeating the same text
        // never restarts the fade.
        if (changed && requireArguments().getBoolean("showHelpTextAnimation")) {
            statusText.setAlpha(0f);
            statusText.animate().alpha(1f).setDuration(300);
        }
    }

    public void clearNotificationStatus() {
        // Clearing never fades. A following setNotificationStatusText with any non-empty text
        // counts as a change and fades in.
        statusText.setText("");
    }

    public void setLightVisibility(int visibility) {
        lightButton.setVisibility(visibility);
    }

    /** Turns the light on or off, and shows it on the button. */
    public void onLightButtonClicked(boolean on) {
        lightButton.setSelected(on);
        listener().onLightClicked(on);
    }

    public void setCameraSwapButtonVisibility(int visibility) {
        cameraSwapButton.setVisibility(visibility);
    }

    public void setCameraSwapButtonEnable(boolean enabled) {
        cameraSwapButton.setEnabled(enabled);
    }

    public void setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
    }
}
