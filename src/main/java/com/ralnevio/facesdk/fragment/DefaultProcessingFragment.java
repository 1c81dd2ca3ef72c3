/*
 * Shows either a progress view or a results text with Retry and Cancel buttons by toggling the
 * visibility of three views found in onCreateView; the buttons forward to the activity's
 * ProcessingListener.
 */
package com.ralnevio.facesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

public class DefaultProcessingFragment extends BaseFaceLivenessProcessingFragment {

    private View progress;
    private TextView resultsText;
    private View buttons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.facesdk_fragment_processing, container, false);
        progress = view.findViewById(R.id.processingProgress);
        resultsText = view.findViewById(R.id.resultsTextView);
        buttons = view.findViewById(R.id.resultsButtons);
        // The listener is looked up at click time, not at creation, so it always follows the
        // current activity.
        view.findViewById(R.id.retryButton).setOnClickListener(v -> listener().restartSession());
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> listener().onCancelClicked());
        return view;
    }

    /**
     * Needs onCreateView to have run, since the views are null before it.
     */
    @Override
    public void showProcessing() {
        progress.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
    }

    @Override
    public void showResults(int[] messages) {
        // Joins the messages with newlines: two resources reading "A" and "B" give "A\nB"; an
        // empty array leaves the text empty while the buttons still show.
        StringBuilder text = new StringBuilder();
        for (int message : messages) {
            text.append(text.length() == 0 ? "" : "\n").append(getString(message));
        }
        resultsText.setText(text);
        progress.setVisibility(View.GONE);
        resultsText.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.VISIBLE);
    }
}
