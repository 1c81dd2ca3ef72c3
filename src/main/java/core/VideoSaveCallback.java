/*
 * Logs where one recorded attempt's video was saved, tagged with the activity's class name and the
 * attempt number.
 */
package core;

import android.app.Activity;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;

/**
 * Logs the video file of one recorded attempt.
 */
public class VideoSaveCallback {

    private final String activityName;
    private final int attempt;

    public VideoSaveCallback(Activity activity, int attempt) {
        // Only the class name is kept, so the callback holds no reference to the activity after
        // construction.
        this.activityName = activity.getClass().getSimpleName();
        this.attempt = attempt;
    }

    public void onVideoSaved(File video, int status) {
        RegulaLog.d(activityName + " attempt " + attempt + " recorded with status " + status + ": " + video);
    }
}
