/*
 * Copies every file listed under the assets folder "photos" into the activity's cache directory on
 * a background thread, then starts the activity's DatabaseMergeTask. onPreExecute locks
 * orientation, shows the progress container and disables the fab. onPostExecute undoes all three
 * before it branches, so the screen is restored whether the copy worked or not. doInBackground
 * stops at the first failure, keeps the exception in trouble and returns false, and onPostExecute
 * then shows an error dialog with that exception's message instead of merging.
 */
package com.quaderen.sedelnikoff.mblite;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.view.View;

import util.IoUtils;
import util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Фоновое задание - копирует фото из assets в кэш приложения и при успехе
 * запускает их импорт.
 */
public class CopyPhotosTask extends AsyncTask<AssetManager, Void, Boolean> {

    private final PCardsActivity activity;
    /**
     * Set only on the paths that return false, so onPostExecute reads it only in the failure
     * branch.
     */
    private Exception trouble;

    public CopyPhotosTask(PCardsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(AssetManager... assetManagers) {

        // Only the first AssetManager given to execute is used, and at least one must be passed or
        // the indexing throws.
        AssetManager am = assetManagers[0];

        String[] photos;
        try {
            photos = am.list("photos");
        } catch (IOException e) {
            trouble = e;
            return false;
        }

        // An empty folder skips the loop and still returns true, so the merge task starts with
        // nothing copied.
        for (String filename : photos) {

            // Each copy keeps its asset name, so a cached file with the same name is overwritten.
            File outputFile = new File(activity.getCacheDir(), filename);
            // Try-with-resources closes both streams even when the copy fails, and files copied
            // before the failure stay in the cache.
            try (InputStream in = am.open("photos/" + filename);
                 FileOutputStream out = new FileOutputStream(outputFile)) {
                IoUtils.copy(in, out);
            } catch (Exception e) {
                trouble = e;
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        activity.fab.setEnabled(true);
        Preferences.unlockOrientation(activity);
        activity.progressContainer.setVisibility(View.INVISIBLE);

        if (result) { // Копирование файлов прошло успешно
            // DatabaseMergeTask is an inner class of the activity, so it is created through the
            // activity instance.
            PCardsActivity.DatabaseMergeTask task = activity.new DatabaseMergeTask();
            task.execute(activity.getApplicationContext());
        } else { // Копирование завершилось неудачей
            MessageDialogFragment
                    .newMessageInstance(activity.getString(R.string.import_error) + trouble.getMessage())
                    .show(activity.getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
        }
    }

    @Override
    protected void onPreExecute() {
        Preferences.lockOrientation(activity);
        activity.progressContainer.setVisibility(View.VISIBLE);
        activity.fab.setEnabled(false);
    }
}
