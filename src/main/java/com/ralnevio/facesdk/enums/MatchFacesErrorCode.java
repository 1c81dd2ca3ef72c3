/*
 * Reasons a face match can fail, held by MatchFacesException; RequestSerializer raises IMAGE_EMPTY
 * and PROCESSING_FAILED.
 */
package com.ralnevio.facesdk.enums;

public enum MatchFacesErrorCode {
    PROCESSING_FAILED,
    API_CALL_FAILED,
    IMAGE_EMPTY,
    FACE_NOT_DETECTED,
    LANDMARKS_NOT_DETECTED,
    FACE_ALIGNER_FAILED,
    NO_LICENSE,
    IMAGES_COUNT_LIMIT_EXCEEDED
}
