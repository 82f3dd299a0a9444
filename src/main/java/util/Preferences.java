/*
 * Reads the current orientation from the resources configuration and uses it three ways: it pins
 * the activity to that orientation, it releases the pin, or it reports the orientation as a
 * one-letter layout mode.
 */
package util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Ориентация экрана: фиксируется на время фоновой задачи, чтобы поворот не пересоздал
 * активность под задачей, и снимается по её окончании.
 */
public class Preferences {

    public static void lockOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only landscape is kept as landscape; any other reported orientation is pinned as
            // portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system, so every lock needs a matching unlock,
        // including when the task fails.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Режим раскладки по текущей ориентации: "L" - альбомная, "P" - портретная.
     */
    public static String getLayoutMode(Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "L";
        }
        return "P";
    }
}
