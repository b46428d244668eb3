/*
 * Checks the server list activity: the rows it starts with, adding and editing rows through the
 * edit activity, deleting a row together with its connection, the shortcut picker and the About
 * screen. Each test launches the list through Host and reads back what the rows display through
 * row.
 */
package com.melrodex.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ServerListTest extends Host {
	/** What row i of the list shows. */
	static String row(ServerSelect s, int i) {
		ListView l = s.getListView();
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6 })
			b.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText()).append('|');
		return b.toString();
	}

	static void fill(Activity e, int id, String text) {
		((EditText) e.findViewById(id)).setText(text);
	}

	@Test
	public void launcherListsTheSeededServers() throws Exception {
		ServerSelect s = launch();
		assertEquals(2, s.getListView().getCount());
		// The first seeded row has an empty server and nick, so those fields are empty between the
		// bars.
		assertEquals("|6667||android|#androidirc|Android IRC User|", row(s, 0));
		assertTrue(row(s, 1).startsWith("irc.freenode.net|6667|"));
		// Left before the service is connected
		Robolectric.buildActivity(ServerSelect.class).create().start().stop();
	}

	@Test
	public void newServerIsSavedOnlyWithServerAndPort() throws Exception {
		ServerSelect s = launch();
		s.findViewById(R.id.servernew).performClick();
		Activity e = Host.next(s);
		fill(e, R.id.Port, "6667");
		e.findViewById(R.id.Save).performClick();
		Host.back();
		// A row with only a port is not saved, so the count stays at the two seeded rows.
		assertEquals(2, s.getListView().getCount());

		s.findViewById(R.id.servernew).performClick();
		e = Host.next(s);
		fill(e, R.id.Server, "irc.example.org");
		fill(e, R.id.Port, "6697");
		fill(e, R.id.Nick, "zed");
		fill(e, R.id.User, "zuser");
		fill(e, R.id.Name, "Zed Z");
		fill(e, R.id.Channels, "#a #b");
		e.findViewById(R.id.Save).performClick();
		Host.back();
		assertEquals(3, s.getListView().getCount());
		assertEquals("irc.example.org|6697|zed|zuser|#a #b|Zed Z|", row(s, 2));
	}

	@Test
	public void editServerShowsTheRowAndSavesChanges() throws Exception {
		ServerSelect s = launch();
		Host.longPress(s.getListView(), s.getListView().getChildAt(1), "Edit Server");
		Activity e = Host.next(s);
		assertEquals("irc.freenode.net", ((EditText) e.findViewById(R.id.Server)).getText().toString());
		assertEquals("#android-chat", ((EditText) e.findViewById(R.id.Channels)).getText().toString());
		fill(e, R.id.Nick, "newnick");
		((CheckBox) e.findViewById(R.id.Ssl)).setChecked(true);
		// Back alone saves the edit, without Save being pressed.
		Host.back();
		assertEquals("irc.freenode.net|6667|newnick|android|#android-chat|Android IRC User|", row(s, 1));
		Host.longPress(s.getListView(), s.getListView().getChildAt(1), "Edit Server");
		assertTrue(((CheckBox) Host.next(s).findViewById(R.id.Ssl)).isChecked());
	}

	@Test
	public void deleteServerClosesItsConnectionAndRemovesOnlyThatRow() throws Exception {
		ServerSelect s = launch();
		IrcWindow w = Host.open("gone", "");
		Host.back();
		// The connected row is the third; deleting it must disconnect it and leave the seeded rows
		// in place.
		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Delete Server");
		assertEquals(2, s.getListView().getCount());
		assertTrue(row(s, 1).startsWith("irc.freenode.net|"));
		assertTrue(Host.service.sc.isEmpty());
		assertEquals(null, w.sc.listenThread);
	}

	@Test
	public void shortcutPickReturnsAnIntentForTheRow() throws Exception {
		// Started for a shortcut, the list returns a result instead of opening a window.
		ServerSelect s = (ServerSelect) Host.start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		ListView l = s.getListView();
		long id = l.getItemIdAtPosition(1);
		l.performItemClick(l.getChildAt(1), 1, id);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(s).getResultCode());
		Intent r = Shadows.shadowOf(s).getResultIntent();
		assertEquals("irc.freenode.net", r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("irc:" + id, open.getDataString());
		assertEquals(IrcWindow.class.getName(), Host.start(open).getClass().getName());
		new IrcDbAdapter(s).deleteServer(id);
		// Once the row is deleted, the same shortcut intent opens a window that finishes at once.
		assertTrue(Host.start(open).isFinishing());
	}

	@Test
	public void aboutOpensFromTheMenuWithTheAboutText() throws Exception {
		ServerSelect s = launch();
		Host.options(s, "About");
		Activity a = Host.next(s);
		ViewGroup root = a.findViewById(android.R.id.content);
		// The about text view is the first child of the layout's root view.
		TextView t = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		assertEquals(a.getString(R.string.about), t.getText().toString());
		assertTrue(t.getText().toString().startsWith("IRC\n"));
	}
}
