/*
 * Hosts a ParamsFragment inside the activity_params layout that SingleFragmentActivity is given.
 * The toolbar is looked up only after super.onCreate has set that layout, and it is then installed
 * as the action bar.
 */
package com.quaderen.sedelnikoff.mblite;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.galrenix.ParamsFragment;
import app.galrenix.SingleFragmentActivity;

public class ParamsActivity extends SingleFragmentActivity {
    public Toolbar toolbar;

    @Override
    public Fragment createFragment() {
        return new ParamsFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar_params);
        setSupportActionBar(toolbar);
    }

}
