package com.quaderen.sedelnikoff.mblite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class AboutActivity extends AppCompatActivity {

	public static final int ZERO = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Transparent status bar, scrim under the navigation bar; content drawn behind both.
		EdgeToEdge.enable(this);

		setContentView(R.layout.activity_about);

		View mainView = findViewById(R.id.main);
		// The root is padded by the system bar insets so nothing sits under the bars.
		ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		((TextView) findViewById(R.id.textView20)).setText(R.string.donat);

		findViewById(R.id.button_ok).setOnClickListener(v -> finish());
	}

}
