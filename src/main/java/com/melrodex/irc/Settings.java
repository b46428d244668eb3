/*
 * Preference screen for one saved connection, loading the settings layout into the per-row file
 * named below.
 */
package com.melrodex.irc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences of one connection. They are stored in the file that IrcWindow and ServerConnection
 * read: "com.melrodex.irc-" followed by the row id passed in the "id" extra.
 */
public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is set before the preferences are added, so they load from and save to
		// that row's file.
		getPreferenceManager().setSharedPreferencesName(
				"com.melrodex.irc-" + getIntent().getSerializableExtra("id"));
		addPreferencesFromResource(R.xml.settings);
	}
}
