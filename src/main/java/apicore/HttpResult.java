/*
 * Holds a call's reply body together with its ResponseError; the constructor accepts null for
 * either.
 */
package apicore;

public class HttpResult {

    public final String body;
    public final ResponseError error;

    public HttpResult(String body, ResponseError error) {
        this.body = body;
        this.error = error;
    }
}
