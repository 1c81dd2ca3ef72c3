/*
 * Builds capture settings from a builder that exposes only the camera id and the help text
 * animation; every other camera setting is fixed in the constructor. CREATOR rebuilds an instance
 * from a Parcel.
 */
package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Face capture settings. Defaults: cameraId -1 (the first front camera), torch and close buttons
 * shown, camera switching and the help text animation off.
 */
public final class FaceCaptureConfiguration extends CameraConfiguration {

    public FaceCaptureConfiguration(Builder builder) {
        // Camera switching and the force flag are always false, the fragment class always null,
        // and the torch and close buttons always on; only the builder's two values vary.
        super(builder.cameraId, false, builder.showHelpTextAnimation, false, null, true, true);
    }

    private FaceCaptureConfiguration(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FaceCaptureConfiguration> CREATOR = new Parcelable.Creator<FaceCaptureConfiguration>() {
        @Override
        public FaceCaptureConfiguration createFromParcel(Parcel in) {
            // Reads the superclass layout, since this class writes nothing of its own.
            return new FaceCaptureConfiguration(in);
        }

        @Override
        public FaceCaptureConfiguration[] newArray(int size) {
            return new FaceCaptureConfiguration[size];
        }
    };

    public static class Builder {
        private int cameraId = -1;
        private boolean showHelpTextAnimation;

        public Builder setCameraId(int cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder setShowHelpTextAnimation(boolean showHelpTextAnimation) {
            this.showHelpTextAnimation = showHelpTextAnimation;
            return this;
        }

        public FaceCaptureConfiguration build() {
            return new FaceCaptureConfiguration(this);
        }
    }
}
