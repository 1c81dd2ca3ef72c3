/*
 * Creates ImageSession instances. The vision flag only logs, and the context plays no part in the
 * result.
 */
package detection;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;

public final class SessionFactory {

    /**
     * A session on Android's face detector. No Huawei Vision engine ships with this build, so a
     * session forced to it uses Android's detector too.
     */
    public static ImageSession open(Context context, boolean forceToUseHuaweiVision) {
        if (forceToUseHuaweiVision) {
            RegulaLog.d("Huawei Vision is not available, using Android's face detector");
        }
        // Each call returns a new session with its own detector, so sessions do not share state.
        return new ImageSession();
    }
}
