package com.melrodex.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WindowTest extends Host {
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

	static int colour(IrcWindow w, int tab) {
		return ((TextView) w.adapter.getView(tab, null, w.g)).getCurrentTextColor();
	}

	@Test
	public void tabsSwitchMarkCloseAndClear() throws Exception {
		IrcWindow w = Host.open("tabber", "#a #b");
		Host.Peer bob = new Host.Peer("tabpeer");
		bob.send("JOIN #a");
		bob.send("PRIVMSG tabber :psst");
		Host.waitFor("query", () -> w.sc.channelsVector.size() == 4 && w.g.getChildCount() == 4);
		assertEquals("[(srv), #a, #b, tabpeer]", w.sc.channelsVector.toString());
		assertEquals("#b", ((TextView) w.adapter.getView(2, null, w.g)).getText());
		w.g.setSelection(2);
		Host.waitFor("#b shown", () -> w.tv.getText().toString().equals(Host.text(w, "#b")));
		for (int x : new int[] { 130, 270 }) {
			w.tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
			w.tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
			w.tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
			Host.idle();
			assertEquals(x < 200 ? 3 : 2, w.sc.currentTarget);
		}
		bob.send("PRIVMSG #a :anyone");
		Host.waitFor("yellow", () -> colour(w, 1) == Color.argb(255, 255, 255, 100));
		bob.send("PRIVMSG #a :tabber: you");
		Host.waitFor("red", () -> colour(w, 1) == Color.RED);
		assertEquals(Color.argb(150, 255, 255, 255), colour(w, 3));

		Host.longPress(w.g, w.g.getChildAt(1), "Clear");
		assertEquals("", Host.text(w, "#a"));
		Host.longPress(w.g, w.g.getChildAt(2), "Close");
		assertEquals("[(srv), #a, tabpeer]", w.sc.channelsVector.toString());
		w.g.showContextMenuForChild(w.g.getChildAt(0));
		assertEquals("[Clear]", Host.titles().toString());
	}

	@Test
	public void historyWalksBackAndForward() throws Exception {
		IrcWindow w = Host.open("hist", "");
		for (String l : new String[] { "one", "two", "three" })
			Host.type(w, l);
		w.et.setText("draft");
		String seen = "";
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN }) {
			w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			seen += w.et.getText() + " ";
		}
		assertEquals("three two three draft ", seen);
	}

	@Test
	public void controlCodesBecomeSpansAndLinksAreClickable() throws Exception {
		IrcWindow w = Host.open("styler", "#s");
		Host.waitFor("#s shown", () -> w.sc.channelsVector.get(w.sc.currentTarget).equals("#s"));
		Host.type(w, "\u0002bold\u0002 \u0016inv\u0016 \u001funder\u000f see http://example.com/x");
		Spanned t = (Spanned) w.tv.getText();
		String s = t.toString();
		assertTrue(s, s.contains("<@styler> bold inv under see http://example.com/x\n"));
		assertEquals(Typeface.BOLD, t.getSpans(s.indexOf("bold"), s.indexOf("bold") + 4, StyleSpan.class)[0].getStyle());
		assertEquals(0xffcccccc, t.getSpans(s.indexOf("inv"), s.indexOf("inv") + 3, BackgroundColorSpan.class)[0].getBackgroundColor());
		assertEquals(0xff00bbbb, t.getSpans(s.indexOf("under"), s.indexOf("under") + 5, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(0, t.getSpans(s.indexOf("see"), s.indexOf("see") + 3, ForegroundColorSpan.class).length);
		assertEquals("http://example.com/x", t.getSpans(s.indexOf("http"), s.length() - 1, URLSpan.class)[0].getURL());
		assertTrue(w.tv.getMovementMethod() instanceof LinkMovementMethod);
	}

	static String users(IrcWindow w) {
		String s = "";
		for (int i = 0; i < w.ul.getCount(); i++)
			s += w.ul.getItemAtPosition(i) + (w.ul.isItemChecked(i) ? "* " : " ");
		return s;
	}

	@Test
	public void userListSortsFollowsEventsAndToggles() throws Exception {
		IrcWindow w = Host.open("lead", "#u");
		Host.waitFor("names", () -> w.sb.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, w.ul.getVisibility());
		w.sb.performClick();
		assertEquals(View.VISIBLE, w.ul.getVisibility());
		assertEquals("@lead ", users(w));
		for (String n : new String[] { "zed", "amy", "vic", "bo" })
			new Host.Peer(n).send("JOIN #u");
		Host.waitFor("joins", () -> w.ul.getCount() == 5);
		Host.type(w, "/voice vic");
		Host.type(w, "/halfop amy");
		Host.type(w, "/op zed");
		Host.waitFor("modes", () -> users(w).equals("@lead @zed %amy +vic bo "));
		Host.peers.get(0).send("NICK zz");
		Host.peers.get(1).send("QUIT :bye");
		Host.peers.get(2).send("PART #u");
		Host.type(w, "/kick bo out");
		Host.waitFor("nick, quit, part, kick", () -> users(w).equals("@lead @zz "));
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Host.idle();
		assertEquals(View.INVISIBLE, w.ul.getVisibility());
	}

	@Test
	public void userListMenuActsOnTheCheckedUsers() throws Exception {
		long id = Host.row("boss", "#c", "", false);
		Host.prefs(id).edit().putBoolean("userlistshow", true).putBoolean("userlistdeselectaftercmd", true).commit();
		IrcWindow w = Host.open(id);
		new Host.Peer("ann").send("JOIN #c");
		new Host.Peer("ben").send("JOIN #c");
		Host.waitFor("joins", () -> users(w).equals("@boss ann ben "));
		w.ul.performItemClick(null, 0, 0);
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		w.ul.performItemClick(null, 2, 2);
		assertEquals("@boss* ann* ben* ", users(w));
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));
		w.ul.performItemClick(null, 1, 1);
		assertEquals("@boss ann* ben ", users(w));
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		w.sc.oStream = new PrintStream(sent);
		String[][] acts = { { "Mode", "+o (Op)" }, { "Kick" }, { "Ban" }, { "Other", "Whois" }, { "Other", "Version" }, { "Other", "Ping" } };
		for (String[] act : acts) {
			w.ul.setItemChecked(1, true);
			w.ul.setItemChecked(2, true);
			w.ul.getOnItemLongClickListener().onItemLongClick(w.ul, null, 1, 1);
			Host.idle();
			assertEquals("Command: 2 users", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			Host.pick(act);
			assertEquals("@boss ann ben ", users(w));
		}
		assertEquals("MODE #c +oo ann ben\r\n"
				+ "KICK #c ann :-\u0002a\u0002- \r\nKICK #c ben :-\u0002a\u0002- \r\n"
				+ "MODE #c -o+b ann *!*~peer@127.0.0.1\r\nKICK #c ann :-\u0002a\u0002- \r\n"
				+ "MODE #c -o+b ben *!*~peer@127.0.0.1\r\nKICK #c ben :-\u0002a\u0002- \r\n"
				+ "WHOIS ann ann\r\nWHOIS ben ben\r\n"
				+ "PRIVMSG ANN :\u0001VERSION\u0001\r\nPRIVMSG BEN :\u0001VERSION\u0001\r\n",
				sent.toString().replaceAll("(PRIVMSG [A-Z]+ :\u0001PING \\d+\u0001|PONG :[^\r]*)\r\n", ""));
		assertTrue(sent.toString().contains("PRIVMSG BEN :\u0001PING "));

		Host.prefs(id).edit().putBoolean("userlisthideaftercmd", true).commit();
		w.ul.setItemChecked(2, true);
		w.ul.getOnItemLongClickListener().onItemLongClick(w.ul, null, 2, 2);
		Host.pick("Clear");
		assertEquals("@boss ann ben ", users(w));
		w.ul.setItemChecked(2, true);
		w.ul.getOnItemLongClickListener().onItemLongClick(w.ul, null, 2, 2);
		Host.pick("Message");
		assertEquals(View.INVISIBLE, w.ul.getVisibility());
		assertTrue(w.sc.channelsVector.contains("ben"));
		w.showChan("#c");
		w.sb.performClick();
		w.ul.getOnItemLongClickListener().onItemLongClick(w.ul, null, 0, 0);
		Host.pick("Hide");
		assertEquals(View.INVISIBLE, w.ul.getVisibility());
	}

	static String latest(NotificationManager nm) {
		return shadowOf(nm).getNotification(R.string.app_name).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void linesToMeNotifyAndTheNotificationOpensTheirWindow() throws Exception {
		IrcWindow w = Host.open("nota", "#n #m");
		Host.Peer pm = new Host.Peer("pmer");
		pm.send("JOIN #n,#m");
		Host.see(w, "#m", "Join: pmer");
		w.showChan(w.WIN_SERV);
		NotificationManager nm = (NotificationManager) w.getSystemService(Context.NOTIFICATION_SERVICE);
		pm.send("PRIVMSG nota :private");
		Host.see(w, "pmer", "<pmer> private");
		assertEquals("<pmer> private", latest(nm));
		pm.send("PRIVMSG #n :nota: one");
		pm.send("PRIVMSG #m :nota: two");
		Host.waitFor("channel lines", () -> latest(nm).equals("<#m:pmer> nota: two"));
		assertEquals(2, Host.service.NotifyQueue.size());
		Intent i = shadowOf(shadowOf(nm).getNotification(R.string.app_name).contentIntent).getSavedIntent();

		IrcWindow opened = (IrcWindow) Host.start(i);
		assertEquals(w.id, opened.id);
		assertEquals("#m", opened.sc.channelsVector.get(opened.sc.currentTarget));
		assertEquals("<#n:pmer> nota: one", latest(nm));
		opened.showChan("#n");
		assertTrue(Host.service.NotifyQueue.isEmpty());
	}

	@Test
	public void serverEventsShowInTheirWindows() throws Exception {
		Host.Peer chief = new Host.Peer("chief");
		for (String l : new String[] { "JOIN #e", "TOPIC #e :the topic", "MODE #e +k key", "MODE #e +b *!*@banned", "AWAY :at lunch" })
			chief.send(l);
		chief.expect(" 306 ");
		IrcWindow w = Host.open("evt", "");
		Host.type(w, "/join #e key");
		Host.see(w, "#e", "*** the topic\n", "*** Topic set by chief on ", "Joined in", "*** Mode #e +k key\n");
		assertEquals("~peer@127.0.0.1", w.sc.channels.find("#e").users.find("chief").userhost);
		Host.type(w, "/mode +b");
		Host.type(w, "/msg chief hi");
		chief.send("NOTICE evt :\u0001VERSION v9\u0001");
		chief.send("NOTICE evt :\u0001FINGER\u0001");
		chief.send("NOTICE evt :\u0001PING " + (System.currentTimeMillis() - 5) + "\u0001");
		Host.see(w, w.WIN_SERV, "*** VERSION reply from chief: v9\n", "*** CTCP FINGER reply from chief\n", "*** PING reply from chief: ");
		Host.see(w, "#e", "*** Ban: *!*@banned set by chief");
		Host.see(w, "chief", "*** at lunch\n");

		chief.lines.clear();
		chief.send("KICK #e evt :out");
		chief.expect(":evt!~Android@127.0.0.1 JOIN :#e");
		Host.see(w, "#e", "*** chief kicked evt: out\n");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		w.sc.oStream = new PrintStream(sent);
		Host.prefs(w.id).edit().putBoolean("rejoin", false).commit();
		chief.send("KICK #e evt :again");
		Host.see(w, "#e", "kicked evt: again");
		assertFalse(sent.toString().contains("JOIN"));
		w.sc.parse(":chief!~peer@127.0.0.1 MODE #e +ok gone key2");
		assertEquals("key2", w.sc.channels.find("#e").key);
	}
}
