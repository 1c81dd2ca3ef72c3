/*
 * Result of a liveness run: a status, an error, a guid and the captured bitmaps, set through
 * static setters that a nested builder drives. Each builder method creates a fresh response,
 * directly or through withException, so it discards whatever an earlier call set and only the last
 * call in a chain counts. The status starts as UNKNOWN, and only withResult changes it.
 */
package com.ralnevio.facesdk.model.results;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.LivenessErrorException;

public final class LivenessResponse {
    private LivenessErrorException exception;
    private String guid;
    private LivenessStatus liveness;
    private Bitmap[] bitmaps;

    /**
     * Because of this default, responses built by withException, withGuidAndException or
     * withGuidErrorBitmaps report UNKNOWN rather than a null status.
     */
    public LivenessResponse() {
        this.liveness = LivenessStatus.UNKNOWN;
    }

    public static LivenessStatus setLiveness(LivenessResponse response, LivenessStatus liveness) {
        response.liveness = liveness;
        return response.liveness;
    }

    public static LivenessErrorException setException(LivenessResponse response, LivenessErrorException exception) {
        response.exception = exception;
        return response.exception;
    }

    public static String setGuid(LivenessResponse response, String guid) {
        response.guid = guid;
        return response.guid;
    }

    public static Bitmap[] setBitmaps(LivenessResponse response, Bitmap[] bitmaps) {
        response.bitmaps = bitmaps;
        return response.bitmaps;
    }

    /**
     * Returns only the first bitmap, and null when the array is null or empty; for example, an
     * empty array gives null rather than an index error.
     */
    public Bitmap getBitmap() {
        return this.bitmaps == null || this.bitmaps.length < 1 ? null : this.bitmaps[0];
    }

    public LivenessErrorException getException() {
        return this.exception;
    }

    public String getGuid() {
        return this.guid;
    }

    public LivenessStatus getLiveness() {
        return this.liveness;
    }

    public static class LivenessResponseBuilder {
        private LivenessResponse response;

        /**
         * Calls withException first because that creates the response; setting the guid before it
         * would hit a null response or write to one that is then replaced.
         */
        public LivenessResponseBuilder withGuidErrorBitmaps(String guid, LivenessErrorException exception, Bitmap[] bitmaps) {
            withException(exception);
            LivenessResponse.setGuid(this.response, guid);
            LivenessResponse.setBitmaps(this.response, bitmaps);
            return this;
        }

        public LivenessResponseBuilder withException(LivenessErrorException exception) {
            this.response = new LivenessResponse();
            LivenessResponse.setException(this.response, exception);
            return this;
        }

        /**
         * The only builder method that sets the status; the exception argument is stored alongside
         * it, so a response can carry both a status and an error.
         */
        public LivenessResponseBuilder withResult(String guid, LivenessStatus status, LivenessErrorException exception, Bitmap[] bitmaps) {
            this.response = new LivenessResponse();
            LivenessResponse.setGuid(this.response, guid);
            LivenessResponse.setBitmaps(this.response, bitmaps);
            LivenessResponse.setLiveness(this.response, status);
            LivenessResponse.setException(this.response, exception);
            return this;
        }

        /**
         * Follows the same order as withGuidErrorBitmaps but leaves the bitmaps null, so getBitmap
         * returns null.
         */
        public LivenessResponseBuilder withGuidAndException(String guid, LivenessErrorException exception) {
            withException(exception);
            LivenessResponse.setGuid(this.response, guid);
            return this;
        }

        public LivenessResponse build() {
            return this.response;
        }
    }
}
