/*
 * Supplies the default layout to the status and button logic inherited from FaceUiFragment.
 */
package com.ralnevio.facesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevio.facesdk.R;

public class FaceDefaultUiFragment extends FaceUiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold all four view ids that FaceUiFragment.onViewCreated looks up.
        return inflater.inflate(R.layout.facesdk_fragment_face_ui, container, false);
    }
}
