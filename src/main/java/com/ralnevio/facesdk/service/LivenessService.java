/*
 * Sends two face images, their landmarks and device metadata to a liveness backend and turns the
 * reply into a LivenessResponse. checkLiveness scales and compresses both bitmaps and takes
 * landmarks from a per-call ImageSession. It packs a length-prefixed binary payload of first
 * image, second image and metadata JSON, XORs it with a repeating key and posts it through the
 * inherited post. The inherited parseResponse calls this class's checkResponse and parseError. The
 * error branch of checkLiveness depends on parseError having produced a LivenessBackendException.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.FaceSDK;
import com.ralnevio.facesdk.LivenessCaptureActivity;
import com.ralnevio.facesdk.enums.LivenessBackendErrorCode;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.LivenessBackendException;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import apicore.BaseHttpService;
import apicore.HttpResult;
import apicore.ResponseError;
import apicore.ResponseErrorType;
import detection.ImageSession;
import detection.SessionFactory;
import imaging.ImageProcessor;
import liveness.LivenessResponse;

public class LivenessService extends BaseHttpService implements FaceMatchingService.LivenessBackend {

    public LivenessService(LivenessService.LivenessConfig config) {
        super(config.baseUrl, config.testMode, config.interceptor);
    }

    @Override
    public LivenessResponse checkLiveness(Context context, Bitmap image1, Bitmap image2, int coreImageQuality, String guid, int tryId, boolean cft) {
        // The session is opened for this call and closed once both landmark lists are read, before
        // the network request starts.
        ImageSession session = SessionFactory.open(context, this.testMode);

        LivenessPayload.Builder builder = new LivenessPayload.Builder();
        builder.firstImage = encodeImage(image1, coreImageQuality);
        builder.secondImage = encodeImage(image2, coreImageQuality);
        builder.guid = guid;
        builder.tryId = tryId;
        builder.cft = cft;

        builder.landmarksNormal = session.detectLandmarks(image1);
        builder.landmarksScaled = session.detectLandmarks(image2);

        // The brightness setting becomes a percentage of 255: 128 gives 128 / 255 * 100 = 50.2,
        // stored as 50. With no context or no setting, -1 is sent unchanged.
        int brightness = -1;
        if (context != null) {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            double maximumPermittedBrightness = 255.0;
            double frameBrightness = (brightness / maximumPermittedBrightness) * 100.0;
            if (brightness != -1)
                brightness = (int)frameBrightness;
        }
        builder.displayBrightness = brightness;

        if (context != null) {
            // Battery level is read only when there is a context; otherwise the builder keeps its
            // own value.
            BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            builder.batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }

        session.close();

        LivenessPayload payload = new LivenessPayload(builder);
        ByteBuffer buffer;

        // Each part is written as its length prefix followed by its bytes, in the order first
        // image, second image, metadata. The buffer is sized to exactly these six pieces, so it is
        // full after the puts.
        byte[] lengthImage1 = payload.lengthPrefix(payload.firstImage.length);
        byte[] lengthImage2 = payload.lengthPrefix(payload.secondImage.length);

        JSONObject metaJson = new JSONObject();
        // A failure while building metadata is only logged; whatever was put into metaJson before
        // it is still sent.
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("cft", payload.cft);
            metadata.put("platform", "Android");
            metadata.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            metadata.put("sdkVersion", FaceSDK.Instance().getFaceSdkVersion());
            metadata.put("hostAppVersion", LivenessCaptureActivity.appVersion);
            metadata.put("hostAppId", LivenessCaptureActivity.packageName);
            metadata.put("deviceModel", Build.MODEL);
            metadata.put("displayBrightness", payload.displayBrightness);
            metadata.put("batteryLevel", payload.batteryLevel);
            if (LivenessCaptureActivity.lastKnownLocation!=null) {
                JSONObject location = new JSONObject();
                location.put("lon", LivenessCaptureActivity.lastKnownLocation.getLongitude());
                location.put("lat", LivenessCaptureActivity.lastKnownLocation.getLatitude());
                metadata.put("location", location);
            }
            metaJson.put("metadata", metadata);
            // Landmark lists go in only when they are non-empty.
            if (payload.landmarksNormal != null && payload.landmarksNormal.size() > 0)
                metaJson.put("landmarksNormal", payload.landmarksJson(payload.landmarksNormal));
            if (payload.landmarksScaled != null && payload.landmarksScaled.size() > 0)
                metaJson.put("landmarksScaled", payload.landmarksJson(payload.landmarksScaled));
            metaJson.put("guid", payload.guid);
            metaJson.put("try_id", String.valueOf(payload.tryId));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        byte[] metadataBytes = metaJson.toString().getBytes();
        byte[] lengthMetadata = payload.lengthPrefix(metadataBytes.length);
        buffer = ByteBuffer.wrap(new byte[
                  lengthImage1.length + payload.firstImage.length
                + lengthImage2.length + payload.secondImage.length
                + lengthMetadata.length + metadataBytes.length
        ]);
        buffer.put(lengthImage1);
        buffer.put(payload.firstImage);
        buffer.put(lengthImage2);
        buffer.put(payload.secondImage);
        buffer.put(lengthMetadata);
        buffer.put(metadataBytes);
        byte[] imagePayload = buffer.array();
        // Byte i of the payload is XORed with key byte i modulo the key length, so a five-byte key
        // repeats every five payload bytes.
        byte[] keyBytes = PayloadKey.key().getBytes();
        byte[] encodedPayload = new byte[imagePayload.length];
        for (int i = 0; i < imagePayload.length; i++) {
            encodedPayload[i] = (byte) (imagePayload[i] ^ keyBytes[i % keyBytes.length]);
        }
        // guid and tryId are also placed in the query string, as given.
        String url = String.format("%s%s?id=%s&try_id=%s", this.baseUrl, LIVENESS_ENDPOINT, guid, tryId);
        HttpResult result = post(url, null, encodedPayload);
        final ResponseError error = result.error;
        if (error == null) {
            LivenessResponse livenessResponse = new LivenessResponse();
            String resultBody = result.body;
            // A success with an empty or missing body is still reported as API_CALL_FAILED.
            if (resultBody == null || resultBody.isEmpty()) {
                livenessResponse.exception = new LivenessErrorException(LivenessErrorCode.API_CALL_FAILED);
            } else {
                try {
                    JSONObject responseJson = new JSONObject(resultBody);
                    LivenessResponse response = new LivenessResponse();
                    JSONObject results = responseJson.optJSONObject("results");
                    if (results != null) {
                        // livenessStatus defaults to 1 when absent; only 0 counts as PASSED, and
                        // any other value becomes UNKNOWN.
                        response.status = results.optInt("livenessStatus", 1) == 0 ? LivenessStatus.PASSED : LivenessStatus.UNKNOWN;
                    }
                    livenessResponse = response;
                } catch (Exception e) {
                    livenessResponse.exception = new LivenessErrorException(LivenessErrorCode.API_CALL_FAILED, e.getMessage());
                    RegulaLog.d(e);
                }
            }
            return livenessResponse;
        } else {
            LivenessErrorException livenessError = null;
            // One case unwraps the backend exception: NO_LICENSE stays NO_LICENSE, any other
            // backend code becomes PROCESSING_FAILED, and the original exception is passed along.
            // All other cases become API_CALL_FAILED.
            switch (ResponseErrorType.ordinal(error.type)) {
                case 1: {
                    LivenessBackendException backendException = (LivenessBackendException) result.error.exception;
                    LivenessErrorCode code = backendException.getErrorCode() == LivenessBackendErrorCode.NO_LICENSE
                            ? LivenessErrorCode.NO_LICENSE : LivenessErrorCode.PROCESSING_FAILED;
                    livenessError = new LivenessErrorException(code, result.error.getMessage(), backendException);
                    break;
                }
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    livenessError = new LivenessErrorException(LivenessErrorCode.API_CALL_FAILED, result.error.getMessage());
                    break;
            }
            return new LivenessResponse(livenessError);
        }
    }

    @Override
    public Exception parseError(JSONObject response) {
        int code = response.optInt("code");
        if (code != 0) {
            LivenessBackendErrorCode errorCode = LivenessBackendErrorCode.UNDEFINED;
            for (LivenessBackendErrorCode ec : LivenessBackendErrorCode.values()) {
                if (ec.value == code) {
                    errorCode = ec;
                    break;
                }
            }
            return new LivenessBackendException(errorCode);
        }
        return null;
    }

    private static final String LIVENESS_ENDPOINT = "/api/liveness/3d";

    public static class LivenessConfig {
        public String baseUrl;
        public boolean testMode;
        public NetworkInterceptorListener interceptor;

        public LivenessConfig(String baseUrl, boolean testMode) {
            this.baseUrl = baseUrl;
            this.testMode = testMode;
        }
    }

    /**
     * scaleFactor is size over the bitmap's height: size 480 on a 960-pixel-high bitmap gives 0.5.
     * A bitmap already at that height is not rescaled before ImageProcessor compresses it.
     */
    public final byte[] encodeImage(Bitmap originalImage, int size) {
        Bitmap rescaled = originalImage;
        float scaleFactor = (float) size / originalImage.getHeight();
        if (scaleFactor != 1) {
            rescaled = ImageProcessor.scale(originalImage, scaleFactor);
        }

        RegulaLog.d("Image size after scale: " + rescaled.getHeight() + "x" + rescaled.getWidth());

        return ImageProcessor.compress(rescaled,80);
    }

    @Override
    public ResponseError checkResponse(JSONObject response) {
        if (!response.has("code")) {
            return new ResponseError(7, response.toString());
        }
        return null;
    }

}
