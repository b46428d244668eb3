/*
 * Drives typed input through a connected window and checks both what the server relays to a second
 * client and what the window's tabs show. Each test starts with the window joined to #t and a peer
 * named bob in that channel, so channel commands have a target and a member. The first test reads
 * the lines as bob receives them from the server. The second taps the window's outgoing stream to
 * compare the raw lines it writes.
 */
package com.melrodex.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class CommandsTest extends Host {
	IrcWindow w;
	Host.Peer bob;

	@Before
	public void setUp() throws Exception {
		w = Host.open("me", "#t");
		bob = new Host.Peer("bob");
		bob.send("JOIN #t");
		// Waiting for bob's join in the tab makes sure the window knows bob before any test sends
		// a command about him.
		Host.see(w, "#t", "*** Join: bob (~peer@127.0.0.1)");
	}

	@Test
	public void chatAndCommandsReachThePeerAndShowInTheWindow() throws Exception {
		Host.type(w, "hello");
		// The server relays the line to bob with the sender's full prefix, while the window shows
		// it as <@me> because me holds operator status in #t.
		bob.expect(":me!~Android@127.0.0.1 PRIVMSG #t :hello");
		Host.type(w, "/me waves");
		// /me is sent as a CTCP ACTION, with the \001 delimiters on both sides.
		bob.expect("PRIVMSG #t :\001ACTION waves\001");
		bob.send("PRIVMSG #t :hi all");
		bob.send("PRIVMSG #t :\001ACTION nods\001");
		// Waiting for bob's last line means his plain message has arrived too, since the server
		// relays them in order.
		Host.see(w, "#t", "* bob nods");
		String t = Host.text(w, "#t");
		assertTrue(t, t.contains("<@me> hello\n") && t.contains("* me waves\n") && t.contains("<bob> hi all\n"));

		Host.type(w, "/ctcp bob time");
		bob.expect("PRIVMSG bob :\001time\001");
		Host.type(w, "/notice bob psst");
		bob.expect("NOTICE bob :psst");
		assertTrue(Host.text(w, "bob"), Host.text(w, "bob").contains("-me- psst"));
		// A /msg with no target, or an empty one, must not stop the connection; the listener
		// thread still running afterwards is what the later assertion checks.
		Host.type(w, "/msg");
		Host.type(w, "/msg ");
		Host.type(w, "/msg bob yo");
		bob.expect("PRIVMSG bob :yo");
		// A private message opens a tab named after bob, whose first line gives his user and host.
		Host.see(w, "bob", "*** bob (~peer@127.0.0.1)");
		assertTrue(w.sc.listenThread.isAlive());

		bob.send("PRIVMSG me :\001VERSION\001");
		bob.expect("NOTICE bob :\001VERSION Android IRC for Android v1.0\001");
		Host.see(w, w.WIN_SERV, "*** CTCP VERSION from bob (~peer@127.0.0.1) to me");

		// /op acts on the current target, so it is set back to #t first.
		w.sc.currentTarget = w.sc.channelsVector.indexOf("#t");
		Host.type(w, "/op bob");
		bob.expect("MODE #t +o bob");
		bob.send("NICK bobby");
		Host.see(w, "#t", "*** bob -> bobby");
		assertTrue(Host.text(w, "#t").contains("*** me sets mode +o bob"));
		// The ban mask is built from the renamed nick's user and host, which shows the window
		// tracked the nick change.
		Host.type(w, "/kickban bobby gone");
		bob.expect("MODE #t +b *!*~peer@127.0.0.1");
		bob.expect("KICK #t bobby :gone");
		Host.see(w, "#t", "*** me kicked bobby: gone");
	}

	@Test
	public void everyCommandNameSendsItsLine() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Every chunk written is copied into sent before going to the real stream; sent is reset
		// before each command, so each check sees only that command's bytes.
		w.sc.oStream = new FilterOutputStream(w.sc.oStream) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				sent.write(b, off, len);
				out.write(b, off, len);
			}
		};
		// ngircd answers about three commands a second: the parts, which wait for its JOIN, go first.
		for (String part : new String[] { "/wc", "/close", "/leave", "/part" }) {
			// Each PART is typed only after the window shows #p, so it goes out after the server
			// confirmed the join.
			Host.type(w, "/join #p");
			Host.waitFor("#p shown", () -> w.sc.channelsVector.get(w.sc.currentTarget).equals("#p"));
			sent.reset();
			Host.type(w, part);
			assertEquals(part, "PART #p\r\n", sent.toString());
		}
		// Each case is what is typed and, after the bar, a part of what must be sent; a trailing
		// CR LF pins where the line ends, so /op bob must send nothing after bob.
		String[] cases = {
			"/msg bob a|PRIVMSG bob :a", "/query bob a|PRIVMSG bob :a",
			"/ctcp bob time|PRIVMSG BOB :\001time\001", "/mode +n|MODE #t +n",
			"/k bob|KICK #t bob :", "/kick bob why|KICK #t bob :why", "/quote AWAY|AWAY",
			"/ver bob|PRIVMSG BOB :\001VERSION\001", "/version bob|PRIVMSG BOB :\001VERSION\001",
			"/join u|JOIN #u", "/umode +i|MODE me +i",
			"/kb bob|MODE #t -o+b bob *!*~peer@127.0.0.1", "/kickban bob|MODE #t -o+b bob *!*~peer@127.0.0.1",
			"/b bob|MODE #t -o+b bob *!*~peer@127.0.0.1", "/ban bob|MODE #t -o+b bob *!*~peer@127.0.0.1",
			"/ub *!*@x|MODE #t -b *!*@x", "/unban *!*@x|MODE #t -b *!*@x",
			"/op bob|MODE #t +o bob\r\n", "/o bob|MODE #t +o bob\r\n", "/do bob|MODE #t -o bob\r\n", "/deop bob|MODE #t -o bob\r\n",
			"/voice bob|MODE #t +v bob\r\n", "/v bob|MODE #t +v bob\r\n", "/devoice bob|MODE #t -v bob\r\n", "/dv bob|MODE #t -v bob\r\n",
			"/halfop bob|MODE #t +h bob\r\n", "/h bob|MODE #t +h bob\r\n", "/dehalfop bob|MODE #t -h bob\r\n", "/dh bob|MODE #t -h bob\r\n",
			"/wii bob|WHOIS bob bob", "/wi bob|WHOIS bob", "/p bob|PRIVMSG BOB :\001PING ", "/ping bob|PRIVMSG BOB :\001PING ",
			"/n bob a|NOTICE bob :a", "/notice bob a|NOTICE bob :a", "/me a|PRIVMSG #t :\001ACTION a\001",
			"/away back soon|away back soon" };
		for (String c : cases) {
			String[] typed = c.split("\\|");
			// Showing #t before each command makes channel commands act on #t, even after /msg or
			// /query opened another tab.
			w.showChan("#t");
			sent.reset();
			Host.type(w, typed[0]);
			assertTrue(typed[0] + " sent " + sent, sent.toString().contains(typed[1]));
		}
		w.showChan("#t");
		for (String scan : new String[] { "/names", "/scan", "/s", "/." }) {
			// The tab is cleared so the assertion sees only the listing: me with its operator
			// mark, then bob.
			w.sc.channels.find("#t").clear();
			Host.type(w, scan);
			assertEquals(scan, "*** @me\n*** bob\n", Host.text(w, "#t"));
		}
	}
}
