package util;

import android.app.Activity;

import androidx.core.app.NavUtils;

public class NavigationHelper {

    // Navigate up to the Activity in the Intent (parentActivityName of the manifest)
    public static void navigateUp(Activity activity) {
        NavUtils.navigateUpFromSameTask(activity);
    }
}
