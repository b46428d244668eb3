package com.melrodex.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
	@Before
	public void setUp() {
		Host.service();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void settingsFromTheWindowMenuChangeWhatTheConnectionDoes() throws Exception {
		IrcWindow w = Host.open("prefs", "");
		assertEquals("bob (u@h)", w.sc.fixHost("bob!u@h"));
		Host.options(w, "Settings");
		ListView l = ((PreferenceActivity) Host.next(w)).getListView();
		for (int i = 0; i < l.getCount(); i++)
			if ("hideuserhosts".equals(((Preference) l.getItemAtPosition(i)).getKey()))
				l.performItemClick(null, i, i);
		Host.back();
		assertTrue(Host.prefs(w.id).getBoolean("hideuserhosts", false));
		assertEquals("bob", w.sc.fixHost("bob!u@h"));
	}
}
