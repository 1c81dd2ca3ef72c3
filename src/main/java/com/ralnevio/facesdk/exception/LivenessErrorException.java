/*
 * Exception for a failed liveness run, carrying a liveness error code and optionally the backend
 * exception behind it. The message is a fixed sentence for each listed code, and any other code
 * returns the constructor message. The backend exception is kept in its own field and is not
 * passed to the superclass as a cause, so it is reachable only through getUnderlyingException.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.LivenessErrorCode;

public final class LivenessErrorException
        extends Exception {
    private final LivenessErrorCode code;
    /**
     * The only non-final field; it stays null unless one of the two constructors taking a backend
     * exception sets it.
     */
    private LivenessBackendException underlyingException;

    public LivenessErrorException(LivenessErrorCode code) {
        this.code = code;
    }

    public LivenessErrorException(LivenessErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public LivenessErrorException(LivenessErrorCode code, LivenessBackendException underlyingException) {
        this(code);
        this.underlyingException = underlyingException;
    }

    public LivenessErrorException(LivenessErrorCode code, String message, LivenessBackendException underlyingException) {
        this(code, message);
        this.underlyingException = underlyingException;
    }

    public LivenessErrorCode getErrorCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        switch (getErrorCode()) {
            case ZOOM_NOT_SUPPORTED:
                return "Zoom is not supported by camera.";
            case PROCESSING_TIMEOUT:
                return "Face capture processing timeout.";
            case PROCESSING_FAILED:
                return "Liveness check failed.";
            case CONTEXT_IS_NULL:
                return "Context is null.";
            case IN_PROGRESS_ALREADY:
                return "In process already.";
            case API_CALL_FAILED:
                return "Face API Service call failed.";
            case NO_LICENSE:
                return "Service is missing a valid licence.";
            case CANCELLED:
                return "Cancelled by user.";
        }
        // Reached for codes without a case above, and null when the exception was built without a
        // message; a null code throws NullPointerException at the switch instead.
        return super.getMessage();
    }

    public LivenessBackendException getUnderlyingException() {
        return this.underlyingException;
    }
}
