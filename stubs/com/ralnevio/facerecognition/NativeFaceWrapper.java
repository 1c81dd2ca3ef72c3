// Stand-in for the native face core (a separate library that is not part of this project), which
// NativeMatchService loads by reflection. Command 502 matches faces, through faceapi.FaceMatcher.
package com.ralnevio.facerecognition;

import faceapi.FaceMatcher;

public class NativeFaceWrapper {

    private static final NativeFaceWrapper instance = new NativeFaceWrapper();

    public static NativeFaceWrapper getNativeFaceWrapper() {
        return instance;
    }

    public String Process(int command, byte[] data, String json) {
        return command == 502 ? FaceMatcher.match(json) : null;
    }
}
