/*
 * Holds immutable liveness capture settings on top of CameraConfiguration, assembled through a
 * fluent Builder and passed between components as a Parcelable. The constructor copies each
 * Builder field through static accessors. writeToParcel appends the four liveness fields after the
 * base fields. CREATOR rebuilds an instance through a new Builder, reading the values back in
 * sequence.
 */
package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.fragment.FaceUiFragment;

public final class LivenessConfiguration extends CameraConfiguration {
    
    /**
     * Zero unless set to a positive number through the Builder.
     */
    public final int attemptsCount;
    public final boolean locationTrackingEnabled;
    public final Class<? extends BaseFaceLivenessProcessingFragment> processingFragmentClass;
    public final boolean recordingProcess;

    /**
     * Reads the Builder through its static accessors, so the Builder's defaults apply to anything
     * never set.
     */
    public LivenessConfiguration(final Builder builder) {
        super(Builder.getCameraId(builder),
                Builder.isCameraSwitchEnabled(builder),
                Builder.isShowHelpTextAnimation(builder),
                Builder.isForceToUseHuaweiVision(builder),
                Builder.getUiFragmentClass(builder),
                Builder.isTorchButtonEnabled(builder),
                Builder.isCloseButtonEnabled(builder));
        this.attemptsCount = Builder.getAttemptsCount(builder);
        this.locationTrackingEnabled = Builder.isLocationTrackingEnabled(builder);
        this.processingFragmentClass = Builder.getProcessingFragmentClass(builder);
        this.recordingProcess = Builder.isRecordingProcess(builder);
    }

    public int getAttemptsCount() {
        return attemptsCount;
    }

    public Class<? extends BaseFaceLivenessProcessingFragment> getProcessingFragment() {
        return processingFragmentClass;
    }

    public boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    public boolean isRecordingProcess() {
        return recordingProcess;
    }

    /**
     * Reading order must mirror writing. The first seven reads (int, int, string, string, string,
     * int, serializable) must match CameraConfiguration.writeToParcel. They are followed by
     * attemptsCount as an int, location tracking as a string, the processing fragment class as a
     * serializable, and recording as a string. Changing either side alone shifts every later
     * value.
     */
    public static final Parcelable.Creator<LivenessConfiguration> CREATOR = new Parcelable.Creator<LivenessConfiguration>() {
        @Override
        public LivenessConfiguration createFromParcel(Parcel in) {
            // Booleans stored as text are read back with Boolean.parseBoolean, so anything other
            // than "true" becomes false. An attemptsCount of 0 read back is ignored by
            // setAttemptsCount, leaving the default 0.
            return new Builder()
                    .setForceToUseHuaweiVision(in.readInt() == 1)
                    .setCameraId(in.readInt())
                    .setCameraSwitchEnabled(Boolean.parseBoolean(in.readString()))
                    .setTorchButtonEnabled(Boolean.parseBoolean(in.readString()))
                    .setCloseButtonEnabled(Boolean.parseBoolean(in.readString()))
                    .setShowHelpTextAnimation(in.readInt() == 1)
                    .registerUiFragmentClass((Class<? extends FaceUiFragment>) in.readSerializable())
                    .setAttemptsCount(in.readInt())
                    .setLocationTrackingEnabled(Boolean.parseBoolean(in.readString()))
                    .registerProcessingFragment((Class<? extends BaseFaceLivenessProcessingFragment>) in.readSerializable())
                    .setRecordingProcess(Boolean.parseBoolean(in.readString()))
                    .build();
        }

        @Override
        public LivenessConfiguration[] newArray(int size) {
            return new LivenessConfiguration[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclass values are appended after the base ones, matching the last four reads in
        // CREATOR.
        super.writeToParcel(dest, flags);
        dest.writeInt(getAttemptsCount());
        dest.writeString(String.valueOf(isLocationTrackingEnabled()));
        dest.writeSerializable(getProcessingFragment());
        dest.writeString(String.valueOf(isRecordingProcess()));
    }

    /**
     * Fields start at the values used when a setter is never called: cameraId -1, torch and close
     * buttons shown, location tracking and recording on, no fragment classes.
     */
    public static class Builder {
        /**
         * -1 makes BaseFaceCaptureActivity choose the first front-facing camera.
         */
        public int cameraId = -1;
        public boolean cameraSwitchEnabled;
        public boolean showHelpTextAnimation;
        public boolean forceToUseHuaweiVision;
        public Class<? extends FaceUiFragment> uiFragmentClass;
        public boolean torchButtonEnabled = true;
        public boolean closeButtonEnabled = true;
        public int attemptsCount;
        public boolean locationTrackingEnabled = true;
        public Class<? extends BaseFaceLivenessProcessingFragment> processingFragmentClass;
        public boolean recordingProcess = true;

        /**
         * Static accessors like this one are what the LivenessConfiguration constructor uses to
         * copy fields.
         */
        public static int getCameraId(Builder builder) {
            return builder.cameraId;
        }

        public static boolean isCameraSwitchEnabled(Builder builder) {
            return builder.cameraSwitchEnabled;
        }

        public static boolean isRecordingProcess(Builder builder) {
            return builder.recordingProcess;
        }

        public static boolean isShowHelpTextAnimation(Builder builder) {
            return builder.showHelpTextAnimation;
        }

        public static boolean isForceToUseHuaweiVision(Builder builder) {
            return builder.forceToUseHuaweiVision;
        }

        public static Class getUiFragmentClass(Builder builder) {
            return builder.uiFragmentClass;
        }

        public static boolean isTorchButtonEnabled(Builder builder) {
            return builder.torchButtonEnabled;
        }

        public static boolean isCloseButtonEnabled(Builder builder) {
            return builder.closeButtonEnabled;
        }

        public static int getAttemptsCount(Builder builder) {
            return builder.attemptsCount;
        }

        public static boolean isLocationTrackingEnabled(Builder builder) {
            return builder.locationTrackingEnabled;
        }

        public static Class getProcessingFragmentClass(Builder builder) {
            return builder.processingFragmentClass;
        }

        /**
         * Each call builds a new configuration from the Builder's current values, so one Builder
         * can produce several.
         */
        public LivenessConfiguration build() {
            return new LivenessConfiguration(this);
        }
        
        /**
         * Passing null clears a previously registered class; the value also goes through
         * writeSerializable when parceled.
         */
        public Builder registerProcessingFragment(Class<? extends BaseFaceLivenessProcessingFragment> fragmentClass) {
            this.processingFragmentClass = fragmentClass;
            return this;
        }

        public Builder registerUiFragmentClass(Class<? extends FaceUiFragment> fragmentClass) {
            this.uiFragmentClass = fragmentClass;
            return this;
        }
        
        /**
         * Non-positive values are ignored: setAttemptsCount(0) or setAttemptsCount(-2) keeps the
         * previous count, while setAttemptsCount(3) stores 3.
         */
        public Builder setAttemptsCount(int number) {
            if (number > 0) {
                attemptsCount = number;
            }
            return this;
        }
        
        public Builder setCameraId(int cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder setCameraSwitchEnabled(boolean cameraSwitchEnabled) {
            this.cameraSwitchEnabled = cameraSwitchEnabled;
            return this;
        }
        
        public Builder setCloseButtonEnabled(boolean closeButtonEnabled) {
            this.closeButtonEnabled = closeButtonEnabled;
            return this;
        }

        public Builder setForceToUseHuaweiVision(boolean forceToUseHuaweiVision) {
            this.forceToUseHuaweiVision = forceToUseHuaweiVision;
            return this;
        }

        public Builder setLocationTrackingEnabled(boolean locationTrackingEnabled) {
            this.locationTrackingEnabled = locationTrackingEnabled;
            return this;
        }

        public Builder setRecordingProcess(boolean recordingProcess) {
            this.recordingProcess = recordingProcess;
            return this;
        }

        public Builder setShowHelpTextAnimation(boolean showHelpTextAnimation) {
            this.showHelpTextAnimation = showHelpTextAnimation;
            return this;
        }

        public Builder setTorchButtonEnabled(boolean torchButtonEnabled) {
            this.torchButtonEnabled = torchButtonEnabled;
            return this;
        }
        
    }
}
