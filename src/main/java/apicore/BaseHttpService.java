/*
 * Runs a POST request and turns its status code and body into a ResponseError, or null when the
 * call succeeded. post checks the INTERNET permission, lets the interceptor adjust the raw
 * connection, sends the body and hands the code and text to parseResponse. parseResponse runs
 * fixed checks first, then the subclass hook checkResponse, then parseError from BaseService.
 * Subclasses therefore only supply a format check and a backend error decoder. The base URL, test
 * flag and interceptor are set per instance and shared by every call.
 */
package apicore;

import android.Manifest;

import com.ralnevio.common.http.HttpRequestBuilder;
import com.ralnevio.common.utils.ApplicationUtil;
import com.ralnevio.common.utils.PermissionUtil;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseHttpService<E extends Exception> extends BaseService<E> {

    public final String baseUrl;
    public final boolean testMode;
    /**
     * Not final, so it can be replaced after construction; post reads it on every call and skips
     * it when null.
     */
    public NetworkInterceptorListener interceptor;

    public BaseHttpService(String baseUrl, boolean testMode, NetworkInterceptorListener interceptor) {
        this.baseUrl = baseUrl;
        this.testMode = testMode;
        this.interceptor = interceptor;
    }

    public abstract ResponseError checkResponse(JSONObject response);

    /**
     * Returns the first failure found, in this order: null body (type 3), status other than 200 or
     * 400 (type 4 with the raw body), text that is not JSON (type 1), checkResponse's result, then
     * a parseError exception (type 2, kept on the error). A 400 still goes on to JSON parsing so
     * the error in its body can be decoded. Null means success.
     */
    public ResponseError parseResponse(int responseCode, String response) {
        if (response == null){
            return new ResponseError(3);
        }
        if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
            return new ResponseError(4, response);
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (Exception e) {
            RegulaLog.d(e);
            return new ResponseError(1, e.getMessage());
        }
        ResponseError error = this.checkResponse(json);
        if (error != null) {
            return error;
        }
        E parsedError = parseError(json);
        if (parsedError != null) {
            ResponseError err = new ResponseError(2, parsedError.getMessage());
            err.exception = parsedError;
            return err;
        }
        return null;
    }

    public HttpResult post(String url, Map<String, String> headers, byte[] body) {
        // Without the permission no connection is attempted, and the result has a null body.
        if (!PermissionUtil.isPermissionGranted(ApplicationUtil.getApplicationContext(), Manifest.permission.INTERNET)) {
            return new HttpResult(null, new ResponseError(6, "Permission denied (missing INTERNET permission?)"));
        }
        String response = null;
        ResponseError parsedError;
        HttpRequestBuilder connection = null;
        try {
            connection = HttpRequestBuilder.post(url);

            RegulaLog.d("networkInterceptorListener is null: " + (interceptor == null));
            if (interceptor != null){
                // Called before headers are set and the body is sent, so the interceptor sees the
                // connection while it can still be changed.
                interceptor.onPrepareRequest(connection.getConnection());
            }

            if (headers != null && !headers.isEmpty()) {
                connection.headers(headers);
            }
            response = connection.send(body).response(connection);
            RegulaLog.d("Response from URL: " + url + " is " + response);
            // The status code is read before disconnecting.
            int code = connection.code();
            connection.disconnect();
            parsedError = parseResponse(code, response);
        } catch (HttpRequestBuilder.HttpRequestException e) {
            RegulaLog.d("Http error from URL: " + url + " is " + e.getMessage());
            parsedError = new ResponseError(5, e.getMessage());
            parsedError.exception = e;
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new HttpResult(response, parsedError);
    }
}
