/*
 * An exception whose int type classifies a failed call; its message is null unless one is given.
 */
package apicore;

/**
 * A failed call. Types: 1 reply is not JSON, 2 backend error (exception set), 3 no body,
 * 4 HTTP status other than 200 or 400, 5 network failure, 6 no INTERNET permission,
 * 7 reply without "code".
 */
public class ResponseError extends Exception {

    public final int type;
    /**
     * Not final and set by neither constructor; it is assigned after construction, as for the
     * backend-error type.
     */
    public Exception exception;

    public ResponseError(int type) {
        this(type, null);
    }

    public ResponseError(int type, String message) {
        super(message);
        this.type = type;
    }
}
