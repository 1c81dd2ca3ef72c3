// Stand-in for the face API server, which is not part of this project. It answers
//   POST /api/match            - faceapi.FaceMatcher's reply to RequestSerializer's JSON;
//   POST /api/liveness/3d?id=&try_id=
//                              - livenessStatus 0 when the payload (XOR'd with PayloadKey.key():
//                                two length-prefixed JPEGs, then the metadata JSON) holds two
//                                frames that decode and differ, of one face (cft), for the session
//                                and attempt of the query; 1 otherwise; code 11 for a payload it
//                                cannot read.
// Start it with: java faceapi.FaceApiServer [port]
package faceapi;

import com.ralnevio.facesdk.service.PayloadKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FaceApiServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/match", exchange ->
                reply(exchange, FaceMatcher.match(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.createContext("/api/liveness/3d", exchange ->
                reply(exchange, liveness(query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes())));
        server.start();
        return server;
    }

    static String liveness(Map<String, String> query, byte[] body) {
        byte[] key = PayloadKey.key().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] ^= key[i % key.length];
        }
        try {
            ByteBuffer payload = ByteBuffer.wrap(body);
            BufferedImage first = FaceMatcher.decode(part(payload));
            BufferedImage second = FaceMatcher.decode(part(payload));
            JSONObject metadata = new JSONObject(new String(part(payload), StandardCharsets.UTF_8));
            boolean live = first != null && second != null
                    && FaceMatcher.difference(FaceMatcher.grid(first), FaceMatcher.grid(second)) > 1
                    && metadata.getJSONObject("metadata").getBoolean("cft")
                    && metadata.getString("guid").equals(query.get("id"))
                    && metadata.getString("try_id").equals(query.get("try_id"));
            return new JSONObject().put("code", 0)
                    .put("results", new JSONObject().put("livenessStatus", live ? 0 : 1)).toString();
        } catch (BufferUnderflowException | IllegalArgumentException | JSONException e) {
            return "{\"code\":11}";
        }
    }

    private static byte[] part(ByteBuffer payload) {
        int length = payload.getInt();
        if (length < 0 || length > payload.remaining()) {
            throw new IllegalArgumentException("Part of " + length + " bytes");
        }
        byte[] part = new byte[length];
        payload.get(part);
        return part;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = Arrays.copyOf(pair.split("=", 2), 2);
            values.put(nameValue[0], nameValue[1]);
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Face API stand-in on http://127.0.0.1:" + port);
    }
}
