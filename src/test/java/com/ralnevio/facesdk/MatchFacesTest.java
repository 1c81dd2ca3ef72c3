/*
 * Tests for FaceSDK.matchFaces, both over the network and on the SDK's native core after init.
 * Requests are lists of LIVE images built from 120x160 two-colour pictures. match sends one
 * request, polls the main looper until the callback fires, and removes the response so the list is
 * empty for the next call. Network tests run either FaceApiServer or a small server whose status
 * and body are set through answer, which also records each request's X-Test header. Each test
 * starts from a fresh FaceSDK singleton, and tearDown stops any server it started.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralnevio.facesdk.enums.ImageType;
import com.ralnevio.facesdk.enums.MatchFacesErrorCode;
import com.ralnevio.facesdk.model.MatchFacesImage;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesComparedFacesPair;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesDetectionFace;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import faceapi.FaceApiServer;

@RunWith(RobolectricTestRunner.class)
public class MatchFacesTest {

    private final List<MatchFacesResponse> responses = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        FaceSDK.instance = null;
        grant(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A picture: the background colour with a square of the other in its upper left. */
    static Bitmap picture(int background, int square) {
        // Index i lies at column i % 120 and row i / 120, so the square covers columns 0–59 and
        // rows 0–79; for example, i = 9660 is row 80, column 60, which is background.
        int[] pixels = new int[120 * 160];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 120 < 60 && i / 120 < 80 ? square : background;
        }
        return Bitmap.createBitmap(pixels, 120, 160, Bitmap.Config.ARGB_8888);
    }

    /**
     * Every bitmap becomes a LIVE image, including a null one, which is how
     * requestsThatCannotBeSentFail gets IMAGE_EMPTY.
     */
    private static MatchFacesRequest request(Bitmap... bitmaps) {
        List<MatchFacesImage> images = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            images.add(new MatchFacesImage(bitmap, ImageType.LIVE));
        }
        return new MatchFacesRequest(images);
    }

    private MatchFacesResponse match(MatchFacesRequest request) throws InterruptedException {
        FaceSDK.Instance().matchFaces(request, responses::add);
        waitFor(() -> !responses.isEmpty());
        // Removing the response makes the next match wait for a new one instead of seeing this
        // one.
        return responses.remove(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The handler reads status and body on every request, so answer can change them while the
     * server runs.
     */
    private int status;
    private String body;
    /**
     * One entry per request that reached the answer server: the X-Test value, or null when the
     * header was absent.
     */
    private final List<String> headers = new ArrayList<>();

    /**
     * A server that gives each request this status and body, and records its header X-Test. The
     * SDK builds its network service once, so the server stays and only its answer changes.
     */
    private void answer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // The server is created only once; later calls change only the fields the handler reads.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Headers.getFirst returns null for a missing header, so this records every request.
            headers.add(exchange.getRequestHeaders().getFirst("X-Test"));
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            // The declared length is in bytes, matching exactly what is written.
            exchange.sendResponseHeaders(this.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL has no trailing slash here; the FaceApiServer test adds one, and setServiceUrl
        // drops it.
        FaceSDK.Instance().setServiceUrl(url());
    }

    /**
     * Expects three images, the first two identical: three detections, and of the three pairs
     * (0,1), (0,2) and (1,2), only (0,1) scores above 0.75.
     */
    private void assertSplitsSameFromOther(MatchFacesResponse response) {
        assertNull(response.getException());
        assertEquals(3, response.getDetections().size());
        MatchFacesDetectionFace face = response.getDetections().get(2).getFaces().get(0);
        // The third image's face rectangle spans the picture's full 120 width.
        assertEquals(120, face.getFaceRect().width());
        assertEquals(2, face.getLandmarks().size());
        assertEquals(0.0, face.getRotationAngle(), 0);
        assertNotNull(face.getThumbnail());
        assertEquals(3, response.getResults().size());
        List<MatchFacesComparedFacesPair> matched = response.getMatchedFaces();
        assertEquals(1, matched.size());
        assertEquals(0, matched.get(0).getFirst().getImageIndex());
        assertEquals(1, matched.get(0).getSecond().getImageIndex());
        // assertSame shows that pairs refer to the very face objects held in the detections.
        assertSame(face, response.getResults().get(2).getSecond().getDetectionFace());
        assertTrue(matched.get(0).getSimilarity() > 0.75);
        assertEquals(2, response.getUnmatchedFaces().size());
        assertTrue(response.getUnmatchedFaces().get(0).getSimilarity() < 0.75);
    }

    @Test
    public void networkMatchComparesEveryPairOverTheFaceApi() throws Exception {
        // The trailing slash added to this URL is dropped by setServiceUrl.
        server = FaceApiServer.start(0);
        FaceSDK.Instance().setServiceUrl(url() + "/");
        Bitmap same = picture(Color.WHITE, Color.BLACK);
        assertSplitsSameFromOther(match(request(same, same, picture(Color.BLACK, Color.WHITE))));
    }

    @Test
    public void localMatchComparesEveryPairOnTheNativeCore() throws Exception {
        // No service URL is set; init with the context is all this comparison uses.
        FaceSDK.Instance().init(app());
        Bitmap same = picture(Color.WHITE, Color.BLACK);
        assertSplitsSameFromOther(match(request(same, same, picture(Color.BLACK, Color.WHITE))));
    }

    @Test
    public void requestsThatCannotBeSentFail() throws Exception {
        // A null request is answered before matchFaces returns, so the response is read without
        // waiting.
        FaceSDK.Instance().matchFaces(null, responses::add);
        MatchFacesResponse noRequest = responses.remove(0);
        assertEquals(MatchFacesErrorCode.PROCESSING_FAILED, noRequest.getException().getErrorCode());
        assertEquals("Input request cannot be null", noRequest.getException().getMessage());
        // A request with no images and one containing a null image both give IMAGE_EMPTY.
        assertEquals(MatchFacesErrorCode.IMAGE_EMPTY, match(request()).getException().getErrorCode());
        Bitmap bitmap = picture(Color.WHITE, Color.BLACK);
        assertEquals(MatchFacesErrorCode.IMAGE_EMPTY, match(request(bitmap, null)).getException().getErrorCode());
    }

    @Test
    public void failedCallsGiveApiCallFailed() throws Exception {
        MatchFacesRequest request = request(picture(Color.WHITE, Color.BLACK), picture(Color.BLACK, Color.WHITE));
        // Unparsable JSON, a 500 status even with code 0, and a body without a code all count as a
        // failed call.
        answer(200, "not json");
        assertEquals(MatchFacesErrorCode.API_CALL_FAILED, match(request).getException().getErrorCode());
        answer(500, "{\"code\":0}");
        assertEquals(MatchFacesErrorCode.API_CALL_FAILED, match(request).getException().getErrorCode());
        answer(200, "{\"results\":[]}");
        assertEquals(MatchFacesErrorCode.API_CALL_FAILED, match(request).getException().getErrorCode());
        // With INTERNET denied, the call fails with the permission message instead of reaching the
        // server.
        shadowOf(app()).denyPermissions(Manifest.permission.INTERNET);
        MatchFacesResponse denied = match(request);
        assertEquals(MatchFacesErrorCode.API_CALL_FAILED, denied.getException().getErrorCode());
        assertEquals("Permission denied (missing INTERNET permission?)", denied.getException().getMessage());
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        // A stopped server refuses the connection.
        server.stop(0);
        assertEquals(MatchFacesErrorCode.API_CALL_FAILED, match(request).getException().getErrorCode());
    }

    @Test
    public void backendCodesMapToTheirErrors() throws Exception {
        MatchFacesRequest request = request(picture(Color.WHITE, Color.BLACK), picture(Color.BLACK, Color.WHITE));
        // Backend code 6 maps to NO_LICENSE, and code 0 without detections maps to
        // PROCESSING_FAILED.
        answer(200, "{\"code\":6,\"results\":[]}");
        assertEquals(MatchFacesErrorCode.NO_LICENSE, match(request).getException().getErrorCode());
        answer(200, "{\"code\":0}");
        assertEquals(MatchFacesErrorCode.PROCESSING_FAILED, match(request).getException().getErrorCode());
        // Code 0 with detections and results succeeds overall: detection status 2 becomes
        // FACE_NOT_DETECTED, and pair errorCode 10 becomes IMAGES_COUNT_LIMIT_EXCEEDED, each on
        // its own item.
        answer(200, "{\"code\":0,\"detections\":[{\"imageIndex\":1,\"status\":2}],"
                + "\"results\":[{\"firstIndex\":0,\"firstFaceIndex\":0,\"secondIndex\":1,\"secondFaceIndex\":0,"
                + "\"errorCode\":10,\"errorMsg\":\"limit\",\"similarity\":0}]}");
        MatchFacesResponse response = match(request);
        assertNull(response.getException());
        assertEquals(MatchFacesErrorCode.FACE_NOT_DETECTED, response.getDetections().get(0).getException().getErrorCode());
        MatchFacesComparedFacesPair pair = response.getResults().get(0);
        assertEquals(MatchFacesErrorCode.IMAGES_COUNT_LIMIT_EXCEEDED, pair.getException().getErrorCode());
        // A pair that carries an error is listed among the unmatched faces.
        assertEquals(Arrays.asList(pair), response.getUnmatchedFaces());
    }

    @Test
    public void interceptorSeesEachRequest() throws Exception {
        answer(200, "{\"code\":0,\"results\":[]}");
        // The listener gets each outgoing connection before it is sent, so the header it sets
        // reaches the server exactly once for the one request.
        FaceSDK.Instance().setNetworkInterceptorListener(connection -> connection.setRequestProperty("X-Test", "intercepted"));
        match(request(picture(Color.WHITE, Color.BLACK), picture(Color.BLACK, Color.WHITE)));
        assertEquals(Arrays.asList("intercepted"), headers);
    }

    @Test
    public void serviceUrlDropsTheSlashAndFallsBack() {
        FaceSDK sdk = FaceSDK.Instance();
        // A trailing slash is dropped, while an invalid or null URL clears any earlier value to
        // empty.
        sdk.setServiceUrl("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080", sdk.getServiceUrl());
        sdk.setServiceUrl("not a url");
        assertEquals("", sdk.getServiceUrl());
        sdk.setServiceUrl("http://127.0.0.1:8080");
        sdk.setServiceUrl(null);
        assertEquals("", sdk.getServiceUrl());
    }
}
