/*
 * Returns one fixed string constant, the same on every call.
 */
package com.ralnevio.facesdk.service;

/**
 * The key the liveness payload is XOR'd with, shared with the face API.
 */
public final class PayloadKey {

    public static String key() {
        return "ralnevio-facesdk-liveness";
    }
}
