/*
 * Converts a ResponseError type to a zero-based switch index: type 7 gives 6.
 */
package apicore;

public final class ResponseErrorType {

    /**
     * The switch index of a {@link ResponseError} type: the types count from 1, so the backend
     * error (type 2) is index 1.
     */
    public static int ordinal(int type) {
        return type - 1;
    }
}
