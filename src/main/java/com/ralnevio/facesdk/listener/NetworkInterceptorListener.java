/*
 * A callback handed each HttpURLConnection before it is sent, free to change headers or other
 * request settings.
 */
package com.ralnevio.facesdk.listener;

import java.net.HttpURLConnection;

/**
 * Sees each face API request before it is sent, to add headers, say.
 */
public interface NetworkInterceptorListener {
    void onPrepareRequest(HttpURLConnection connection);
}
