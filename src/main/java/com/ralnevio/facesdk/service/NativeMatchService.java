/*
 * Runs face matching through a native core library located by reflection instead of over HTTP,
 * while reusing the HTTP result shape. matchFaces serializes the request and passes the JSON to
 * the wrapper's Process method. It then sorts the returned string into the same error types
 * BaseHttpService.parseResponse uses, and ResponseParser.buildResponse builds the result.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;

import com.ralnevio.common.references.ReferenceManager;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONObject;

import apicore.HttpResult;
import apicore.RequestSerializer;
import apicore.ResponseError;
import apicore.ResponseParser;
import apicore.BaseService;

public class NativeMatchService extends BaseService implements FaceMatchingService.MatchingBackend {
    @Override
    public Exception parseError(JSONObject response) {
        return ResponseParser.parseErrorInfo(response);
    }

    public NativeMatchService(Context context) {
        super(context);
    }

    @Override
    public MatchFacesResponse matchFaces(MatchFacesRequest request) {
        final String requestJson;
        try {
            requestJson = RequestSerializer.serialize(request);
        } catch (MatchFacesException e) {
            // A request that cannot be serialized returns at once with its exception, and the core
            // is never called.
            return new MatchFacesResponse.MatchFacesResponseBuilder().withException(e).build();
        }
        Class<?> type;
        try {
            type = Class.forName("com.ralnevio.facerecognition.NativeFaceWrapper");
        } catch (ClassNotFoundException e) {
            // A missing core library is thrown to the caller as NullPointerException rather than
            // returned in the response.
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }
        Method getProvider = ReferenceManager.getExecutionCallbackMethod(type, "getNativeFaceWrapper");
        // getNativeFaceWrapper is invoked with a null target, so it is called as a static method.
        Object nativeFaceWrapper = ReferenceManager.executeCallback(null, getProvider);
        Objects.requireNonNull(nativeFaceWrapper, "API and Core versions are not compatible");
        Method m = ReferenceManager.getExecutionCallbackMethod(nativeFaceWrapper, "Process", int.class, byte[].class, String.class);
        String result = (String) ReferenceManager.executeCallback(nativeFaceWrapper, m, 502, null, requestJson);
        final ResponseError error;
        if (result == null) {
            error = new ResponseError(3);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (Exception e) {
                RegulaLog.d(e);
                error = new ResponseError(1, e.getMessage());
                // Returning here keeps the final error assigned only once; buildResponse gets the
                // unparsable text, fails to parse it and yields empty lists beside the error.
                return ResponseParser.buildResponse(request, new HttpResult(result, error));
            }
            Exception err = ResponseParser.parseErrorInfo(json);
            if (err != null) {
                error = new ResponseError(2, err.getMessage());
                // The ErrorDetails is kept as the exception so that buildResponse can cast it back
                // to get the error code.
                error.exception = err;
            } else {
                error = null;
            }
        }
        return ResponseParser.buildResponse(request, new HttpResult(result, error));
    }
}
