/*
 * Reasons a liveness session can fail or be cancelled, on the device or at the API call.
 */
package com.ralnevio.facesdk.enums;

public enum LivenessErrorCode {
    CONTEXT_IS_NULL,
    IN_PROGRESS_ALREADY,
    ZOOM_NOT_SUPPORTED,
    PROCESSING_TIMEOUT,
    PROCESSING_FAILED,
    API_CALL_FAILED,
    NO_LICENSE,
    CANCELLED
}
