/*
 * Holds the fields of one liveness request, filled in through the mutable Builder and frozen into
 * final fields. It also gives helpers to frame the parts: a four-byte length prefix and a JSON
 * array of landmark points. The helpers do not depend on the instance's fields.
 */
package com.ralnevio.facesdk.service;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What one liveness request carries: the two frames as JPEG, their landmarks and the metadata.
 */
public final class LivenessPayload {

    public final byte[] firstImage;
    public final byte[] secondImage;
    public final String guid;
    public final int tryId;
    public final boolean cft;
    public final List<PointF> landmarksNormal;
    public final List<PointF> landmarksScaled;
    public final int displayBrightness;
    public final int batteryLevel;

    /**
     * Fields are copied by reference. The byte arrays and lists stay shared with the builder, so
     * later changes to those objects show in the payload. Unset builder fields arrive as null, 0
     * or false.
     */
    public LivenessPayload(Builder builder) {
        this.firstImage = builder.firstImage;
        this.secondImage = builder.secondImage;
        this.guid = builder.guid;
        this.tryId = builder.tryId;
        this.cft = builder.cft;
        this.landmarksNormal = builder.landmarksNormal;
        this.landmarksScaled = builder.landmarksScaled;
        this.displayBrightness = builder.displayBrightness;
        this.batteryLevel = builder.batteryLevel;
    }

    /**
     * The four big-endian bytes that precede each part of the payload.
     */
    public byte[] lengthPrefix(int length) {
        // ByteBuffer's default order is big-endian. A length of 300 gives the bytes 00 00 01 2C.
        return ByteBuffer.allocate(4).putInt(length).array();
    }

    /**
     * [[x, y], ...]
     */
    public JSONArray landmarksJson(List<PointF> landmarks) throws JSONException {
        JSONArray points = new JSONArray();
        for (PointF point : landmarks) {
            // Each point becomes a two-element array. The points (1.5, 2) and (3, 4) give
            // [[1.5,2.0],[3.0,4.0]]. A NaN or infinite coordinate makes JSONArray.put throw
            // JSONException.
            points.put(new JSONArray().put(point.x).put(point.y));
        }
        return points;
    }

    /**
     * A plain bag of public fields with no validation. Each LivenessPayload made from it takes the
     * values it holds at that moment.
     */
    public static class Builder {
        public byte[] firstImage;
        public byte[] secondImage;
        public String guid;
        public int tryId;
        public boolean cft;
        public List<PointF> landmarksNormal;
        public List<PointF> landmarksScaled;
        public int displayBrightness;
        public int batteryLevel;
    }
}
