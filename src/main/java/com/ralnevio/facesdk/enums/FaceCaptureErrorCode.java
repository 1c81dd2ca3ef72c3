/*
 * Reasons a face capture can fail or end without a result, held by FaceCaptureException.
 */
package com.ralnevio.facesdk.enums;

public enum FaceCaptureErrorCode {
    CONTEXT_IS_NULL,
    IN_PROGRESS_ALREADY,
    CAMERA_NO_PERMISSION,
    CAMERA_NOT_AVAILABLE,
    CANCEL
}
