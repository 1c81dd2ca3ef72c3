/*
 * Inflates a fixed layout for a fragment with no state and no behaviour of its own.
 */
package com.ralnevio.facesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralnevio.facesdk.R;

/**
 * Shown while the captured face is being prepared.
 */
public class FaceCaptureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent is passed only for layout parameters; with attachToRoot false, the fragment
        // manager adds the view to the container itself.
        return inflater.inflate(R.layout.facesdk_fragment_face_capture, container, false);
    }
}
