/*
 * Command-line entry that runs the app interactively. main passes the arguments, and a queue of
 * timed lines from standard input, through system properties to the single test, which JUnit runs.
 * run adds and opens a server row as a user would, then loops. It types queued lines once the
 * connection is registered, keeping their original spacing, and echoes new complete lines of the
 * chat view to standard output, heading each tab change with the tab's name.
 */
package com.melrodex.irc;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host from a terminal (see README): server port nick [channels].
 * It does the phone's part only: it opens the launcher's activity, types the arguments into a new
 * server, taps its row, prints what the chat view shows, and types each line of standard input
 * into the input box.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// JUnit runs the test without arguments, so they travel in a system property joined by
		// newlines.
		System.setProperty("irc.start", String.join("\n", args));
		// Each line is kept with the time it was read, so that it is typed with the same pause after
		// the line before it as on standard input; the first once the window shows the connection
		// registered, as a user would wait for.
		LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String l; (l = in.readLine()) != null; )
					input.add(System.currentTimeMillis() + " " + l);
			} catch (Exception e) {
			}
			// A NUL line marks the end of input; the test stops when it reaches it.
			input.add(System.currentTimeMillis() + " \0");
		});
		reader.setDaemon(true);
		reader.start();
		// The queue is stored as an object in the properties, so the test can take lines from it.
		System.getProperties().put("irc.input", input);
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		// Robolectric leaves its main thread running.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("irc.start").split("\n");
		Host.service();
		ServerSelect select = Host.launch();
		select.findViewById(R.id.servernew).performClick();
		Activity edit = Host.next(select);
		int[] fields = { R.id.Server, R.id.Port, R.id.Nick, R.id.Channels };
		// Arguments fill server, port, nick and channels in that order; missing ones leave fields
		// empty and extra ones are ignored.
		for (int i = 0; i < args.length && i < fields.length; i++)
			((EditText) edit.findViewById(fields[i])).setText(args[i]);
		edit.findViewById(R.id.Save).performClick();
		Host.back();
		ListView list = select.getListView();
		// The saved row is the last in the list.
		int row = list.getCount() - 1;
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		IrcWindow w = (IrcWindow) Host.next(select);

		@SuppressWarnings("unchecked")
		LinkedBlockingQueue<String> input = (LinkedBlockingQueue<String>) System.getProperties().get("irc.input");
		String shown = null, next = null;
		int printed = 0;
		long typedAt = 0, readAt = -1;
		while (true) {
			if (next == null && w.sc != null && w.sc.connected)
				next = input.poll(20, TimeUnit.MILLISECONDS);
			if (next != null) {
				long at = Long.parseLong(next.substring(0, next.indexOf(' ')));
				// The first line is typed at once; each later one waits until as much time has
				// passed since the last typing as passed between their reads, so lines read at
				// 1000 and 1500 ms are typed at least 500 ms apart.
				if (readAt < 0 || System.currentTimeMillis() - typedAt >= at - readAt) {
					String line = next.substring(next.indexOf(' ') + 1);
					if (line.equals("\0"))
						break;
					Host.type(w, line);
					typedAt = System.currentTimeMillis();
					readAt = at;
					next = null;
				} else
					Thread.sleep(20);
			}
			Host.idle();
			if (w.sc != null && w.sc.channelsVector.size() > 0) {
				String name = w.sc.channelsVector.get(w.sc.currentTarget);
				// A new current tab prints its name and restarts printing from the start of its
				// text.
				if (!name.equals(shown)) {
					System.out.println("[" + name + "]");
					shown = name;
					printed = 0;
				}
			}
			String text = w.tv.getText().toString();
			// Only complete lines are printed; if the text became shorter than what was already
			// printed, printing starts over from the beginning.
			int end = text.lastIndexOf('\n') + 1;
			if (end < printed)
				printed = 0;
			if (end > printed) {
				System.out.print(text.substring(printed, end));
				System.out.flush();
				printed = end;
			}
		}
		Host.options(w, "Close");
	}
}
