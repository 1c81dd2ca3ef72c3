/*
 * Sends the SDK's log records to one console handler: d writes at INFO and e at SEVERE, and the
 * Throwable forms attach the exception to the record.
 */
package com.ralnevio.common.utils;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's log: one line a record, written through {@link LogFormatter}.
 */
public class RegulaLog {

    private static final Logger logger = Logger.getLogger("FaceSDK");

    static {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new LogFormatter());
        // Parent handlers are off, so each record prints once through this handler's formatter and
        // not again through the root logger.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }

    /**
     * Uses INFO rather than a finer level because ConsoleHandler drops records below INFO by
     * default.
     */
    public static void d(String message) {
        logger.log(Level.INFO, message);
    }

    public static void d(Throwable throwable) {
        logger.log(Level.INFO, String.valueOf(throwable), throwable);
    }

    public static void e(String message) {
        logger.log(Level.SEVERE, message);
    }

    public static void e(Throwable throwable) {
        logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
    }
}
