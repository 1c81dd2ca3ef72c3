/*
 * Holds one matching flag, copied from its builder at build time.
 */
package com.ralnevio.facesdk.configuration;

/**
 * Face matching settings. No Huawei Vision engine ships with this build, so it is never forced.
 */
public final class MatchFaceConfiguration {

    private final boolean forceToUseHuaweiVision;

    private MatchFaceConfiguration(Builder builder) {
        this.forceToUseHuaweiVision = builder.forceToUseHuaweiVision;
    }

    public boolean isForceToUseHuaweiVision() {
        return forceToUseHuaweiVision;
    }

    public static class Builder {
        /**
         * The builder has no setter, so this stays false and every built configuration reports
         * false.
         */
        private boolean forceToUseHuaweiVision;

        public MatchFaceConfiguration build() {
            return new MatchFaceConfiguration(this);
        }
    }
}
