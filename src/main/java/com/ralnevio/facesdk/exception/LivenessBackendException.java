/*
 * Exception carrying a backend liveness error code, whose message is a coarse category chosen from
 * that code rather than the text passed in. Codes in the switch map to one of five fixed strings.
 * Codes not listed fall through to the constructor message, which is null when the one-argument
 * constructor was used.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.LivenessBackendErrorCode;

public final class LivenessBackendException extends Exception {
    private final LivenessBackendErrorCode code;

    public LivenessBackendException(LivenessBackendErrorCode code) {
        this.code = code;
    }

    public LivenessBackendException(LivenessBackendErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public LivenessBackendErrorCode getErrorCode() {
        return code;
    }

    /**
     * For every listed code, the string given to the two-argument constructor is ignored; for
     * example, LOW_QUALITY with message "x" returns "Environment error". A null code throws
     * NullPointerException at the switch.
     */
    @Override
    public String getMessage() {
        switch (getErrorCode()) {
            case MOUTH_OPENED:
            case SUNGLASSES_DETECTED:
            case FOREHEAD_GLASSES_DETECTED:
            case FACE_OVER_EMOTIONAL:
            case CLOSED_EYES_DETECTED:
            case SMALL_AGE:
            case OCCLUSION_DETECTED:
            case MEDICINE_MASK_DETECTED:
            case ART_MASK_DETECTED:
            case HEADDRESS_DETECTED:
                return "Subject error";
            case LOW_QUALITY:
            case HIGH_ASYMMETRY:
            case TRACK_BREAK:
                return "Environment error";
            case NOT_MATCHED:
            case WRONG_VIEW:
            case WRONG_OF:
            case WRONG_GEO:
            case ELECTRONIC_DEVICE_DETECTED:
            case IMAGES_COUNT_LIMIT_EXCEEDED:
                return "Unknown error";
            case NO_LICENSE:
                return "No license";
            case UNDEFINED:
                return "Undefined";
            default:
                return super.getMessage();
        }
    }
}
