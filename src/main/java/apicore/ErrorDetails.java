/*
 * An exception that carries a category code and embeds it in its message: code 2 gives "Face API
 * error, category 2".
 */
package apicore;

/**
 * A face API error, by its category (see {@link ErrorCategory}).
 */
public class ErrorDetails extends Exception {

    public final int code;

    public ErrorDetails(int code) {
        super("Face API error, category " + code);
        this.code = code;
    }
}
