/*
 * Hosts a MeterEditorFragment through SingleFragmentActivity with the activity_meter_editor
 * layout, installs the editor toolbar as the action bar, and hides that bar when the stored layout
 * mode is "L" and shows it otherwise.
 */
package com.quaderen.sedelnikoff.mblite;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import app.galrenix.MeterEditorFragment;
import app.galrenix.SingleFragmentActivity;
import util.Preferences;

import java.util.Objects;

public class MeterEditorActivity extends SingleFragmentActivity {
    public Toolbar toolbar;

    @Override
    public Fragment createFragment() {
        return new MeterEditorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.toolbar_editor);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_editor);
        setSupportActionBar(toolbar);
        if (Preferences.getLayoutMode(MeterEditorActivity.this).equals("L")) {
            ActionBar actionBar = getSupportActionBar();
            // requireNonNull makes a missing action bar fail at once with a NullPointerException
            // instead of at hide or show.
            Objects.requireNonNull(actionBar);
            actionBar.hide();
        } else {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.show();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_meter_editor;
    }
}
