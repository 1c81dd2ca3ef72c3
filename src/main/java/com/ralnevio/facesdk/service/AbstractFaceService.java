/*
 * Base for matching services. A subclass supplies the backend, and matchFaces runs that backend's
 * blocking call on a shared pool thread. It then posts the response to the main thread, so
 * callbacks never run on the worker.
 */
package com.ralnevio.facesdk.service;

import android.os.Handler;
import android.os.Looper;

import com.ralnevio.facesdk.callback.MatchFaceCallback;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a background thread and answers on the main thread.
 */
public abstract class AbstractFaceService implements FaceMatchingService {

    /**
     * Static, so every service instance shares one cached pool. It creates threads as needed and
     * reuses idle ones.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract MatchingBackend matchingBackend();

    public void matchFaces(MatchFacesRequest request, MatchFaceCallback callback) {
        // The backend is chosen on the calling thread, before the task is queued. Settings read
        // inside matchingBackend are those in force at call time.
        MatchingBackend backend = matchingBackend();
        executor.execute(() -> {
            MatchFacesResponse response = backend.matchFaces(request);
            mainHandler.post(() -> callback.onFaceMatched(response));
        });
    }
}
