/*
 * An exception carrying a MatchFacesErrorCode; the one-argument constructor uses the code's name
 * as the message, and the two-argument one a caller's text such as "Image 1 has no bitmap".
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.MatchFacesErrorCode;

public final class MatchFacesException extends Exception {
    private final MatchFacesErrorCode code;

    public MatchFacesException(MatchFacesErrorCode code) {
        this(code, String.valueOf(code));
    }

    public MatchFacesException(MatchFacesErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public MatchFacesErrorCode getErrorCode() {
        return code;
    }
}
