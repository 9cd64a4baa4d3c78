/*
 * Shows the static help layout and nothing else; it keeps no state and starts nothing.
 */
package com.quarirex.selfie.activities;

import android.app.Activity;
import android.os.Bundle;

import com.quarirex.selfish.R;

/**
 * Opened from the help item of MainActivity's action bar.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
	}
}
