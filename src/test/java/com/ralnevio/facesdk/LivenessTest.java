/*
 * Robolectric tests for the liveness screen. They talk to a local FaceApiServer that setUp starts
 * on a free port and points the SDK at. Each attempt is driven by frames: a first frame with a
 * 200-pixel face arms the zoom phase, ten more let the screen capture a frame, and a frame with a
 * larger face then gives the closer view sent to the server. Timeouts are reached by advancing the
 * main looper's clock with idleFor. tearDown stops whichever server the field holds, so a test
 * that replaces the server must store the new one there.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessBackendErrorCode;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.fragment.FaceDefaultUiFragment;
import com.ralnevio.facesdk.model.results.LivenessResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import faceapi.FaceApiServer;

@RunWith(RobolectricTestRunner.class)
public class LivenessTest {

    /**
     * Every LivenessResponse delivered, in arrival order.
     */
    private final List<LivenessResponse> responses = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        FaceSDK.instance = null;
        grant(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        frontCamera(true);
        // Port 0 lets the system pick a free port; the actual port is read back from the server's
        // address.
        server = FaceApiServer.start(0);
        FaceSDK.Instance().setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts liveness with the built configuration and drives the started activity to resumed
     * through setup().
     */
    private ActivityController<LivenessCaptureActivity> launch(LivenessConfiguration.Builder config) {
        FaceSDK.Instance().startLiveness(app(), config.build(), responses::add);
        return Robolectric.buildActivity(LivenessCaptureActivity.class, startedActivity()).setup();
    }

    /**
     * Advances the main looper's clock and runs the posted work that falls due, so long timeouts
     * pass without real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The first detection arms the zoom phase. */
    private static void detectFirst(LivenessCaptureActivity activity) throws InterruptedException {
        // A centred 200-pixel square on a 1280x960 frame; the flag turning true shows that
        // detection finished off the main thread.
        preview(activity, frame(1280, 960, 200));
        waitFor(() -> activity.isLivenessActive);
    }

    /** A whole attempt: first detection, the captured frame, then the closer face sent. */
    private static void attempt(LivenessCaptureActivity activity, int closerSide) throws InterruptedException {
        detectFirst(activity);
        // After these ten same-sized frames, the screen is expected to hold a captured frame, as
        // the assertion below checks.
        for (int i = 0; i < 10; i++) {
            preview(activity, frame(1280, 960, 200));
        }
        assertNotNull(activity.capturedFrame);
        // Runs a second of delayed main-thread work before the closer face arrives.
        idleFor(1);
        // The caller picks the closer side: 400 is twice the first face, while 200 repeats it,
        // which is what samePictureTwiceIsNotPassed relies on.
        preview(activity, frame(1280, 960, closerSide));
        // A cleared capturedFrame and a false isProcessing mark the attempt's request as done; the
        // final idle lets the result reach the callback.
        waitFor(() -> activity.capturedFrame == null);
        waitFor(() -> !activity.isProcessing);
        idleFor(1);
    }

    @Test
    public void livenessReturnsTheServersVerdict() throws Exception {
        // Grants location access and feeds a GPS fix, so the screen has a known location to read
        // when it starts.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        // The metadata's length counts its bytes.
        ShadowBuild.setModel("Pixel Über");
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder()).get();
        // The location is read when the screen starts and kept in a static field.
        assertEquals(52.5, LivenessCaptureActivity.lastKnownLocation.getLatitude(), 0);
        attempt(activity, 400);
        LivenessResponse response = responses.get(0);
        assertNull(response.getException());
        assertEquals(LivenessStatus.PASSED, response.getLiveness());
        // The response carries the screen's own session id.
        assertEquals(activity.sessionId, response.getGuid());
        // The returned image is 960 wide, the height of the 1280x960 sensor frame, so it comes
        // back turned to portrait.
        assertEquals(960, response.getBitmap().getWidth());
        assertTrue(activity.isFinishing());
        assertFalse(FaceSDK.Instance().isProcessing);
        File[] videos = new File(app().getFilesDir(), "FaceVideo").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void samePictureTwiceIsNotPassed() throws Exception {
        // With a single attempt, the first verdict is the one delivered.
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder().setAttemptsCount(1)).get();
        // A closer face of the same 200 size gives two identical pictures, which the server does
        // not pass; there is no error, and the status stays UNKNOWN.
        attempt(activity, 200);
        assertNull(responses.get(0).getException());
        assertEquals(LivenessStatus.UNKNOWN, responses.get(0).getLiveness());
    }

    private static String resultsText(LivenessCaptureActivity activity) {
        return ((TextView) activity.findViewById(R.id.resultsTextView)).getText().toString();
    }

    @Test
    public void timeoutOffersRetryUntilAttemptsAreUsed() throws Exception {
        // With two attempts, the first timeout shows the retry screen without reporting, and the
        // second timeout reports PROCESSING_TIMEOUT.
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder().setAttemptsCount(2)).get();
        detectFirst(activity);
        // Twenty seconds on the main clock with no further frames runs out the attempt.
        idleFor(20);
        waitFor(() -> resultsText(activity).contains(activity.getString(R.string.livenessRetry_text_subject)));
        assertTrue(responses.isEmpty());
        activity.findViewById(R.id.retryButton).performClick();
        // Retry brings the camera view back for a new attempt.
        assertTrue(activity.findViewById(R.id.cameraFrameLayout).isShown());
        detectFirst(activity);
        idleFor(20);
        waitFor(() -> !responses.isEmpty());
        assertEquals(LivenessErrorCode.PROCESSING_TIMEOUT, responses.get(0).getException().getErrorCode());
        assertEquals(activity.sessionId, responses.get(0).getGuid());
    }

    @Test
    public void cancelOnTheRetryScreenDeliversTheTimeout() throws Exception {
        ActivityController<LivenessCaptureActivity> controller = launch(new LivenessConfiguration.Builder());
        LivenessCaptureActivity activity = controller.get();
        detectFirst(activity);
        // A pause during an attempt stops it as the timeout does.
        controller.pause();
        // Non-empty results text shows that the retry screen is up.
        waitFor(() -> !resultsText(activity).isEmpty());
        // Cancel on this screen delivers the pending timeout, not CANCELLED.
        activity.findViewById(R.id.cancelButton).performClick();
        waitFor(() -> !responses.isEmpty());
        assertEquals(LivenessErrorCode.PROCESSING_TIMEOUT, responses.get(0).getException().getErrorCode());
    }

    @Test
    public void closeAndBackCancelAndStopEndsQuietly() throws Exception {
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder()).get();
        activity.findViewById(R.id.closeButton).performClick();
        // Waits for an exact count because the result can arrive after the click returns.
        waitFor(() -> responses.size() == 1);
        assertEquals(LivenessErrorCode.CANCELLED, responses.get(0).getException().getErrorCode());
        launch(new LivenessConfiguration.Builder()).get().onBackPressed();
        waitFor(() -> responses.size() == 2);
        assertEquals(LivenessErrorCode.CANCELLED, responses.get(1).getException().getErrorCode());
        LivenessCaptureActivity stopped = launch(new LivenessConfiguration.Builder()).get();
        // A stop finishes the screen and frees the SDK without adding a third response.
        FaceSDK.Instance().stopLivenessProcessing(app());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopped.isFinishing());
        assertFalse(FaceSDK.Instance().isProcessing);
        assertEquals(2, responses.size());
    }

    @Test
    public void cameraWithoutZoomCannotCheckLiveness() {
        // Re-registers camera 0 without zoom support, replacing what setUp registered.
        frontCamera(false);
        launch(new LivenessConfiguration.Builder());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LivenessErrorCode.ZOOM_NOT_SUPPORTED, responses.get(0).getException().getErrorCode());
    }

    @Test
    public void serverErrorsFailTheAttempt() throws Exception {
        // With the server stopped the connection is refused, so the single attempt reports
        // API_CALL_FAILED.
        server.stop(0);
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder().setAttemptsCount(1)).get();
        attempt(activity, 400);
        assertEquals(LivenessErrorCode.API_CALL_FAILED, responses.get(0).getException().getErrorCode());
        // A new server on the same address answers every request with backend code 6, which the
        // SDK maps to NO_LICENSE and also keeps as the underlying backend error.
        server = HttpServer.create(server.getAddress(), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":6}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = launch(new LivenessConfiguration.Builder().setAttemptsCount(1)).get();
        attempt(activity, 400);
        assertEquals(LivenessErrorCode.NO_LICENSE, responses.get(1).getException().getErrorCode());
        assertEquals(LivenessBackendErrorCode.NO_LICENSE, responses.get(1).getException().getUnderlyingException().getErrorCode());
    }

    /**
     * A processing fragment that shows nothing, registered so the test can see that the screen
     * instantiates the registered class.
     */
    public static class CustomProcessingFragment extends BaseFaceLivenessProcessingFragment {
        @Override
        public void showProcessing() {
        }

        @Override
        public void showResults(int[] messages) {
        }
    }

    @Test
    public void configurationReachesTheScreen() {
        // Sets each option in the builder, then reads it back from the configuration the screen
        // holds.
        LivenessCaptureActivity activity = launch(new LivenessConfiguration.Builder()
                .setAttemptsCount(3).setLocationTrackingEnabled(false).setRecordingProcess(false)
                .setCameraSwitchEnabled(true).setCloseButtonEnabled(false).setShowHelpTextAnimation(true)
                .registerUiFragmentClass(FaceDefaultUiFragment.class)
                .registerProcessingFragment(CustomProcessingFragment.class)).get();
        LivenessConfiguration copy = activity.configuration;
        assertEquals(3, copy.getAttemptsCount());
        assertFalse(copy.isLocationTrackingEnabled() || copy.isRecordingProcess() || copy.isCloseButtonEnabled());
        // isTorchButtonEnabled is expected true although the builder never set it.
        assertTrue(copy.isCameraSwitchEnabled() && copy.isTorchButtonEnabled() && copy.isShowHelpTextAnimation());
        assertEquals(FaceDefaultUiFragment.class, copy.getRegisteredUiFragmentClass());
        assertTrue(activity.processingFragment instanceof CustomProcessingFragment);
        // The switch button shows and the close button hides, as configured.
        assertTrue(activity.findViewById(R.id.cameraSwapButton).isShown());
        assertFalse(activity.findViewById(R.id.closeButton).isShown());
    }
}
