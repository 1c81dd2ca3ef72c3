/*
 * Clamps a face API status to an error category.
 */
package apicore;

public final class ErrorCategory {

    /**
     * Category of a face API status: 0 none, 1 image empty, 2 face not detected, 3 landmarks not
     * detected, 4 face aligner failed, 6 no license, 10 images count limit exceeded; any other
     * status is category 11, a processing failure.
     */
    public static int of(int status) {
        // Statuses 0 through 11 pass unchanged, so 7 stays 7; -1 or 12 both become 11.
        return status >= 0 && status <= 11 ? status : 11;
    }
}
