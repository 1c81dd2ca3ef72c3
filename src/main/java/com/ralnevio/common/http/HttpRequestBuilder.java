/*
 * Wraps one HttpURLConnection for a POST. post opens the connection without sending anything,
 * headers sets request properties, send writes the body, and code or response read the reply,
 * which performs the exchange if it has not happened yet. The calls must keep that order, since
 * request properties cannot be set once the connection is connected. Every IOException is rethrown
 * as the unchecked HttpRequestException with its cause and message, and disconnect closes the
 * connection when the caller is done.
 */
package com.ralnevio.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. Every I/O failure becomes an
 * {@link HttpRequestException}.
 */
public class HttpRequestBuilder {

    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final HttpURLConnection connection;

    private HttpRequestBuilder(HttpURLConnection connection) {
        this.connection = connection;
    }

    public static HttpRequestBuilder post(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput lets send obtain an output stream; without it getOutputStream fails.
            connection.setDoOutput(true);
            return new HttpRequestBuilder(connection);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public HttpRequestBuilder headers(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return this;
    }

    public HttpRequestBuilder send(byte[] body) {
        // The whole array goes out in one write, and closing the stream ends the body.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * The body of the request's reply, from the error stream when the status is an error; null
     * when there is none.
     */
    public String response(HttpRequestBuilder request) {
        // It reads the connection of the builder it is given. Statuses below 400 read the input
        // stream and 400 and above read the error stream, which is null when the server sent no
        // body; a 404 with a body returns that body. Bytes are gathered in 8 KB reads and decoded
        // as UTF-8.
        try {
            HttpURLConnection c = request.connection;
            InputStream in = c.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream body = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = body.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Triggers the request if needed; later calls return the same cached status.
     */
    public int code() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public void disconnect() {
        connection.disconnect();
    }
}
