/*
 * Labels an image with one of two sources.
 */
package com.ralnevio.facesdk.enums;

/**
 * Where an image comes from: a live camera capture, or a printed photo (a document, say).
 */
public enum ImageType {
    LIVE,
    PRINTED
}
