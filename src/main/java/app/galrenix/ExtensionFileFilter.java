/*
 * Filters file names by extension, ignoring letter case. Kind 0 accepts only ".jpg", and any other
 * kind accepts ".db" or ".jpg". The two shared instances cover both behaviours, so callers need
 * not build their own.
 */
package app.galrenix;

import com.quaderen.sedelnikoff.mblite.PCardsActivity;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFileFilter implements FilenameFilter {
    public final static ExtensionFileFilter JPG_FILTER = new ExtensionFileFilter(0);
    public final static ExtensionFileFilter DB_OR_JPG_FILTER = new ExtensionFileFilter(1);
    public final int kind;

    public ExtensionFileFilter(int filter) {
        this.kind = filter;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // A kind other than 0, such as 5, falls to the default branch and behaves like
        // DB_OR_JPG_FILTER.
        switch (kind){
            case 0: {
                int flags = PCardsActivity.DatabaseMergeTask.DEFAULT_FLAGS;
                return filename.toLowerCase().endsWith(".jpg");
            }
            default: {
                int flags = PCardsActivity.CacheClearTask.DEFAULT_FLAGS;
                return filename.toLowerCase().endsWith(".db")
                        || filename.toLowerCase().endsWith(".jpg");
            }
        }

    }
}
