/*
 * Displays the welcome layout only; when it appears is decided by the caller.
 */
package com.quarirex.selfie.activities;

import android.app.Activity;
import android.os.Bundle;

import com.quarirex.selfish.R;

/**
 * Shown by MainActivity on the first run only.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen);
	}
}
