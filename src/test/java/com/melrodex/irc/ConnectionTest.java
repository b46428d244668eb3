/*
 * Exercises the connection life cycle against the local IRC server: registration with a row's
 * channels and start lines, TLS, nick collisions, reconnection after a kill, a stalled server or a
 * reset, and the window and list menus that disconnect, reconnect and close. Each test saves a
 * row, opens its window through Host, then waits on the text the window shows or on the
 * connection's fields. Reconnections are counted by how often "Connected to:" appears in the
 * server tab.
 */
package com.melrodex.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionTest extends Host {
	/**
	 * Counts matches by splitting on the quoted text with limit -1, so a trailing match still
	 * leaves an empty last piece: "aXbX" split on "X" gives a, b and an empty string, three
	 * pieces, so two matches.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void tappedRowRegistersJoinsAndRunsItsCommands() throws Exception {
		Host.row("opener", "#a #b", "/join #c\n/msg opener hi", false);
		ServerSelect s = Host.launch();
		ListView l = s.getListView();
		// The new row is the third, after the two rows the list starts with.
		l.performItemClick(l.getChildAt(2), 2, l.getItemIdAtPosition(2));
		IrcWindow w = (IrcWindow) Host.next(s);
		// Five tabs: the server tab, #a and #b from the row, #c from the first start line and a
		// query with opener from the second.
		Host.waitFor("channels and run lines", () -> w.sc != null && w.sc.channelsVector.size() == 5);
		assertEquals("[(srv), #a, #b, #c, opener]", w.sc.channelsVector.toString());
		String srv = Host.text(w, w.WIN_SERV);
		assertTrue(srv, srv.contains("*** Connected to: irc.test\n") && srv.contains("*** - Hello from the local test server\n"));
		Host.see(w, "opener", "<opener> hi");
	}

	@Test
	public void sslRowConnectsOverTls() throws Exception {
		IrcWindow w = Host.open(Host.row("secure", "#s", "", true));
		assertTrue(w.sc.ircSock instanceof javax.net.ssl.SSLSocket);
		Host.see(w, "#s", "Join: secure");
		// The certificate names 127.0.0.1, not localhost
		long other = new IrcDbAdapter(w).createServer("localhost", "" + Host.port(1), "secret", "misnamed", "", "", "", "", true);
		IrcWindow v = (IrcWindow) Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("irc:" + other)));
		// The wait ends on either outcome, so a refused handshake is seen as a write error instead
		// of a timeout.
		Host.waitFor("handshake", () -> v.sc != null && (v.sc.connected || Host.text(v, v.WIN_SERV).contains("Write error.")));
		assertFalse(v.sc.connected);
	}

	@Test
	public void nickInUseRetriesAndServerPingIsAnswered() throws Exception {
		// The peer takes the nick first, so the window must register under dup with an underscore
		// added.
		new Host.Peer("dup");
		IrcWindow w = Host.open("dup", "");
		assertEquals("dup_", w.sc.nick);
		assertTrue(Host.text(w, w.WIN_SERV).contains("*** Nick dup is Unavailable.\n*** Using Nick: dup_\n"));
		// Host sets the server's PingTimeout to 3, so its PING arrives within seconds.
		Host.see(w, w.WIN_SERV, "*** PING (irc.test)? PONG!");
	}

	@Test
	public void closedOrSilentServerIsReconnected() throws Exception {
		IrcWindow w = Host.open("alive", "");
		// Lowers the window's ping delay so the stalled server below is detected within the test's
		// wait.
		w.sc.pingDelay = 1;
		Host.Peer op = new Host.Peer("killer");
		op.send("OPER op op");
		// 381 is the reply confirming operator status, which KILL requires.
		op.expect(" 381 ");
		op.send("KILL alive :go away");
		Host.waitFor("reconnect", () -> count(Host.text(w, w.WIN_SERV), "Connected to:") == 2);
		String pid = System.getProperty("irc.pid");
		// Stopping the server process leaves the socket open but silent, so only the client's own
		// timeout can notice it; the finally resumes the server even if the wait fails, or later
		// tests would find it stopped.
		Host.run(null, "kill", "-STOP", pid);
		try {
			Host.see(w, w.WIN_SERV, "*** Connection timed out.  No response for ");
		} finally {
			Host.run(null, "kill", "-CONT", pid);
		}
		Host.waitFor("reconnect", () -> count(Host.text(w, w.WIN_SERV), "Connected to:") == 3);

		// A server that resets the connection, then takes the next one
		try (ServerSocket reset = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			AtomicInteger accepted = new AtomicInteger();
			new Thread(() -> {
				try {
					Socket s = reset.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					in.readLine(); // NICK
					in.readLine(); // USER
					s.setSoLinger(true, 0);
					s.close();
					accepted.incrementAndGet();
					reset.accept().close();
					accepted.incrementAndGet();
				} catch (Exception e) {
				}
			}).start();
			long id = new IrcDbAdapter(w).createServer("127.0.0.1", "" + reset.getLocalPort(), "", "reset", "", "", "", "", false);
			Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("irc:" + id)));
			Host.waitFor("reconnect after a reset", () -> accepted.get() == 2);
		}
	}

	@Test
	public void windowMenuDisconnectsReconnectsAndCloses() throws Exception {
		long id = Host.row("menu", "#m", "", false);
		// The quit message is read from the row's preferences, and bob sees it in the QUIT the
		// server relays.
		Host.prefs(id).edit().putString("quitmsg", "see you").commit();
		IrcWindow w = Host.open(id);
		Host.Peer bob = new Host.Peer("watcher");
		bob.send("JOIN #m");
		bob.expect("JOIN :#m");
		Host.options(w, "Disconnect");
		bob.expect("- Android IRC 1.0 see you");
		// Disconnect stops the listener thread and drops the service's lock.
		assertNull(w.sc.listenThread);
		assertNull(Host.service.wl);
		Host.options(w, "Reconnect");
		Host.waitFor("reconnect", () -> count(Host.text(w, w.WIN_SERV), "Connected to:") == 2);
		// After reconnecting, the first menu item offers Disconnect again.
		assertEquals("Disconnect", Host.options(w, null).getItem(0).getTitle());
		Host.options(w, "Close");
		assertTrue(w.isFinishing());
		// Close finishes the window and removes its connection from the service.
		assertTrue(Host.service.sc.isEmpty());
	}

	@Test
	public void serverListMenusFollowTheConnection() throws Exception {
		long id = Host.row("lister", "", "", false);
		ServerSelect s = Host.launch();
		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Connect");
		IrcWindow w = (IrcWindow) Host.next(s);
		Host.waitFor("connection", () -> w.sc != null && w.sc.connected);
		Host.back();
		// With the window gone back to the list, the row's menu acts on the service's connection.
		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Disconnect");
		ServerConnection sc = Host.service.getServerConnection(id);
		assertNull(sc.listenThread);
		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Reconnect");
		// Reconnect from the list also opens the row's window by its irc: URI.
		assertEquals("irc:" + id, shadowOf(s).getNextStartedActivity().getDataString());
		Host.waitFor("reconnect", () -> count(Host.text(w, w.WIN_SERV), "Connected to:") == 2);
		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Close");
		assertTrue(Host.service.sc.isEmpty());

		Host.longPress(s.getListView(), s.getListView().getChildAt(2), "Connect");
		IrcWindow w2 = (IrcWindow) Host.next(s);
		Host.waitFor("connection", () -> w2.sc != null && w2.sc.connected);
		Host.back();
		// Exit IRC stops the service and, with it, the listener of the connection still open.
		Host.options(s, "Exit IRC");
		assertTrue(shadowOf(Host.service).isStoppedBySelf());
		assertFalse(w2.sc.listenThread != null);
	}

	@Test
	public void cameraKeyOpensTheOtherConnectedServer() throws Exception {
		IrcWindow first = Host.open("cam1", "");
		IrcWindow second = Host.open("cam2", "");
		Host.waitFor("both registered", () -> first.sc.connected && second.sc.connected);
		// With two registered connections, the camera key in one starts a window for the other,
		// carrying that row's id.
		second.et.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_CAMERA));
		Intent i = shadowOf(second).getNextStartedActivity();
		assertEquals(first.id.longValue(), i.getLongExtra("id", -1));
		assertEquals(IrcWindow.class.getName(), Host.start(i).getClass().getName());
	}

	@Test
	public void wakeLockFollowsTheWindowAndWifiLockTheListeners() throws Exception {
		long id = Host.row("locks", "", "", false);
		Host.prefs(id).edit().putBoolean("wakelock", true).commit();
		IrcWindow w = Host.open(id);
		// With the wakelock preference on, the window holds its own lock and the service holds its
		// lock while a connection listens; /quit drops the service's and leaving the window
		// releases the window's.
		assertTrue(w.wl.isHeld());
		assertTrue(Host.service.wl.isHeld());
		Host.type(w, "/quit");
		assertNull(Host.service.wl);
		Host.back();
		assertFalse(w.wl.isHeld());
	}
}
