/*
 * The two outcomes a liveness check can report.
 */
package com.ralnevio.facesdk.enums;

public enum LivenessStatus {
    PASSED,
    UNKNOWN
}
