/*
 * Shows a KubFragment in the activity_kub layout and wires the screen's controls to it: the two
 * floating buttons change the fragment's count by one, and the toolbar menu offers save, help and
 * Up. Saving runs the fragment's saveMeter on a background AsyncTask while a progress overlay is
 * visible, then stays, leaves or shows an error dialog. Back with unsaved changes opens a confirm
 * dialog whose answer comes back through onResult. The fragment reference is refreshed in onStart,
 * and the other methods read it from that field.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.galrenix.KubFragment;
import app.galrenix.SingleFragmentActivity;

import java.util.UUID;

import androidx.core.app.NavUtils;

public class KubActivity extends SingleFragmentActivity
                        implements MessageDialogFragment.OnResultListener {
    /**
     * Overlay shown while a save runs; it is hidden in onCreate and again when the task finishes.
     */
    public View progressView;
    public Toolbar toolbar;
    public AppBarLayout appBar;
    /**
     * Stays null until onStart assigns it, which is why onBackPressed checks it.
     */
    public KubFragment kubFragment;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_kub;
    }

    @Override
    public Fragment createFragment() {
        // The same fixed identifier is placed in the fragment's arguments on every launch.
        final UUID paramId = UUID.fromString("00000000-0000-0000-0000-000000000000");
        final Fragment fragment = new KubFragment();
        final Bundle args = new Bundle();
        args.putSerializable("com.quaderen.example.mblite.param", paramId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("StaticFieldLeak")
    public final void saveAndExit(final boolean isExit) {
        if (!kubFragment.validateInputs())
            return;

        // The activity is passed in as the task parameter and kept in a field, so onPostExecute
        // can finish it or navigate up from it.
        AsyncTask<Activity, Void, Boolean> volRecordTask = new AsyncTask<Activity, Void, Boolean>() {
            public Activity activity;

            @Override
            public Boolean doInBackground(Activity... activities) {
                activity = activities[0];
                // The boolean returned here becomes onPostExecute's argument, and true means the
                // save succeeded.
                return kubFragment.saveMeter();
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (progressView != null)
                    progressView.setVisibility(View.INVISIBLE);
                if (result) {
                    if (isExit) {
                        // With no parent intent, finishing returns to whatever started this
                        // screen; otherwise it moves up to the declared parent in the same task.
                        if (getParentActivityIntent() == null) {
                            activity.finish();
                        } else {
                            // Navigate up to the Activity in the Intent
                            NavUtils.navigateUpFromSameTask(activity);
                        }
                    }
                } else {
                    MessageDialogFragment messageFragment = MessageDialogFragment
                            .newMessageInstance(getString(R.string.vol_exec_error));
                    // Uses the same tag as the confirm dialog in onBackPressed.
                    messageFragment.show(getSupportFragmentManager(), "com.quaderen.example.mblite.1");
                }
            }

            @Override
            public void onPreExecute() {
                progressView.setVisibility(View.VISIBLE);
            }
        };

        volRecordTask.execute(this);

    }

    /**
     * A positive answer leaves without saving anything, and a negative one keeps the user on this
     * screen.
     */
    @Override
    public void onResult(boolean isPositive) {
        if (isPositive) {
            //Выходим
            if (getParentActivityIntent() == null) {
                finish();
            } else {
                // Navigate up to the Activity in the Intent
                NavUtils.navigateUpFromSameTask(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only unsaved changes trigger the confirmation, and the exit then happens in onResult.
        if (kubFragment != null && kubFragment.hasUnsavedChanges()) {
            MessageDialogFragment confirmFragment = MessageDialogFragment
                    .newConfirmInstance(getString(R.string.exit_msg));
            confirmFragment.show(getSupportFragmentManager(), "com.quaderen.example.mblite.1");
            return;
        }
        if (getParentActivityIntent() == null) {
            finish();
        } else {
            // Navigate up to the Activity in the Intent
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressView = findViewById(R.id.progressContainerKub);
        progressView.setVisibility(View.INVISIBLE);
        toolbar = findViewById(R.id.kubTool);
        appBar = findViewById(R.id.kubAppbar);
        setSupportActionBar(toolbar);
        // Clearing the toolbar's scroll flags and removing the app bar's coordinator behavior
        // keeps the toolbar fixed instead of scrolling away with the content.
        if (toolbar != null && appBar != null) {
            final AppBarLayout.LayoutParams appBarParams =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            final CoordinatorLayout.LayoutParams coordParams =
                    (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            appBarParams.setScrollFlags(0);
            coordParams.setBehavior(null);
            appBar.setLayoutParams(coordParams);
        }
        FloatingActionButton fabSub = findViewById(R.id.kubSubFab);
        fabSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap passes -1 or +1 to the fragment, which onStart has already assigned by
                // the time the screen can be tapped.
                kubFragment.adjustCount(-1);
            }
        });
        FloatingActionButton fabAdd = findViewById(R.id.kubFabAdd);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kubFragment.adjustCount(1);
            }
        });

        // Обеспечение возможности возврата
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kub_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up saves first and leaves only after a successful save, unlike back, which asks for
            // confirmation instead of saving.
            saveAndExit(true);
            return true;
        }
        if (id == R.id.action_help_kub) {
            Intent intent = new Intent(this, HelpActivity.class);
            // The help id travels as the string "3", not as an int extra.
            intent.putExtra("help_id", String.valueOf(3));
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_save_kub) {
            saveAndExit(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so the field follows the fragment that is currently attached; the
        // cast requires it to be a KubFragment.
        kubFragment = (KubFragment) currentFragment();
    }
}
