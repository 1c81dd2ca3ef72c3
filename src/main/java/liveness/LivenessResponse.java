/*
 * Holds the outcome of one liveness request: an error when the request failed, and a status that
 * stays UNKNOWN unless something sets it.
 */
package liveness;

import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.LivenessErrorException;

/**
 * The face API's answer to one liveness request.
 */
public class LivenessResponse {

    public LivenessErrorException exception;
    public LivenessStatus status = LivenessStatus.UNKNOWN;

    public LivenessResponse() {
    }

    public LivenessResponse(LivenessErrorException exception) {
        this.exception = exception;
    }
}
