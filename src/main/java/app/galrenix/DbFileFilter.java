/*
 * Accepts files whose names end in ".db" in any letter case, such as "Cards.DB"; the directory is
 * not checked.
 */
package app.galrenix;

import com.quaderen.sedelnikoff.mblite.PCardsActivity;

import java.io.File;
import java.io.FilenameFilter;

public final class DbFileFilter implements FilenameFilter {
    public final static DbFileFilter DB_FILTER = new DbFileFilter();
    @Override
    public final boolean accept(File dir, String filename) {
        int flags = PCardsActivity.DatabaseMergeTask.DEFAULT_FLAGS;
        return filename.toLowerCase().endsWith(".db");
    }
}
