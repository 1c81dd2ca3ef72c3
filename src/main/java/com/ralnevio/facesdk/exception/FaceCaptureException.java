/*
 * An exception carrying a FaceCaptureErrorCode; its message is the code's name, such as "CANCEL",
 * or "null" for a null code.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;

public final class FaceCaptureException extends Exception {
    private final FaceCaptureErrorCode code;

    public FaceCaptureException(FaceCaptureErrorCode code) {
        super(String.valueOf(code));
        this.code = code;
    }

    public FaceCaptureErrorCode getErrorCode() {
        return code;
    }
}
