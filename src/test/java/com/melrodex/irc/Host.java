/*
 * Test harness that plays Android's part under Robolectric and supplies a real IRC server. start,
 * next and back keep a stack of activity controllers and move them through pause, stop, restart
 * and result delivery in the order the platform uses. waitFor, see and Peer.expect all idle the
 * main looper while they poll, since work the app posts there runs only then. port starts one
 * server per JVM on first use and keeps its ports and process id in system properties for every
 * later test.
 */
package com.melrodex.irc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part that Robolectric leaves out: it creates ServerService and hands its binder to
 * bindService, starts the activities the app asks for, and keeps the main looper running while
 * it waits. Tests also get a local ngircd (started once per JVM) and plain-socket peers. Test
 * classes extend it: each test gets a new service, and what it left connected is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	/**
	 * The service of the running test, replaced by service() before each one.
	 */
	public static ServerService service;
	/**
	 * Activities opened through start, oldest first; the last one is on top.
	 */
	static List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Peers to close after each test.
	 */
	static List<Peer> peers = new ArrayList<>();

	@Before
	public void createService() {
		service();
	}

	/** Disconnects what a test left connected. */
	@After
	public void tearDown() {
		if (service != null)
			for (ServerConnection s : service.sc)
				s.disconnect();
		// Closing a peer's socket makes its reader's readLine fail, which ends that thread.
		for (Peer p : peers)
			p.close();
		peers.clear();
	}

	/** Creates the service and answers bindService with its binder. */
	public static ServerService service() {
		// The stack is cleared so no activity of the previous test stays on it.
		stack.clear();
		service = Robolectric.setupService(ServerService.class);
		Application app = RuntimeEnvironment.getApplication();
		// Makes bindService for ServerService hand out this service's binder, so activities reach
		// the same instance the test reads.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServerService.class), service.onBind(null));
		return service;
	}

	/** Starts the activity that the manifest resolves for the intent, over the current one. */
	public static Activity start(Intent intent) throws Exception {
		// An implicit intent, such as a launcher or irc: URI intent, is resolved through the
		// manifest and made explicit.
		if (intent.getComponent() == null) {
			ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// The activity below is paused before the new one is set up and stopped after it, the
		// order the platform uses when one activity covers another.
		if (below != null)
			below.pause();
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		stack.add(c);
		if (below != null)
			below.stop();
		return c.get();
	}

	/** Opens the activity the launcher opens. */
	public static ServerSelect launch() throws Exception {
		return (ServerSelect) start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.melrodex.irc"));
	}

	/** Starts what the activity asked for, if anything. */
	public static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null ? null : start(i);
	}

	/** Closes the top activity once it has finished, handing its result to the one below. */
	public static void back() {
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		// An activity that has not finished is sent Back, which lets it save and set its result
		// before it is paused.
		if (!top.get().isFinishing())
			top.get().onBackPressed();
		top.pause();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			Activity below = c.get();
			ShadowActivity.IntentForResult asked = shadowOf(below).getNextStartedActivityForResult();
			// A result is delivered only when the activity below used startActivityForResult with
			// a request code of zero or more, since Android gives no result for a negative code.
			if (asked != null && asked.requestCode >= 0)
				shadowOf(below).receiveResult(asked.intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
			// The activity below comes back through restart and resume before the top one is
			// stopped and destroyed.
			c.restart().resume();
		}
		top.stop().destroy();
		idle();
	}

	/** Long-presses a child of the view (a list row, a tab) and picks items from the menu it shows. */
	public static void longPress(ViewGroup parent, View child, String... titles) {
		parent.showContextMenuForChild(child);
		idle();
		pick(titles);
	}

	/** Picks items from the shown menu, and from the submenus they open. */
	public static void pick(String... titles) {
		for (String title : titles) {
			// The dialog is looked up again for each title, so a title can pick from the submenu
			// the previous pick opened.
			ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			int i = titles().indexOf(title);
			l.performItemClick(l, i, i);
			idle();
		}
	}

	/** The titles of the shown menu. */
	public static List<String> titles() {
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> t = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			t.add(l.getAdapter().getItem(i).toString());
		return t;
	}

	/** Builds the activity's options menu as the menu key does and picks the item. */
	public static MenuBuilder options(Activity a, String title) {
		MenuBuilder m = new MenuBuilder(a);
		// onPrepareOptionsMenu runs after creation, so items that depend on the connection state
		// get their current titles.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		// With a null title nothing is picked, and the menu is returned for inspection.
		if (title != null)
			for (int i = 0; i < m.size(); i++)
				if (m.getItem(i).getTitle().toString().equals(title))
					m.performItemAction(m.getItem(i), 0);
		idle();
		return m;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for at most 20 seconds, idling first so the app's posted work has run
		// before the condition is checked.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types a line into the window's input box and presses Enter. */
	public static void type(IrcWindow w, String line) {
		w.et.setText(line);
		// Both the down and the up Enter events are sent, as a real key press produces.
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		w.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** The text of one of the window's tabs. */
	public static String text(IrcWindow w, String tab) {
		Channel c = w.sc.channels.find(tab);
		// A tab that does not exist yet reads as empty, so see can wait for it to appear.
		return c == null ? "" : c.channelText.toString();
	}

	/** Runs the main looper until the tab shows each of the lines. */
	public static void see(IrcWindow w, String tab, String... lines) {
		for (String line : lines)
			waitFor(line, () -> text(w, tab).contains(line));
	}

	/** Saves a row pointing at the local ngircd (whose password it carries) and returns its id. */
	public static long row(String nick, String channels, String run, boolean ssl) {
		return new IrcDbAdapter(RuntimeEnvironment.getApplication()).createServer("127.0.0.1",
				"" + port(ssl ? 1 : 0), "secret", nick, "", "", run, channels, ssl);
	}

	public static SharedPreferences prefs(long id) {
		// The same file name Settings uses for a row.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.melrodex.irc-" + id, 0);
	}

	/** Opens the row's window as ServerSelect does, and waits until it has joined the row's channels. */
	public static IrcWindow open(long id) throws Exception {
		IrcWindow w = (IrcWindow) start(new Intent(Intent.ACTION_VIEW, Uri.parse("irc:" + id)));
		// One tab for the server plus one per space-separated channel: "#a #b" gives 3 and an
		// empty string gives 1, which needs the isEmpty check because splitting an empty string
		// yields one element.
		int tabs = 1 + (w.channels.isEmpty() ? 0 : w.channels.split(" ").length);
		// End of MOTD marks registration as finished; the tab count then shows every channel was
		// joined.
		waitFor("welcome", () -> w.sc != null && text(w, w.WIN_SERV).contains("End of MOTD")
				&& w.sc.channelsVector.size() == tabs);
		return w;
	}

	public static IrcWindow open(String nick, String channels) throws Exception {
		return open(row(nick, channels, "", false));
	}

	/** The local ngircd's plain (0) and TLS (1) ports; the first call starts it. */
	public static synchronized int port(int which) {
		// The ports live in a system property, which the whole JVM shares, set only once the
		// server accepts connections; synchronized keeps two first calls from starting two
		// servers.
		if (System.getProperty("irc.ports") == null) {
			try {
				startServer();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return Integer.parseInt(System.getProperty("irc.ports").split(" ")[which]);
	}

	static void startServer() throws Exception {
		File dir = Files.createTempDirectory("ngircd").toFile();
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		int plain = freePort(), tls = freePort();
		run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
				"-addext", "subjectAltName=IP:127.0.0.1", "-keyout", "key.pem", "-out", "cert.pem");
		run(dir, "chmod", "644", "key.pem");
		run(dir, "keytool", "-importcert", "-noprompt", "-alias", "irc", "-file", "cert.pem",
				"-keystore", "trust.jks", "-storepass", "password");
		// The bundled configuration is adapted: the plain port is swapped in together with the
		// password, the ping timeout is shortened to 3, and a TLS section using the new
		// certificate is appended.
		String conf = new String(Host.class.getResourceAsStream("/ngircd.conf").readAllBytes())
				.replace("Ports = 6667", "Ports = " + plain + "\n\tPassword = secret")
				.replace("[Limits]", "[Limits]\n\tPingTimeout = 3")
				+ "[SSL]\n\tCertFile = " + dir + "/cert.pem\n\tKeyFile = " + dir + "/key.pem\n\tPorts = " + tls + "\n";
		Files.writeString(new File(dir, "ngircd.conf").toPath(), conf);
		Process p = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", dir + "/ngircd.conf")
				.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// A shutdown hook ends the server with the JVM; its process id is kept for tests that
		// pause it.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		System.setProperty("javax.net.ssl.trustStore", dir + "/trust.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "password");
		System.setProperty("irc.pid", "" + p.pid());
		// Waits until the TLS port accepts, up to about a hundred tries 50 ms apart, before
		// publishing the ports.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", tls)) {
				break;
			} catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
		System.setProperty("irc.ports", plain + " " + tls);
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, which is released again for the server
		// to take.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs a command in dir and waits for it. */
	public static void run(File dir, String... cmd) throws Exception {
		// Output is discarded; a non-zero exit status throws with the command line.
		if (new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0)
			throw new IllegalStateException(String.join(" ", cmd));
	}

	/** A second IRC client on a plain socket; what it reads is queued while the looper runs. */
	public static class Peer {
		Socket s;
		PrintWriter out;
		/**
		 * Every line the server sends, PINGs included, in arrival order.
		 */
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

		public Peer(String nick) throws Exception {
			s = new Socket("127.0.0.1", port(0));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new PrintWriter(s.getOutputStream(), true);
			peers.add(this);
			Thread t = new Thread(() -> {
				try {
					// Answers each PING with PONG and the rest of the line, so "PING :x" gets
					// "PONG :x"; reading ends when the socket closes.
					for (String l; (l = in.readLine()) != null; lines.add(l))
						if (l.startsWith("PING"))
							send("PONG" + l.substring(4));
				} catch (Exception e) {
				}
			});
			// A daemon thread, so it never keeps the JVM alive.
			t.setDaemon(true);
			t.start();
			send("PASS secret");
			send("NICK " + nick);
			send("USER peer x y :Peer");
			// 376 ends the MOTD, so the peer is registered by the time the constructor returns.
			expect(" 376 ");
		}

		public void send(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		/** Waits for a line that contains the text, and returns it. */
		public String expect(String text) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Lines that do not match are dropped, so a later expect cannot see a line
				// consumed here; the looper is idled between polls so the app keeps running.
				String l = lines.poll(20, TimeUnit.MILLISECONDS);
				if (l != null && l.contains(text))
					return l;
				idle();
			}
			throw new AssertionError("peer did not get " + text);
		}

		void close() {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}
}
