package com.ralnevio.facesdk;

import core.BaseSDK;

import android.content.Context;
import android.util.Patterns;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.callback.LivenessCallback;
import com.ralnevio.facesdk.callback.MatchFaceCallback;
import com.ralnevio.facesdk.configuration.FaceCaptureConfiguration;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.configuration.MatchFaceConfiguration;
import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.MatchFacesErrorCode;
import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.FaceCaptureResponse;
import com.ralnevio.facesdk.model.results.LivenessResponse;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;
import com.ralnevio.facesdk.service.AbstractFaceService;
import com.ralnevio.facesdk.service.FaceMatchingService;
import com.ralnevio.facesdk.service.LocalFaceService;
import com.ralnevio.facesdk.service.NetworkFaceService;

import java.lang.ref.WeakReference;

/**
 * Main class for Face SDK integration
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class FaceSDK extends BaseSDK {

    public static FaceSDK instance;
    public FaceMatchingService service;
    public WeakReference<NetworkInterceptorListener> networkInterceptorListener;

    /**
     * Instantiate SDK
     *
     * @return instance of FaceSDK class
     */
    public static FaceSDK Instance() {
        // Created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new FaceSDK();
        }
        return instance;
    }

    public String getFaceSdkVersion() {
        return "4.1.1988";
    }

    // Installs a local service, so matchFaces will not create a network service while this one is
    // set.
    public void init(Context context) {
        service = new LocalFaceService(context);
    }

    /**
     * Get server url
     *
     * @return server url
     */
    public String getServiceUrl() {
        // The fallback URL written by setServiceUrl is reported as an empty string.
        if (apiUrl.equals("https://faceapi.example")) {
            return "";
        }
        return apiUrl;
    }

    /**
     * Matches faces from the request and returns MatchFacesResponse
     *
     * @param request input request
     * @param completion    callback with response when matching is completed
     */
    public void matchFaces(MatchFacesRequest request, MatchFaceCallback completion) {
        matchFaces(request, new MatchFaceConfiguration.Builder().build(), completion);
    }

    /**
     * Matches faces from the request and returns MatchFacesResponse
     *
     * @param request input request
     * @param config  configuration for MatchFacesRequest
     * @param completion    callback with response when matching is completed
     */
    public void matchFaces(MatchFacesRequest request, MatchFaceConfiguration config,
                           MatchFaceCallback completion) {
        // A null completion leaves no way to report anything, so the call is only logged and
        // dropped.
        if (completion == null) {
            RegulaLog.d("Completion is null");
            return;
        }

        if (request == null) {
            completion.onFaceMatched(new MatchFacesResponse.MatchFacesResponseBuilder()
                    .withException(new MatchFacesException(MatchFacesErrorCode.PROCESSING_FAILED, "Input request cannot be null"))
                    .build());
            return;
        }
        // The network service is built only once, on the first match without init. The config's
        // Huawei Vision flag and the interceptor are read only then, so later configs or listeners
        // do not change it.
        if (service == null) {
            NetworkFaceService networkService = new NetworkFaceService(apiUrl, config.isForceToUseHuaweiVision());
            if (networkInterceptorListener != null) {
                // The weak reference may already be cleared, leaving the interceptor null.
                networkService.networkInterceptorListener = networkInterceptorListener.get();
            }
            service = networkService;
        }
        ((AbstractFaceService) service).matchFaces(request, completion::onFaceMatched);
    }

    /**
     * Set server url (will be used default server if empty)
     *
     * @param serviceUrl url in URL format
     */
    public void setServiceUrl(String serviceUrl) {
        if (serviceUrl != null && Patterns.WEB_URL.matcher(serviceUrl).matches()) {
            if (serviceUrl.endsWith("/")) {
                serviceUrl = serviceUrl.substring(0, serviceUrl.length() - 1);
            }
            apiUrl = serviceUrl;
        } else {
            apiUrl = "https://faceapi.example";
        }
    }

    /**
     * Present face capture activity in parent context
     *
     * @param context    parent context
     * @param completion callback with result when activity is finished
     */
    public void presentFaceCaptureActivity(Context context, FaceCaptureCallback completion) {
        // Defaults: help text animation on and camera id -1.
        presentFaceCaptureActivity(context, new FaceCaptureConfiguration.Builder().setShowHelpTextAnimation(true).setCameraId(-1).build(), completion);
    }

    /**
     * Present face capture activity in parent context
     *
     * @param context    parent context
     * @param config parameters to configure FaceCaptureActivity
     * @param completion callback with result when activity is finished
     */
    public void presentFaceCaptureActivity(Context context, FaceCaptureConfiguration config,
                                           FaceCaptureCallback completion) {
        // Checked first, because every later error is reported through the completion.
        if (completion == null) {
            RegulaLog.d("Completion is null");
            return;
        }

        if (context == null) {
            RegulaLog.d("Context is null");
            completion.onFaceCaptured(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                    .withException(new FaceCaptureException(FaceCaptureErrorCode.CONTEXT_IS_NULL))
                    .build());
            return;
        }

        // A second launch while one is running gets IN_PROGRESS_ALREADY and does not replace the
        // pending callback.
        if (isProcessing) {
            RegulaLog.d("Is detecting face already");
            completion.onFaceCaptured(new FaceCaptureResponse.FaceCaptureResponseBuilder()
                    .withException(new FaceCaptureException(FaceCaptureErrorCode.IN_PROGRESS_ALREADY))
                    .build());
            return;
        }

        // Stored only after all checks pass, so a rejected call never overwrites the active
        // callback.
        faceCaptureCallback = completion;

        launchActivity(context, config, FaceCaptureActivity.class);
    }

    public void setNetworkInterceptorListener(NetworkInterceptorListener listener) {
        // Held weakly; the caller must keep its own reference or the listener may be collected.
        networkInterceptorListener = new WeakReference<>(listener);
    }

    /**
     * Start Liveness detection in parent context
     *
     * @param context    parent context
     * @param completion callback with result when activity is finished
     */
    public void startLiveness(Context context, LivenessCallback completion) {
        // Same defaults as face capture: help text animation on and camera id -1.
        startLiveness(context,
                new LivenessConfiguration.Builder()
                        .setShowHelpTextAnimation(true)
                        .setCameraId(-1)
                        .build(),
                completion);
    }

    /**
     * Start Liveness detection in parent context
     *
     * @param context    parent context
     * @param config parameters to configure LivenessCaptureActivity
     * @param completion callback with result when activity is finished
     */
    public void startLiveness(Context context, LivenessConfiguration config, LivenessCallback completion) {
        if (completion == null) {
            RegulaLog.d("Completion is null");
            return;
        }

        if (context == null) {
            RegulaLog.d("Context is null");
            completion.onLivenessCompete(new LivenessResponse.LivenessResponseBuilder()
                    .withException(new LivenessErrorException(LivenessErrorCode.CONTEXT_IS_NULL))
                    .build());
            return;
        }

        if (isProcessing) {
            RegulaLog.d("Is detecting face already");
            completion.onLivenessCompete(new LivenessResponse.LivenessResponseBuilder()
                    .withException(new LivenessErrorException(LivenessErrorCode.IN_PROGRESS_ALREADY))
                    .build());
            return;
        }

        // Stored only after validation, for the same reason as the face capture callback.
        livenessCallback = completion;

        launchActivity(context, config, LivenessCaptureActivity.class);
    }

    /**
     * Stop face capturing activity processing
     *
     * @param context parent context from which FaceCaptureActivity was started
     */
    public void stopFaceCaptureActivity(Context context) {
        stopActivity(context);
        // The callback is cleared after stopping, so this SDK no longer holds it.
        faceCaptureCallback = null;
    }

    /**
     * Stop face Liveness processing
     *
     * @param context parent context from which LivenessCaptureActivity was started
     */
    public void stopLivenessProcessing(Context context) {
        stopActivity(context);
        livenessCallback = null;
    }
}
