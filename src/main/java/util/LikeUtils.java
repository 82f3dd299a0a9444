/*
 * Appends a view's id to a list the caller owns, then looks up another view under root and returns
 * null when none has that id.
 */
package util;

import android.view.View;

import java.util.List;

public class LikeUtils {

    // Registers the id of a checked field and finds the next view of the form
    public static View registerAndFind(View registered, List<Integer> ids, View root, int id) {
        ids.add(registered.getId());
        return root.findViewById(id);
    }
}
