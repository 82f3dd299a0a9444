package com.quaderen.sedelnikoff.mblite;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.WeakHashMap;

import unnamed.ViewportListener;
import unnamed.ViewportSpec;
import unnamed.InsetsApplier;
import unnamed.InsetsMarkerView;
import unnamed.Api21WindowStrategy;
import unnamed.Api26WindowStrategy;
import unnamed.Api28WindowStrategy;
import unnamed.Api29WindowStrategy;
import unnamed.Api30WindowStrategy;
import unnamed.Api35WindowStrategy;
import unnamed.ClickHandler;
import unnamed.WindowConstants;
import unnamed.WindowStrategy;
import unnamed.BaseActivity;
import unnamed.ViewTagStore;
import unnamed.WindowInsetsHelper;

public class AboutActivity extends BaseActivity {

	public static final int ZERO = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewportSpec statusBarSpec = new ViewportSpec(0, 0, new ViewportListener());
		ViewportSpec navigationBarSpec = new ViewportSpec(WindowConstants.defaultLightScrim, WindowConstants.defaultDarkScrim, new ViewportListener());
		View decorView = getWindow().getDecorView();

		// Pick the window strategy for the running API level once and cache it
		WindowStrategy strategy = WindowConstants.strategy;
		if (strategy == null) {
			int sdk = Build.VERSION.SDK_INT;
			// Thresholds are checked from highest down, so SDK 33 gets Api30WindowStrategy and any
			// level below 26 gets Api21WindowStrategy.
			if (sdk >= 35) {
				strategy = new Api35WindowStrategy();
			} else if (sdk >= 30) {
				strategy = new Api30WindowStrategy();
			} else if (sdk >= 29) {
				strategy = new Api29WindowStrategy();
			} else if (sdk >= 28) {
				strategy = new Api28WindowStrategy();
			} else if (sdk >= 26) {
				strategy = new Api26WindowStrategy();
			} else {
				strategy = new Api21WindowStrategy();
			}
			WindowConstants.strategy = strategy;
		}

		InsetsApplier applier = new InsetsApplier(strategy, statusBarSpec, navigationBarSpec, this, decorView);

		// Add a hidden marker view to the decor unless one is already there
		ViewGroup decorGroup = (ViewGroup) decorView;
		boolean hasMarker = false;
		for (int i = 0; i < decorGroup.getChildCount(); i++) {
			View child = decorGroup.getChildAt(i);
			if (child == null) {
				// A null child within the reported child count is treated as an out-of-range
				// index.
				throw new IndexOutOfBoundsException();
			}
			// Any decor child tagged with a WindowStrategy counts as the marker, so repeated calls
			// on the same decor add no second one.
			if (child.getTag() instanceof WindowStrategy) {
				hasMarker = true;
				break;
			}
		}
		if (!hasMarker) {
			Context context = decorGroup.getContext();
			View marker = new InsetsMarkerView(applier, context);
			// This tag is what the search above looks for; without it every call would add another
			// marker.
			marker.setTag(strategy);
			// Hidden and non-drawing, so the marker takes no layout space and paints nothing.
			marker.setVisibility(View.GONE);
			marker.setWillNotDraw(true);
			decorGroup.addView(marker);
		}
		// Runs after the marker is in place, even when an existing marker was found.
		applier.run();

		Window window = getWindow();
		strategy.applyTo(window);

		setContentView(R.layout.activity_about);

		View mainView = findViewById(R.id.main);
		ViewportListener insetsListener = new ViewportListener();
		// Touches the tag store so that it is initialised before the listener is set
		WeakHashMap viewTags = ViewTagStore.tags;
		WindowInsetsHelper.setInsetsListener(mainView, insetsListener);

		((TextView) findViewById(R.id.textView20)).setText(R.string.donat);

		findViewById(R.id.button_ok).setOnClickListener(new ClickHandler(ZERO, this));
	}

}
