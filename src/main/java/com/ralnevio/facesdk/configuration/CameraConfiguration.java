/*
 * Holds seven immutable camera and screen settings and carries them through a Parcel, so a
 * launched screen gets the same values. writeToParcel and the Parcel constructor together define
 * one layout. Subclasses supply CREATOR and call the Parcel constructor.
 */
package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.fragment.FaceUiFragment;

/**
 * Camera and UI settings shared by the capture screens, passed to them in the launching intent.
 */
public abstract class CameraConfiguration implements Parcelable {

    private final int cameraId;
    private final boolean cameraSwitchEnabled;
    private final boolean showHelpTextAnimation;
    private final boolean forceToUseHuaweiVision;
    private final Class<? extends FaceUiFragment> uiFragmentClass;
    private final boolean torchButtonEnabled;
    private final boolean closeButtonEnabled;

    public CameraConfiguration(int cameraId, boolean cameraSwitchEnabled, boolean showHelpTextAnimation,
                               boolean forceToUseHuaweiVision, Class<? extends FaceUiFragment> uiFragmentClass,
                               boolean torchButtonEnabled, boolean closeButtonEnabled) {
        this.cameraId = cameraId;
        this.cameraSwitchEnabled = cameraSwitchEnabled;
        this.showHelpTextAnimation = showHelpTextAnimation;
        this.forceToUseHuaweiVision = forceToUseHuaweiVision;
        this.uiFragmentClass = uiFragmentClass;
        this.torchButtonEnabled = torchButtonEnabled;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    /**
     * Reads the values in the order writeToParcel writes them.
     */
    @SuppressWarnings("unchecked")
    protected CameraConfiguration(Parcel in) {
        // The reading order (force flag, camera id, switch, torch, close, help animation, fragment
        // class) differs from the field order and must match writeToParcel exactly; moving one
        // read shifts every later value.
        this.forceToUseHuaweiVision = in.readInt() == 1;
        this.cameraId = in.readInt();
        // These three travel as "true"/"false" strings; parseBoolean gives false for any other
        // text, null included.
        this.cameraSwitchEnabled = Boolean.parseBoolean(in.readString());
        this.torchButtonEnabled = Boolean.parseBoolean(in.readString());
        this.closeButtonEnabled = Boolean.parseBoolean(in.readString());
        this.showHelpTextAnimation = in.readInt() == 1;
        // The cast is unchecked, and the value may be null, since FaceCaptureConfiguration passes
        // no fragment class.
        this.uiFragmentClass = (Class<? extends FaceUiFragment>) in.readSerializable();
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isCameraSwitchEnabled() {
        return cameraSwitchEnabled;
    }

    public boolean isShowHelpTextAnimation() {
        return showHelpTextAnimation;
    }

    public boolean isForceToUseHuaweiVision() {
        return forceToUseHuaweiVision;
    }

    public Class<? extends FaceUiFragment> getRegisteredUiFragmentClass() {
        return uiFragmentClass;
    }

    public boolean isTorchButtonEnabled() {
        return torchButtonEnabled;
    }

    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as ints or as strings exactly as the constructor reads them back; a
        // new field has to take the same position in both.
        dest.writeInt(forceToUseHuaweiVision ? 1 : 0);
        dest.writeInt(cameraId);
        dest.writeString(String.valueOf(cameraSwitchEnabled));
        dest.writeString(String.valueOf(torchButtonEnabled));
        dest.writeString(String.valueOf(closeButtonEnabled));
        dest.writeInt(showHelpTextAnimation ? 1 : 0);
        dest.writeSerializable(uiFragmentClass);
    }
}
