/*
 * Sends a face-matching request as JSON to a remote server and builds the result with
 * ResponseParser. matchFaces serializes the request and posts it through BaseHttpService.post,
 * whose parseResponse calls this class's checkResponse and then parseError. parseError returns
 * ResponseParser's ErrorDetails, which buildResponse later casts back.
 */
package com.ralnevio.facesdk.service;

import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import java.util.Collections;

import org.json.JSONObject;

import apicore.BaseHttpService;
import apicore.HttpResult;
import apicore.RequestSerializer;
import apicore.ResponseError;
import apicore.ResponseParser;

public class RemoteMatchService extends BaseHttpService implements FaceMatchingService.MatchingBackend {
    public static class MatchConfig {
        public String baseUrl;
        public boolean testMode;
        /**
         * Not set by the constructor; it stays null unless assigned before the service is created.
         */
        public NetworkInterceptorListener interceptor;

        public MatchConfig(String baseUrl, boolean testMode) {
            this.baseUrl = baseUrl;
            this.testMode = testMode;
        }
    }

    @Override
    public Exception parseError(JSONObject response) {
        return ResponseParser.parseErrorInfo(response);
    }

    public RemoteMatchService(MatchConfig config) {
        super(config.baseUrl, config.testMode, config.interceptor);
    }

    @Override
    public MatchFacesResponse matchFaces(MatchFacesRequest request) {
        final String requestJson;
        try {
            requestJson = RequestSerializer.serialize(request);
        } catch (MatchFacesException e) {
            // A serialization failure returns at once without any network call.
            return new MatchFacesResponse.MatchFacesResponseBuilder().withException(e).build();
        }
        String url = this.baseUrl + "/api/match";
        HttpResult result = post(url,
                Collections.singletonMap("Content-Type", "application/json"),
                requestJson.getBytes());
        return ResponseParser.buildResponse(request, result);
    }


    @Override
    public ResponseError checkResponse(JSONObject response) {
        // A reply without a code key fails as type 7 with the raw JSON, so parseError only sees
        // bodies that carry a code.
        if (!response.has("code")) {
            return new ResponseError(7, response.toString());
        }
        return null;
    }
}
