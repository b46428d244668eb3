/*
 * Activity that only shows the about layout, set once when it is created.
 */
package com.melrodex.irc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
