/*
 * Defines the two states a liveness processing screen must show, and how it reports Retry and
 * Cancel back to its activity.
 */
package com.ralnevio.facesdk.fragment;

import androidx.fragment.app.Fragment;

/**
 * The liveness screen shown while an attempt is checked and when it needs a retry. Its activity
 * is the {@link ProcessingListener}.
 */
public abstract class BaseFaceLivenessProcessingFragment extends Fragment {

    public interface ProcessingListener {
        void restartSession();

        void onCancelClicked();
    }

    /**
     * Cast anew from the attached activity on each call: throws IllegalStateException when the
     * fragment is detached and ClassCastException when the activity does not implement
     * ProcessingListener.
     */
    protected ProcessingListener listener() {
        return (ProcessingListener) requireActivity();
    }

    public abstract void showProcessing();

    /** The messages (string resources) of a failed attempt, with Retry and Cancel. */
    public abstract void showResults(int[] messages);
}
