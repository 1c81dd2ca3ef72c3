/*
 * Ties each liveness reply code to a constant through its value field; UNDEFINED holds -1, below
 * every listed code.
 */
package com.ralnevio.facesdk.enums;

/**
 * The "code" of a liveness reply. NO_LICENSE and IMAGES_COUNT_LIMIT_EXCEEDED keep the face API's
 * numbers for those errors; a code not listed is UNDEFINED.
 */
public enum LivenessBackendErrorCode {
    UNDEFINED(-1),
    NO_LICENSE(6),
    IMAGES_COUNT_LIMIT_EXCEEDED(10),
    MOUTH_OPENED(101),
    SUNGLASSES_DETECTED(102),
    FOREHEAD_GLASSES_DETECTED(103),
    FACE_OVER_EMOTIONAL(104),
    CLOSED_EYES_DETECTED(105),
    SMALL_AGE(106),
    OCCLUSION_DETECTED(107),
    MEDICINE_MASK_DETECTED(108),
    ART_MASK_DETECTED(109),
    HEADDRESS_DETECTED(110),
    LOW_QUALITY(201),
    HIGH_ASYMMETRY(202),
    TRACK_BREAK(203),
    NOT_MATCHED(301),
    WRONG_VIEW(302),
    WRONG_OF(303),
    WRONG_GEO(304),
    ELECTRONIC_DEVICE_DETECTED(305);

    /**
     * The values are all distinct, so a lookup by value finds at most one constant: 105 is
     * CLOSED_EYES_DETECTED.
     */
    public final int value;

    LivenessBackendErrorCode(int value) {
        this.value = value;
    }
}
