/*
 * Runs one IRC server session for the Android client: it turns lines from the listen thread into
 * window text, user-list changes and notifications, and turns typed input into IRC protocol lines.
 * The listen thread feeds each line to parse(), which sends prefixed lines to parseSrc() and the
 * rest to parseRaw(); the n* and handle* methods then update the Channels/Users model and queue
 * text through print(). Typed lines go through parseInput(), which dispatches to u* methods that
 * build commands for send(). channelsVector names the windows and currentTarget indexes the shown
 * one, and print() hands text to the UI thread through addText/addTarg under addTextLock.
 * reconnect() runs disconnect(), which stops the old listen thread, before connect() starts the
 * next one.
 */
package com.melrodex.irc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Selection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerConnection
{
	// Stores all connected Channels
	public Channels channels;
	/**
	 * Window names in display order; delChan() treats index 0 as the server window, and
	 * currentTarget is an index into this list.
	 */
	public Vector<String> channelsVector; // Synchronized access
	public Socket ircSock;
	/**
	 * Guards addText and addTarg. From the listen thread, print() waits on this object while more
	 * than three lines are queued; that wait ends on a notify of this object or an interrupt,
	 * which disconnect() sends.
	 */
	public Object addTextLock;
	public String userListLast;
	/**
	 * Parallel to addTarg: entry i of addTarg names the window for entry i of addText, and print()
	 * appends to both while holding addTextLock.
	 */
	public Vector<String> addText; // for print()
	public Vector<String> addTarg;
	/**
	 * Window names handed to the UI thread; showChan() appends one before each post of a show
	 * runnable.
	 */
	public Vector<String> showChan; // For showChan()
	/**
	 * Index into channelsVector of the shown window; many u* commands send to
	 * channelsVector.get(currentTarget), so it must stay a valid index.
	 */
	public int currentTarget;

	/**
	 * Typed lines with the newest at index 0; addToHistory() skips a line equal to the current
	 * newest entry.
	 */
	private Vector<String> history;
	/**
	 * Browsing position: -1 is the live input line, and 0 to size-1 is a history entry.
	 */
	private int historyCount;
	private String historyBuf; // input text saved while browsing history

	public Long id;

	public int channelBufSize = 10000;

	// Used to ping the server
	public long pingDelay=60;
	/**
	 * Seconds since the epoch of the last PONG, also set on RPL_WELCOME.
	 */
	public long pingLastPong=0;

	// Connection info
	protected String server;
	/**
	 * Our nick as the server knows it; set by handleWelcome(), nNick() and handleNickInUse(), and
	 * compared case-insensitively to recognise our own joins, parts, kicks and messages.
	 */
	protected String nick;

	// Misc
	public OutputStream oStream = null;

	// Flags
	protected boolean connected = false;
	protected boolean virgin = true; // Used to handle reconnect case
	/**
	 * A typed line that starts with this character is parsed as a command by parseInput().
	 */
	protected char cmdchar = '/';
	/**
	 * When false, sendNotification() posts nothing.
	 */
	protected boolean notify = true;
	protected int clickedChan = -1;
	/**
	 * Matches one USERHOST reply entry of the form nick[*]=+user@host or nick[*]=-user@host; group
	 * 1 is the nick and group 2 is user@host, so "bob*=+u@h" yields "bob" and "u@h".
	 */
	protected Pattern regexUserhost = Pattern.compile("([^ =*]+)\\*?=[+-]([^ ]+)");

	// ListenThread
	protected ListenThread listenThread;

	// Stored IrcWindow handler
	protected IrcWindow ircwindow;
	protected ServerService ss;
	protected IrcEventQueue q;
	/**
	 * Starts from the "userlistshow" preference and is flipped by toggleUserList().
	 */
	protected boolean showUserList;

	/**
	 * Builds empty queues, an empty history and the channel model; no thread is started until
	 * connect(). ctx must be non-null, because its prefs are read here.
	 */
	public ServerConnection(Long id, IrcWindow ctx, ServerService ss)
	{
		channels = new Channels(this);
		channelsVector = new Vector<String>();
		addTextLock = new Object();
		userListLast = null;
		addText = new Vector<String>();
		addTarg = new Vector<String>();
		showChan = new Vector<String>();
		history = new Vector<String>();
		historyCount = 0;
		this.id = null;
		listenThread = null;

		this.id = id;
		ircwindow = ctx;
		this.ss = ss;

		// Get user list pref
		showUserList = ircwindow.prefs.getBoolean("userlistshow", false);
	}

	/**
	 * Quits with the default quit message, then connects again.
	 */
	public void reconnect()
	{
		reconnect(null);
	}

	/**
	 * uQuit() sends QUIT and calls disconnect(), so the old socket and listen thread are gone
	 * before connect() starts a new thread.
	 */
	public void reconnect(String quit)
	{
		uQuit(quit);
		connect();
	}

	/**
	 * Only the first call creates the channel list and the server window; virgin is then cleared
	 * so that later reconnects keep the existing windows.
	 */
	public void connect()
	{
		if(virgin)
		{
			ircwindow.createChannelList();
			channels.add(ircwindow.WIN_SERV);
		}
		// The lock taken here is released by the /QUIT command in parseInput().
		ss.acquireWifiLock();

		// Initialize listener thread
		virgin = false;

		// Reset Users object for all channels to clear old nicks from list
		synchronized(channels.channelVector)
		{
			// Each channel gets a fresh Users list so stale nicks vanish until NAMES replies
			// refill it; the loop holds channelVector's lock because the listen thread iterates
			// the same list.
			for(Channel c : channels.channelVector)
				c.users = new Users(c);
		}
		listenThread = new ListenThread(this);
		listenThread.start();
	}

	public void disconnect()
	{
		// Shut down old ListenThread
		ListenThread old = listenThread;
		if(listenThread != null)
		{
			listenThread.active = false;
			listenThread = null;
		}
		if(ircSock != null)
		{
			if(ircSock.isConnected())
			{
				try{
					send("QUIT :AndroidIrc Disconnecting");
					// SSLSocket does not support shutdownInput() or shutdownOutput(), so only
					// plain sockets get these calls before close().
					if(!ircwindow.ssl)
					{
						ircSock.shutdownInput();
						ircSock.shutdownOutput();
					}
				}catch(IOException e){}
			}
			try{ircSock.close();}catch(IOException e){}
			ircSock = null;
		}
		// The closed socket ends the old listen thread's read, and the interrupt its waits. It is
		// awaited, so that it touches nothing of the next connection. The listen thread itself
		// reconnects after a time-out or a drop, and ends once connect() has started its successor.
		if(old != null && old != Thread.currentThread())
		{
			// The condition above skips this when disconnect() runs on the listen thread itself,
			// as it does when handleWelcome() parses an auto-run /QUIT; a thread that joins itself
			// would wait forever.
			old.interrupt();
			try{ old.join(); }catch(InterruptedException e){}
		}
	}

	// Find the stored name of a channel, ignoring case
	public String findChannel(String chan)
	{
		// Case-insensitive linear search that returns the stored spelling or null. The list is
		// locked for the whole walk, because a Vector's iterator is not synchronized on its own.
		String c;
		synchronized(channelsVector)
		{
			Iterator<String> i = channelsVector.iterator();
			while(true){
				if(i.hasNext())
				{
					if(((c = i.next()).compareToIgnoreCase(chan) == 0))
						return c;
				} else
					break;
			}
		}
		return null;
	}

	// Upon service killing, we need to restore proper context
	// through this reference because this instance will persist
	// in the service state
	public void newContext(IrcWindow ctx)
	{
		ircwindow = ctx;
	}

	public void updateChans()
	{
		// Posts to the UI handler, so the window list is redrawn on the UI thread rather than on
		// the caller's.
		ircwindow.mHandler.post(ircwindow.updateChans);
	}

	public void showChan(String s)
	{
		// The name is queued before the post, so the runnable finds it when it runs.
		showChan.add(s);
		ircwindow.mHandler.post(ircwindow.showChanFromThread);
	}
	
	public void showChan(String s,Boolean force)
	{
		// The second argument only selects this overload, which posts showChanForceFromThread
		// instead.
		showChan.add(s);
		ircwindow.mHandler.post(ircwindow.showChanForceFromThread);
	}

	private void updateUserList()
	{
		ircwindow.mHandler.post(ircwindow.updateUserListFromThread);
	}

	public void toggleUserList()
	{
		// The flag is flipped here and the user list is redrawn on the UI thread.
		showUserList = !showUserList;
		updateUserList();
	}

	public void delChan(String text)
	{
		delChan(text, true);
	}

	// Closes a window; a channel's is parted unless the caller has sent its PART
	public void delChan(String text, boolean part)
	{
		// indexOf() is case-sensitive, so text must match the stored spelling; a result of 0 or -1
		// means the server window or no window, and then nothing happens.
		if(channelsVector.indexOf(text) > 0){ // 0 is the server window
			// The current channel was closed, go to previous
			// Notice the >, can't -1 from currentTarget
			if(channelsVector.indexOf(text) == currentTarget){
				// Closing the shown window moves the view one slot left. With [server, #a, #b] and
				// #b shown, #b is removed and currentTarget goes from 2 to 1, which shows #a.
				channelsVector.remove(currentTarget);
				currentTarget--;
				showChan(channelsVector.get(currentTarget),true);
			}else{ // A different channel was closed
				// The shown name is saved before the removal so that currentTarget can be found
				// again after the later windows shift down one slot.
				String disp = channelsVector.get(currentTarget);   // Display
				channelsVector.remove(channelsVector.indexOf(text)); // Kill
				currentTarget = channelsVector.indexOf(disp); // Set
				updateChans();
			}
			// Only names that start with '#' or '&' are channels and get a PART; closing a query
			// window sends nothing.
			if(part && (text.charAt(0) == '#' || text.charAt(0) == '&'))
				send("PART "+text);
		}
	}

	// This function is threaded though relies on listenThread
	public void parse(String str)
	{
		// Empty lines are ignored; a leading ':' marks a source prefix, which is stripped before
		// parseSrc().
		if( str.length() != 0) {
			if (str.charAt(0) == ':')
				parseSrc(str .substring(1));
			else
				parseRaw(str);
		}
	}

	public void send(String text)
	{
		// Read once: the listen thread clears oStream when it ends, as disconnect() lets it.
		OutputStream out = oStream;
		if (out != null) {
			try {
				out.write(text.concat("\r\n").getBytes());
				out.flush();
			}catch(IOException e) {
				print(ircwindow.pfx + "Write error.");
			}
		}
	}

	// This function is threaded though relies on listenThread
	private void parseSrc(String s)
	{
		String src, cmd, dst, extra, arg;
		// Splits "src cmd dst extra :arg". For "n!u@h PRIVMSG #c :hi there", arg is "hi there", s
		// loses the space before the ':' and becomes "n!u@h PRIVMSG #c", src is "n!u@h", cmd is
		// "PRIVMSG" and dst is "#c". For "srv 353 me = #c :a b", extra is "= #c".
		src = cmd = dst = extra = arg = null;
		// A line without a space has no command and is dropped.
		if(s.indexOf(' ') == -1) return;
		if(s.indexOf(':') != -1){
			arg = s.substring(s.indexOf(':') + 1);
			s = s.substring(0, s.indexOf(':') - 1);
		}
		if(s.indexOf(' ') == -1) return;
		cmd = s.substring(s.indexOf(' ') + 1);
		src = s.substring(0, s.indexOf(' '));
		if(cmd.indexOf(' ') != -1){
			dst = cmd.substring(cmd.indexOf(' ') + 1);
			cmd = cmd.substring(0, cmd.indexOf(' '));
			if(dst.indexOf(' ') != -1){
				extra = dst.substring(dst.indexOf(' ') + 1);
				dst = dst.substring(0, dst.indexOf(' '));
			}
		}
		int num = 0;
		// Non-numeric commands leave num at 0 and go to the named-command branch below.
		try{num = Integer.parseInt(cmd);}catch(NumberFormatException e){}
		// cmd here may contain the numeric reply code.
		if(num > 0)
		{
			switch(num)
			{
				case   1: // RPL_WELCOME
					handleWelcome(src, dst, arg);
					return;
				case   2: // RPL_YOURHOST
				case   3: // RPL_CREATED
				case   4: // RPL_MYINFO
				case   5: // RPL_BOUNCE
				case 368: // End of Channel Ban List
					return;
				case 221: // User mode
					handleUserModeReply(extra);
					return;
				case 367: // Ban List Reply
					nModeList("Ban: ", extra);
					return;
				case 250: // Highest Connection count
				case 251: // Server Count
				case 252: // Number of Ops online
				case 253: // Unknown Connections
				case 254: // Number of Channels
				case 255: // No. of Clients
				case 265: // Local Users
				case 266: // Global Users
				case 372: // MOTD Line
				case 375: // Start of MOTD
				case 376: // End of MOTD
					if (arg != null)
						print(ircwindow.pfx+arg);
					return;
				case 301: // Away
					handleAway(extra, arg);
					return;
				case 302: // User Host
					handleUserhostReply(arg);
					return;
				case 315: // End of /WHO list
					handleEndOfWho(extra);
					return;
				case 324: // Channel Mode Is
					handleChannelModeReply(extra);
					return;
				case 329: // Channel creation time
					handleChannelCreatedReply(extra);
					return;
				case 332: // Topic
					handleTopic(extra, arg);
					return;
				case 333: // Topic Info
					handleTopicInfo(extra);
					return;
				case 352: // Who Reply
					handleWhoReply(extra, arg);
					return;
				case 353: // Names Reply
					handleNamesReply(extra, arg);
					return;
				case 366: // End of /Names list
					handleEndOfNames(extra);
					return;
				case 433: // Nick in use
					// For 433, extra holds the nick that was refused, and the same text is also
					// shown in that window through nChanError().
					handleNickInUse(src, dst, extra, arg);
					nChanError(extra, arg);
					return;
				case 482: // Channel operator privileges needed
					nChanError(extra, arg);
					return;
				default:
					// Numerics that are not handled are printed with every field, so they stay
					// visible.
					print("SRC: "+src+" CMD: "+cmd+" DST: "+dst+" EXTRA: "+extra+" ARG: "+arg);
					return;
			}
		}else
		// Normalize
		cmd = cmd.toUpperCase();
		// Reached only for named commands, because every numeric case returns.
		if(cmd.compareTo("JOIN") == 0)
		{
			// Ignore dst as the server appeared to use the channel name
			// correctly capitalized
			if(arg != null)
				nJoin(src, arg);
			else
				nJoin(src, dst);
		}else
		if(cmd.compareTo("PRIVMSG") == 0)
			nMsg(src, dst, arg);
		else
		if(cmd.compareTo("NOTICE") == 0)
			nNotice(src, dst, arg);
		else
		if(cmd.compareTo("NICK") == 0)
		{
			if(arg != null)
				nNick(src, arg);
			else
				nNick(src, dst);
		}else
		if(cmd.compareTo("KICK") == 0)
		{
			nKick(src, dst, extra, arg);
		}else
		if(cmd.compareTo("PART") == 0)
			nPart(src, dst, arg);
		else
		if(cmd.compareTo("QUIT") == 0)
			nQuit(src, arg);
		else
		if(cmd.compareTo("PONG") == 0)
		{
			// atol() yields 0 for a missing or non-numeric argument.
			pingLastPong = atol(arg);

			// No usable timestamp in the reply, use the current time
			if (pingLastPong == 0)
			{
				pingLastPong=System.currentTimeMillis()/1000L;

			}
		}else
		if(cmd.compareTo("MODE") == 0)
			nMode(src, dst, extra, arg);
		else
			print("SRC: "+src+" CMD: "+cmd+" DST: "+dst+" EXTRA: "+extra+" ARG: "+arg);
	}

	private void nChanError(String chan, String arg)
	{
		// The text goes to the window named by chan, which for 433 and 482 is the extra field of
		// the reply.
		print(chan, ircwindow.pfx+""+arg);
	}

	private void nModeList(String type, String args)
	{
		// A 367 extra is "#chan mask setter time"; with fewer than four fields nothing is printed.
		String [] a = args.split(" ");
		if (a.length >= 4)
		{
			print(a[0], ircwindow.pfx+""+type+""+a[1]+" set by "+a[2]+"("+dateString(a[3])+")");
		}
	}

	private void handleEndOfWho(String chan)
	{
		// The first 315 after our join prints the join time measured from joinStart, which nJoin()
		// sets. seen315 then stays true, so later WHO replies for the channel are printed instead
		// of being used silently.
		Channel c = channels.find(chan);
		if(c != null)
		{
			if(!c.seen315)
			{
				print(chan, ircwindow.pfx+"Joined in "+(System.currentTimeMillis()-c.joinStart)+"ms");
			}
			c.seen315 = true;
		}
	}

	private void handleWhoReply(String user, String ircname)
	{
		// extra holds six words before the trailing ircname; shorter replies are ignored.
		String []who = user.split(" ");
		// 0 = channel
		// 1 = user
		// 2 = host
		// 3 = server
		// 4 = nick
		// 5 = flags
		Channel c;
		if(who.length >= 6)
		{
			c = channels.find(who[0]);
			// While a channel's first WHO is still running, replies only fill in the userhost of
			// nicks already in its list. Otherwise the reply is printed to the server window, but
			// only when ircwindow.pass is empty.
			if((c != null) && (c.seen315 != true))
			{
				User u = c.users.find(who[4]);
				if(u != null)
					u.userhost = who[1]+"@"+who[2];
			}else
			if(ircwindow.pass.length() == 0)
			{
				print(ircwindow.pfx+String.format("%s %s %s %s@%s",who[0],who[5],who[4],who[1],who[2]));
			}
		}
	}

	private void handleTopic(String chan, String topic)
	{
		print(chan, ircwindow.pfx+""+topic);
	}

	private void handleTopicInfo(String info)
	{
		// A 333 extra is "#chan setter time", where time is in seconds since the epoch.
		String [] s = info.split(" ");
		if(s.length >= 3)
		{
			print(s[0], ircwindow.pfx+"Topic set by "+s[1]+" on "+dateString(s[2]));
		}
	}

	private String dateString(String dateInt)
	{
		// Seconds since the epoch
		Date d = new Date((atol(dateInt) * 1000));
		return (1+d.getMonth())+"/"+d.getDate()+"/"+(1900+d.getYear())+"@"+d.getHours()+":"+d.getMinutes();
	}

	// Attach given channel listing and add all users from 353
	// There may be multiple 353's...
	private void handleNamesReply(String chan, String names)
	{
		String []sn;
		Channel c;
		if(chan != null)
		{
			// The 353 passes the symbol of the channel mode before chan
			if(chan.indexOf(' ') != -1)
				chan = chan.substring(chan.indexOf(' ') + 1);
			c = channels.find(chan);
			if(c == null)
			{
				// Names for a channel we aren't in
				print(ircwindow.pfx+chan+" "+names);
			}else
			if((c.seen366 != true) && (names != null))
			{
				sn = names.split(" ");
				boolean op, voice, halfop;
				for(String s:sn)
				{
					// Prefixes are checked in the order @, % and +, and each at most once, so
					// "@%+x" sets all three flags but "+@x" sets only voice and stores "@x". Empty
					// tokens caused by double spaces are skipped.
					op = halfop = voice = false;
					if((s.length() > 0) && (s.charAt(0) == '@'))
					{
						s = s.substring(1);
						op = true;
					}
					if((s.length() > 0) && (s.charAt(0) == '%'))
					{
						s = s.substring(1);
						halfop = true;
					}
					if((s.length() > 0) && (s.charAt(0) == '+'))
					{
						s = s.substring(1);
						voice = true;
					}
					if(s.length() == 0)
						continue;
					c.users.add(s, null, op, halfop, voice);
				}
			}
		}
	}

	private void handleEndOfNames(String chan)
	{
		Channel c = channels.find(chan);
		if(c != null)
		{
			// The list is redrawn once for the whole NAMES burst, and then seen366 stops further
			// 353 lines for this channel.
			updateUserList();
			c.seen366 = true;
		}
	}

	private void handleAway(String nick, String away)
	{
		// extra in a 301 is the away nick, so only a query window named after that nick is
		// updated.
		Channel c = channels.find(nick);
		if(c != null)
			c.updateAway(away);
	}

	private void handleUserhostReply(String arg)
	{
		// Update the hostmask of a query window for someone other than us
		if(arg.length() >= 5)
		{
			Matcher matcher = regexUserhost.matcher(arg);
			if(matcher.find())
			{
				String nick = matcher.group(1);
				String userhost = matcher.group(1)+"!"+matcher.group(2);
				if(nick.compareToIgnoreCase(this.nick) != 0)
				{
					Channel c = channels.find(nick);
					if(c != null)
						c.updateHostmask(userhost);
				}
			}
		}
	}

	// Parse raw data from server and handle accordingly
	// This function is threaded though relies on listenThread
	private void parseRaw(String s)
	{
		String cmd, arg;
		// The line is split at the first ':'. The command words are trimmed and upper-cased, so
		// "NOTICE AUTH :x" yields "NOTICE AUTH" and "x".
		if(s.indexOf(':') != -1)
		{
			cmd = s.substring(0, s.indexOf(':')).trim().toUpperCase();
			arg = s.substring(s.indexOf(':') + 1);
		}else
		{
			arg = null;
			cmd = s.trim().toUpperCase();
		}
		if(cmd.compareTo("PING") == 0)
			nPing(arg);
		else
		if(cmd.compareTo("NOTICE AUTH") == 0)
			print(arg);
		else
		if(cmd.compareTo("ERROR") == 0)
		{
			print(ircwindow.pfx+""+arg);
		}
		else
			print(cmd.concat( arg == null?"":" "+arg));
	}

	public void parseInput(String line)
	{
		// line must be non-empty, because charAt(0) is read. Every line, command or not, is added
		// to history first.
		String cmd, arg;
		arg = null;

		addToHistory(line);

		cmd = line.substring(1);
		if(line.charAt(0) == cmdchar) // '/'
		{
			if(line.indexOf(' ') != -1){
				cmd = line.substring(1, line.indexOf(' '));
				// The command is the text between cmdchar and the first space; the rest is trimmed
				// to form arg.
				arg = line.substring(line.indexOf(' ') + 1).trim();
				if(arg.length() == 0) arg = null; // "/msg " has no argument either
			}

			if(cmd.compareToIgnoreCase("MSG") == 0 || cmd.compareToIgnoreCase("QUERY") == 0)
			{
				if(arg != null)
					uMsg(arg);
			}else
			if(cmd.compareToIgnoreCase("SCAN") == 0 ||
				cmd.compareToIgnoreCase("S") == 0 ||
				cmd.compareToIgnoreCase(".") == 0 ||
				cmd.compareToIgnoreCase("NAMES") == 0)
			{
				uScan();
			}else
			if(cmd.compareToIgnoreCase("ME") == 0)
			{
				if(arg != null)
					uMe(arg);
			}else
			if(cmd.compareToIgnoreCase("CTCP") == 0)
			{
				if(arg != null)
					uCtcp(arg);
			}else
			if(cmd.compareToIgnoreCase("MODE") == 0)
			{
				uMode(arg);
			}else
			if(cmd.compareToIgnoreCase("K") == 0 ||
				cmd.compareToIgnoreCase("KICK") == 0)
			{
				if(arg != null)
					uKick(arg);
			}else
			if(cmd.compareToIgnoreCase("QUOTE") == 0)
			{
				if(arg != null)
					uQuote(arg);
			}else
			if(cmd.compareToIgnoreCase("VER") == 0 ||
				cmd.compareToIgnoreCase("VERSION") == 0)
			{
				uVersion(arg);
			}else
			if(cmd.compareToIgnoreCase("JOIN") == 0)
			{
				if(arg != null)
					uJoin(arg);
			}else
			if(cmd.compareToIgnoreCase("UMODE") == 0)
			{
				uUmode(arg);
			}else
			if(cmd.compareToIgnoreCase("KB") == 0 ||
				cmd.compareToIgnoreCase("KICKBAN") == 0)
			{
				if(arg != null)
					uKickban(arg);
			}else
			if(cmd.compareToIgnoreCase("B") == 0 ||
				cmd.compareToIgnoreCase("BAN") == 0)
			{
				if(arg != null)
					uBan(arg);
			}else
			if(cmd.compareToIgnoreCase("UB") == 0 ||
				cmd.compareToIgnoreCase("UNBAN") == 0)
			{
				if(arg != null)
					uUnban(arg);
			}else
			if(cmd.compareToIgnoreCase("OP") == 0 ||
				cmd.compareToIgnoreCase("O") == 0)
			{
				if(arg != null)
					uMode(arg, '+', 'o');
			}else
			if(cmd.compareToIgnoreCase("DO") == 0 ||
				cmd.compareToIgnoreCase("DEOP") == 0)
			{
				if(arg != null)
					uMode(arg, '-', 'o');
			}else
			if(cmd.compareToIgnoreCase("VOICE") == 0 ||
				cmd.compareToIgnoreCase("V") == 0)
			{
				if(arg != null)
					uMode(arg, '+', 'v');
			}else
			if(cmd.compareToIgnoreCase("DEVOICE") == 0 ||
				cmd.compareToIgnoreCase("DV") == 0)
			{
				if(arg != null)
					uMode(arg, '-', 'v');
			}else
			if(cmd.compareToIgnoreCase("HALFOP") == 0 ||
				cmd.compareToIgnoreCase("H") == 0)
			{
				if(arg != null)
					uMode(arg, '+', 'h');
			}else
			if(cmd.compareToIgnoreCase("DEHALFOP") == 0 ||
				cmd.compareToIgnoreCase("DH") == 0)
			{
				if(arg != null)
					uMode(arg, '-', 'h');
			}else
			if(cmd.compareToIgnoreCase("WII") == 0)
			{
				// WII and WI with no argument look up our own nick.
				if(arg != null)
					uWii(arg);
				else
					uWii(nick);
			}else
			if(cmd.compareToIgnoreCase("WI") == 0)
			{
				if(arg != null)
					uWi(arg);
				else
					uWi(nick);
			}else
			if(cmd.compareToIgnoreCase("P") == 0 ||
				cmd.compareToIgnoreCase("PING") == 0)
			{
				uPing(arg);
			}else
			if(cmd.compareToIgnoreCase("WC") == 0 ||
				cmd.compareToIgnoreCase("CLOSE") == 0 ||
				cmd.compareToIgnoreCase("LEAVE") == 0 ||
				cmd.compareToIgnoreCase("PART") == 0)
			{
				uPart(arg);
			}else
			if(cmd.compareToIgnoreCase("QUIT") == 0)
			{
				// Releases the Wi-Fi lock that connect() acquired.
				uQuit(arg);
				ss.releaseWifiLock();
			}else
			if(cmd.compareToIgnoreCase("EXIT") == 0)
				uExit(arg);
			else
			if(cmd.compareToIgnoreCase("N") == 0 ||
				cmd.compareToIgnoreCase("NOTICE") == 0)
			{
				if(arg != null)
					uNotice(arg);
			}else
			if (cmd.compareToIgnoreCase(" ") == 0)
				uMsg(channelsVector.get(currentTarget), arg);
			else	// Unknown commands are sent to the server as they are
				send(line.substring(1));
		}else
			uMsg(
				channelsVector.get(currentTarget),
				line);
	}

	public void uPart(String cmd)
	{
		// Without an argument, the shown window is closed and parted.
		if(cmd == null)
			delChan(channelsVector.get(currentTarget));
		else
		if(cmd.charAt(0) == '#' || cmd.charAt(0) == '&'){
			// A channel name alone closes its window only on an exact, case-sensitive match in
			// channelsVector.
			if(cmd.indexOf(' ') == -1){
				if(channelsVector.indexOf(cmd) != -1)
					delChan(channelsVector.get(channelsVector.indexOf(
							cmd)));
			}else{
				String chan = cmd.substring(0, cmd.indexOf(' '));
				String reason = cmd.substring(cmd.indexOf(' ') + 1);
				// Here the PART is sent with the reason, so the window is closed with part=false
				// to avoid a second PART.
				send("PART "+chan+" :"+reason);
				delChan(chan, false);
			}
		}else{
			// Text that is not a channel name is taken as the part reason for the shown window.
			send("PART "+channelsVector.get(currentTarget)+" :"+cmd);
			delChan(channelsVector.get(currentTarget), false);
		}
	}
private void handleNickInUse(String src, String dst, String extra, String arg)
{
	String nick;
	nick = extra;
	print(ircwindow.pfx+"Nick "+extra+" is Unavailable.");
	// Runs only while dst is "*", meaning the server has not yet given us a nick. A nick under 9
	// characters gets "_" appended; a longer one is cut to 7 characters plus a number from 0 to
	// 99, so "abcdefghij" may become "abcdefg42".
	if(dst.compareTo("*") == 0)
	{
		if(nick.length() < 9)
			nick = nick.concat("_");
		else
			nick = nick.substring(0,7).concat(((int)(Math.random()*100))+"");
		print(ircwindow.pfx+"Using Nick: "+nick);
		send("NICK :"+nick);
		this.nick = nick;
	}
}

// Quits and closes the window
public void uExit(String cmd)
{
	// Sends QUIT, then removes this connection from the service by id and finishes the activity,
	// without calling disconnect() here.
	if (cmd == null)
		send("QUIT :"+ircwindow.logo+" "+ircwindow.clientName+" "+ircwindow.clientVer);
	else
		send("QUIT :"+ircwindow.logo+" "+cmd);

			ss.kill(id);
			ircwindow.finish();
}

public void uQuit(String cmd)
{
	// The default quit message ends with the "quitmsg" preference, which is an empty string when
	// unset.
	if(cmd == null)
		send("QUIT :"+ircwindow.logo+" "+ircwindow.clientName+" "+ircwindow.clientVer+" "+ircwindow.prefs.getString("quitmsg",""));
	else
		send("QUIT :"+ircwindow.logo+" "+cmd);
	disconnect();
}

public void uPing(String cmd)
{
	String [] t;
	if (cmd == null)
		cmd = channelsVector.get(currentTarget);
	// Each space-separated target gets a CTCP PING carrying the current milliseconds, which
	// nCtcpReply() subtracts when the reply comes back.
	t = cmd.split(" ");
	for(String s:t)
		uCtcp(s+" PING "+System.currentTimeMillis());
}

public void uNotice(String cmd)
{
	// Input without a space has no message, so nothing is sent.
	if(cmd.indexOf(' ') != -1)
		uNotice(cmd.substring(0, cmd.indexOf(' ')), cmd.substring(cmd.indexOf(' ') + 1));
}

public void uNotice(String dst, String msg)
{
	// A new target gets its own window and a USERHOST query to learn its hostmask. The notice is
	// echoed in the form -ournick- text.
	if(findChannel(dst) == null)
	{
		channels.add(dst);
		uUserHost(dst);
	}
	send("NOTICE "+dst+" :"+msg);
	print(dst, "-"+nick+"- "+msg);
}

public void uQuote(String cmd)
{
	send(cmd);
}

public void uKick(String cmd)
{
	// With a space, the text after the nick is the reason; otherwise the "kickmsg" preference
	// follows the logo.
	if(cmd.indexOf(' ') != -1)
		send("KICK "+channelsVector.get(currentTarget)+" "+cmd.substring(0,cmd.indexOf(' '))+
				" :"+cmd.substring(cmd.indexOf(' ')+1));
	else
		send("KICK "+channelsVector.get(currentTarget)+" "+cmd+" :"+ircwindow.logo+" "+
				ircwindow.prefs.getString("kickmsg", ""));
}

public void uVersion(String cmd)
{
	String [] t;
	if (cmd == null)
		cmd = channelsVector.get(currentTarget);
	// Sends a CTCP VERSION to each space-separated target, or to the shown window when there is no
	// argument.
	t = cmd.split(" ");
	for(String s:t)
		uCtcp(s+" VERSION");
}

public void uWi(String cmd)
{
	for(String s:cmd.split(" "))
		send("WHOIS "+s);
}

public void uWii(String cmd)
{
	// Naming the nick twice sends the WHOIS to the server that the user is on.
	for(String s:cmd.split(" "))
		send("WHOIS "+s+" "+s);
}

public void uJoin(String cmd)
{
	// A missing channel prefix gets '#', so "foo key" becomes "JOIN #foo key".
	send("JOIN "+( (cmd.charAt(0) == '#' || cmd.charAt(0) == '&') ? cmd : "#"+cmd));
}

public void uUnban(String arg)
{
	Channel c;
		// The mask is sent exactly as typed, to the channel in the shown window.
		c = channels.find(channelsVector.get(currentTarget));
	if(c != null)
	send("MODE "+c.channelName+" -b "+arg);
}

public void uBan(String cmd)
{
	Channel c;
	c = channels.find(channelsVector.get(currentTarget));
	if(c != null)
	{
		// Acts only when we are op and the target's user@host is known from WHO or JOIN. It deops
		// the target and bans *!*user@host.
		User u = c.users.find(nick);
		if((u != null) && u.op)
		{
			User kbu;
			String kb = cmd.split(" ")[0];
			kbu = c.users.find(kb);
			if((kbu != null) && (kbu.userhost != null))
			{
				if(cmd.indexOf(' ') != -1)
					send("MODE "+c.channelName+" -o+b "+kb+" *!*"+kbu.userhost);
				else
					send("MODE "+c.channelName+" -o+b "+kb+" *!*"+kbu.userhost);
			}
		}
	}
}

public void uUmode(String mode)
{
	// With no argument, the server is asked for our current user modes.
	if(mode != null)
		send("MODE "+nick+" "+mode);
	else
		send("MODE "+nick);
}

public void uKickban(String cmd)
{
	Channel c;
	c = channels.find(channelsVector.get(currentTarget));
	if(c != null)
	{
		// Same checks as uBan(); after the deop and ban, the kick carries the typed reason or the
		// "kickmsg" preference.
		User u = c.users.find(nick);
		if((u != null) && u.op)
		{
			User kbu;
			String kb = cmd.split(" ")[0];
			kbu = c.users.find(kb);
			if((kbu != null) && (kbu.userhost != null))
			{
				if(cmd.indexOf(' ') != -1)
				{
					send("MODE "+c.channelName+" -o+b "+kb+" *!*"+kbu.userhost);
					send("KICK "+c.channelName+" "+kb+" :"+cmd.substring(cmd.indexOf(' ')+1));
				}else{
					send("MODE "+c.channelName+" -o+b "+kb+" *!*"+kbu.userhost);
					send("KICK "+c.channelName+" "+kb+" :"+ircwindow.logo+" "+ircwindow.prefs.getString("kickmsg", ""));
				}
			}
		}
	}
}

// Sends o,v,h mode changes, four targets per MODE line, a mode letter for each
public void uMode(String cmd, char plus, char mode)
{
	Vector <String> targs = new Vector<String>();
	String str = "";
	int count = 0;
	// For "a b c d e" with '+' and 'o', the chunks are " a b c d" and " e". replaceAll() turns
	// each target into the mode letter, so the lines are "MODE #c +oooo a b c d" and "MODE #c +o
	// e".
	for(String t:cmd.split(" "))
	{
		if(count == 4)
		{
			count = 0;
			targs.add(str);
			str = "";
		}
		str = str.concat(" "+t);
		count++;
	}
	if(str.length() > 0)
		targs.add(str);
	for(String t:targs)
		send("MODE "+channelsVector.get(currentTarget)+" "+plus+t.replaceAll(" [^ ]*", ""+mode)+t);
}

public void uMode(String cmd)
{
	// With no argument, the shown channel's modes are queried.
	send("MODE "+channelsVector.get(currentTarget)+" "+((cmd==null)?"":cmd));
}

public void uCtcp(String cmd)
{
	// The first word is upper-cased as the target and the rest is wrapped in \001 delimiters; a
	// single word sends nothing.
	if(cmd.indexOf(' ') != -1)
	{
		send("PRIVMSG "+cmd.substring(0, cmd.indexOf(' ')).toUpperCase()+" :\001"+
				cmd.substring(cmd.indexOf(' ') + 1)+"\001");
		print (ircwindow.pfx+"CTCP "+cmd.substring(cmd.indexOf(' ') + 1).toUpperCase()+" to "+cmd.substring(0,
						 cmd.indexOf(' ')));
	}
}


public void uMe(String cmd)
{
	// Sends a CTCP ACTION to the shown window and echoes it there as "* nick text".
	send("PRIVMSG "+channelsVector.get(currentTarget)+" :\001ACTION "+cmd+"\001");
	print(channelsVector.get(currentTarget), "* "+nick+" "+cmd);
}

public void uUserHost(String dst)
{
	// A target that starts with '*' is not queried.
	if(dst.charAt(0) != '*')
		send("USERHOST :"+dst);
}

public void uMsg(String cmd)
{
	// "/msg bob" with no text only opens bob's window.
	if(cmd.indexOf(' ') != -1)
		uMsg(cmd.substring(0, cmd.indexOf(' ')), cmd.substring(cmd.indexOf(' ') + 1));
	else
		uMsg(cmd, null);
}

public void uMsg(String dst, String msg)
{
	String pfx = "";
	// A new non-channel target gets USERHOST to learn its hostmask. For a known window, our own
	// status prefix from its user list is shown in the echo.
	if(findChannel(dst) == null)
	{
		channels.add(dst);
		if((dst.charAt(0) != '#') && (dst.charAt(0) != '&'))
			uUserHost(dst);
	}else{
		Channel c = channels.find(dst);
		if(c != null)
		{
			User u = c.users.find(nick);
			if(u != null)
				pfx = u.pfx();
		}
	}
	if(msg != null)
	{
		send("PRIVMSG "+dst+" :"+msg);
		print(dst, "<"+pfx+nick+"> "+msg);
	}
}

public void broadcast(String s)
{
	// Iterates channelsVector directly and puts the line in every window, the server window
	// included.
	for(String c:channelsVector){
		print(c, s);
	}
}

// Queues text for the window; the listen thread waits when the queue backs up
public void print(String t, String s)
{
	synchronized(addTextLock)
	{
		addTarg.add(t);
		addText.add(s);
		ircwindow.mHandler.post(ircwindow.handlerAddText);
		// Only the listen thread ever blocks here, so lines printed from the UI thread never wait.
		// Each line also posts its own handlerAddText runnable.
		if((listenThread != null) && (Thread.currentThread().getId() == listenThread.getId()))
		{
			try{
				if(addText.size() > 3)
					addTextLock.wait();
			}catch(InterruptedException e){}
		}
	}
}

public void print(String s)
{
	print(ircwindow.WIN_SERV, s);
}

// This function is threaded though relies on listenThread
private void nQuit(String src, String arg)
{
	String nick;
	// The nick is the part of the prefix before '!', or the whole prefix when there is no '!'.
	if(src.indexOf('!') != -1)
		nick = src.substring(0, src.indexOf('!'));
	else
		nick = src;
	// Channels to print to once the lock is released
	Vector<Channel> p;
	if(nick != null)
	{
		if(nick.compareToIgnoreCase(this.nick) == 0)
			print(ircwindow.pfx+"Quit: "+fixHost(src)+": "+arg);
		p = new Vector<Channel>();
		synchronized(channels.channelVector)
		{
			// The nick is removed from every channel that lists it. Printing happens after the
			// lock is released, because print() can make the listen thread wait while it would
			// otherwise still hold channelVector.
			for(Channel c:channels.channelVector)
			{
				if(c.users.find(nick) != null)
				{
					c.users.remove(nick);
					p.add(c);
					if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
						updateUserList();
				}
			}
		}
		for(Channel x:p)
			print(x.channelName, ircwindow.pfx+"Quit: "+fixHost(src)+": "+arg);
	}
}

public void nNick(String src, String arg)
{
	String nick;
	if(src.indexOf('!') != -1)
		nick = src.substring(0, src.indexOf('!'));
	else
		nick = src;
	// Channels to print to once the lock is released
	Vector<Channel> p;
	if(nick != null)
	{
		if(nick.compareToIgnoreCase(this.nick) == 0)
		{
			// Our nick is updated before the channel loop, so later comparisons use the new name.
			this.nick = arg;
			print(ircwindow.pfx+"Nick Change: "+nick+" -> "+arg);
		}
		p = new Vector<Channel>();
		synchronized(channels.channelVector)
		{
			for(Channel c:channels.channelVector)
			{
				if(c.users.find(nick) != null)
				{
					// The nick is renamed in every channel that lists it, and the user list is
					// redrawn when the shown channel is affected.
					c.users.change(nick, arg);
					p.add(c);
					if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
						updateUserList();
				}
			}
		}
		for(Channel c:p)
			print(c.channelName, ircwindow.pfx+""+nick+" -> "+arg+"");
	}
}

// convert string to a long
public Long atol(String s)
{
	Long l;
	try{
		// Any failure, including a null string, yields 0 instead of an exception.
		l = Long.parseLong(s);
	}catch(Exception e){
		l = 0L;
	}
	return l;
}

// ctcp reply
public void nCtcpReply(String src, String dst, String arg)
{
	String cmd, s;
	if(src.indexOf('!') != -1)
		src = src.substring(0, src.indexOf('!'));
	if(arg.indexOf(' ') == -1)
	{
		print(ircwindow.pfx +"CTCP "+arg+" reply from "+src);
	}else{
		cmd = arg.substring(0, arg.indexOf(' '));
		s = arg.substring(arg.indexOf(' ')+1);
		// A PING reply echoes our millisecond timestamp, so a PING sent at 1000 and answered at
		// 1250 shows 250ms. A reply without a positive number is printed as plain text.
		if((cmd.compareToIgnoreCase("PING") == 0) && (atol(s) > 0))
			print(ircwindow.pfx+"PING reply from "+src+": "+(System.currentTimeMillis()-atol(s))+"ms");
		else
			print(ircwindow.pfx+""+cmd.toUpperCase()+" reply from "+src+": "+s);
	}
}

// ctcp
public void nCtcp(String src, String dst, String arg)
{
	String source = src;
	if(src.indexOf('!') != -1)
		src = src.substring(0, src.indexOf('!'));
	if(arg.indexOf(' ') != -1)
	{
		// A PING with an argument is echoed back in a NOTICE. An ACTION sent to our nick is shown
		// in the sender's query window, whose hostmask is refreshed, and it returns before the
		// CTCP log line.
		if(arg.substring(0, arg.indexOf(' ')).compareToIgnoreCase("PING") == 0)
			send("NOTICE "+src+" :\001"+arg+"\001");
		else
		if(arg.substring(0, arg.indexOf(' ')).compareToIgnoreCase("ACTION") == 0)
		{
			if(dst.compareToIgnoreCase(nick) == 0){
				Channel c = channels.find(src);
				if(c != null)
					c.updateHostmask(source);
				dst = src;
			}
			if(findChannel(dst) == null)
				channels.add(dst);
			print(dst, "* "+src+" "+arg.substring(arg.indexOf(' ')+1));
			return;
		}
	}else
	if(arg.compareToIgnoreCase("VERSION") == 0)
		send("NOTICE "+src+" :\001VERSION "+ircwindow.clientName+" for Android v"+ircwindow.clientVer+"\001");
	else
	if(arg.compareToIgnoreCase("PING") == 0)
		send("NOTICE "+src+" :\001"+arg+"\001");
	// Every CTCP except ACTION ends here with a line in the server window.
	print(ircwindow.pfx+"CTCP "+(arg.indexOf(' ') != -1 ? arg.substring(0, arg.indexOf(' ')).toUpperCase() : arg.toUpperCase())+
			" from " +
			fixHost(source)+" to " +dst);
}

public void uScan()
{
	Channel c = channels.find(channelsVector.get(currentTarget));
	if(c != null)
	{
		Users users = c.users;
		if(users != null)
		{
			String ops, halfops, norm, voices;
			ops = halfops = norm = voices = null;
			synchronized(users.userVector)
			{
				// Each user is listed once, under its highest flag in the order op, halfop, voice,
				// plain, and each group is printed as one line. The user list is locked while it
				// is read.
				for(User u:users.userVector)
				{
					if(u.op)
					{
						if(ops != null)
							ops = ops.concat(" @"+u.nick);
						else
							ops = "@"+u.nick;
					}else
					if(u.halfop)
					{
						if(halfops != null)
							halfops = halfops.concat(" %"+u.nick);
						else
							halfops = "%"+u.nick;
					}else
					if(u.voice)
					{
						if(voices != null)
							voices = voices.concat(" +"+u.nick);
						else
							voices = "+"+u.nick;
					}else
					{
						if(norm != null)
							norm = norm.concat(" "+u.nick);
						else
							norm = u.nick;
					}
				}
			}
			if(ops != null)
				print(channelsVector.get(currentTarget), ircwindow.pfx+""+ops);
			if(halfops != null)
				print(channelsVector.get(currentTarget), ircwindow.pfx+""+halfops);
			if(voices != null)
				print(channelsVector.get(currentTarget), ircwindow.pfx+""+voices);
			if(norm != null)
				print(channelsVector.get(currentTarget), ircwindow.pfx+""+norm);
		}
	}
}

private void sendNotification(String nick, String msg)
{
	sendNotification(nick, msg, null);
}

public void sendNotification(String nick, String msg, String dst)
{
	sendNotification(nick, msg, dst, ircwindow.id);
}

public void sendNotification(String nick, String msg, String dst, long id)
{
	if(notify)
	{
		//Remove all of the previous messages by this user and add the new one

			ServerService.NotifyEntry ne = ss.new NotifyEntry();
			ne.id = id;
			ne.nick = this.nick;
			ne.src = nick;
			ne.msg = msg;
			ne.dst = dst;
			ne.ctx = ircwindow;
			ne.server = ircwindow.server;

			for(ServerService.NotifyEntry n:ss.NotifyQueue)
			{
				// An earlier entry from the same connection id and sender is dropped when its
				// destination matches case-insensitively or both destinations are null. The new
				// entry then goes to the front, and the queue size appears in the title.
				if((ne.id == n.id) && (ne.src.compareToIgnoreCase(n.src) == 0) && (((n.dst != null) && (ne.dst != null) && (ne.dst.compareToIgnoreCase(n.dst) == 0)) || ((n.dst == null) && (ne.dst == null))))
				{
					ss.NotifyQueue.remove(n);
					break;
				}
			}
			ss.NotifyQueue.add(0, ne);
			NotificationManager nm = (NotificationManager) ss.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notif = new Notification(R.drawable.icon, "<"+((ne.dst == null)?"":ne.dst+":")+ne.src+"> "+ne.msg, System.currentTimeMillis());
			Intent i = new Intent(ne.ctx, IrcWindow.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("id", ne.id);
			i.putExtra("target", (ne.dst != null) ? ne.dst : ne.src);
			// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so a tap opens the newest
			// target.
			PendingIntent contentIntent = PendingIntent.getActivity(ircwindow, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			notif.setLatestEventInfo(ne.ctx, "["+ss.NotifyQueue.size()+"] "+ne.server, "<"+((ne.dst == null)?"":ne.dst+":")+ne.src+"> "+ne.msg, contentIntent);
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			if(ircwindow.prefs.getBoolean("notifyled", true))
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
			if(ircwindow.prefs.getBoolean("notifysound", true)) {
				// A ringtone chosen in preferences is used when one is stored; otherwise the
				// default sound plays.
				if(ircwindow.prefs.contains("notifysoundringer"))
				notif.sound = Uri.parse(ircwindow.prefs.getString("notifysoundringer", ""));
				else
					notif.defaults |= Notification.DEFAULT_SOUND;
			}
			if(ircwindow.prefs.getBoolean("notifyvibrate", false))
				notif.defaults |= Notification.DEFAULT_VIBRATE;
			notif.ledARGB = Color.BLUE;
			notif.ledOffMS = 3000;
			notif.ledOnMS = 250;
			// Every notification is posted under the same id, so each one replaces the previous
			// notification in the status bar.
			nm.notify(R.string.app_name, notif);
	}
}

public void nMsg(String src, String dst, String msg)
{
	String nick, pfx;
	nick = null;
	// trim() also strips the \001 delimiters, because they sort below the space character.
	if((msg.length() > 0) && msg.charAt(0) == '\001')
		nCtcp(src, dst, msg.trim());
	else
	if(dst.compareToIgnoreCase(this.nick) == 0)
	{
		if(src.indexOf('!') != -1)
			nick = src.substring(0, src.indexOf('!'));
		if(nick == null)
			print(ircwindow.pfx +" "+ src +" "+ msg);
		else
		{
			if((nick.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0) || !ircwindow.active)
			sendNotification(nick, msg);
			if(findChannel(nick) == null)
				channels.add(nick);
			channels.find(nick).updateHostmask(src);
				if(nick.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0)
					channels.find(nick).newToMe = true;
			print(nick, "<"+nick+"> "+msg);
		}
	}else{
		// A message to a window we do not have goes to the server window. A channel message
		// notifies and sets newToMe only when toMe() matches it.
		if(findChannel(dst) == null)
			print("<"+src+":"+dst+"> "+msg);
		else
		{
			pfx = "";
			if(src.indexOf('!') != -1)
				nick = src.substring(0, src.indexOf('!'));
			else
				nick = src;
			Channel c = channels.find(dst);
			if(c != null)
			{
				User u = c.users.find(nick);
				if(u != null)
					pfx = u.pfx();
			}
			if(toMe(msg))
			{
				print(dst, "<"+pfx+""+nick+"> "+msg);
				if(dst.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0)
					channels.find(dst).newToMe = true;
				if((dst.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0) || !ircwindow.active)
				sendNotification(nick, msg, dst);
			}else
				print(dst, "<"+pfx+nick+"> "+msg);
		}
	}
}

		public void nNotice(String src, String dst, String msg)
{
	String nick, pfx;
				nick = null;
	// Same routing as nMsg(), but CTCP payloads are treated as replies and the text is shown in
	// the form -nick-.
	if((msg.length() > 0) && msg.charAt(0) == '\001')
		nCtcpReply(src, dst, msg.trim());
	else
		if(dst.compareToIgnoreCase(this.nick) == 0){ // For me
			if(src.indexOf('!') != -1)
				nick = src.substring(0, src.indexOf('!'));
			if(nick == null)
				print(ircwindow.pfx +" "+ src +" "+ msg);
			else
			{
				if((nick.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0) || !ircwindow.active)
				sendNotification(nick, msg);
				if(findChannel(nick) == null)
					channels.add(nick);
				channels.find(nick).updateHostmask(src);
				if(nick.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0)
				channels.find(nick).newToMe = true;
				print(nick, "-"+nick+"- "+msg);
			}
		}else{
			if(findChannel(dst) == null)
				print("-"+src+":"+dst+"- "+msg);
			else
			{
				pfx = "";
				if(src.indexOf('!') != -1)
					nick = src.substring(0, src.indexOf('!'));
				else
					nick = src;
				Channel c = channels.find(dst);
				if(c != null)
				{
					User u = c.users.find(nick);
					if(u != null)
						pfx = u.pfx();
				}
				if(toMe(msg))
				{
					print(dst, "-"+pfx+""+nick+"- "+msg);
					if(dst.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0)
					channels.find(dst).newToMe = true;
					if((dst.compareToIgnoreCase(channelsVector.get(currentTarget)) != 0) || !ircwindow.active)
					sendNotification(nick, msg, dst);
				}else
					print(dst, "-"+pfx+nick+"- "+msg);
			}
		}
}

// Checks whether a message starts with our nick (or the configured match)
public boolean toMe(String str)
{
	int len;
	String nickmatch, match;
	// A non-empty "nickmatch" preference must match in full at the start of the message. Otherwise
	// the first three characters of our nick, or the whole nick if shorter, are used, so with nick
	// "alice" the message "Alibaba?" counts.
	nickmatch = ircwindow.prefs.getString("nickmatch", "");
	if(nickmatch.length() > 0)
	{
		match = nickmatch;
		len = match.length();
	}else{
		match = nick;
		len = (match.length() < 3)? match.length() : 3;
	}
	if(str.length() < len)
		return false;
	return (str.substring(0,len).compareToIgnoreCase(match.substring(0,len)) == 0);
}

private void handleWelcome(String src, String dst, String arg)
{
		server = src; // update server name
		// The numeric's target is our nick as registered, which may differ from the one we asked
		// for.
		nick = dst; // update nick as the server knows it
		connected = true; // declare ourselves connected
		boolean rejoined = false;

		broadcast(ircwindow.pfx+"Connected to: "+server);
		// Set so the time since the last pong is measured from the moment of registration.
		pingLastPong = System.currentTimeMillis() / 1000;
		// Rejoin channels we were in
		if(ircwindow.prefs.getBoolean("rejoin", true))
		{
			synchronized(channels.channelVector)
			{
				for(Channel c:channels.channelVector)
				{
					// We don't want to join PM windows or parted channels
					if(((c.channelName.charAt(0) == '#') || (c.channelName.charAt(0) == '&')) && !c.parted)
					{
						// have channel and we're a part of it, rejoin
						if(channelsVector.indexOf(c.channelName) != -1)
						{
							send("JOIN "+c.channelName+(c.key == null ? "" : " "+c.key));
							rejoined = true;
						}
					}
				}
			}
		}
		// check autojoin variable otherwise
		if(!rejoined && ircwindow.channels.trim().length() != 0){
			for(String c:ircwindow.channels.split(" "))
				send("JOIN "+c);
		}
		channels.reset();
		if(ircwindow.run.length() > 0)
		{
			// Each non-blank line of ircwindow.run is parsed as typed input, so it also goes into
			// history.
			for(String cmd:ircwindow.run.split("\n"))
				if(cmd.trim().length() > 0)
					parseInput(cmd.trim());
		}
}

private void nPing(String arg)
{
	print(ircwindow.pfx+"PING ("+arg+")? PONG!");
	// Echoes the ping argument back unchanged.
	send("PONG :"+arg);
}

private void nPart(String hostmask, String chan, String arg)
{
	Channel c = channels.find(chan);
	if(c != null)
	{
		String partNick;
		if(hostmask.indexOf('!') != -1)
			partNick = hostmask.substring(0, hostmask.indexOf('!'));
		else
			partNick = hostmask;
		// When we part, the list is cleared and seen366 reset so that the next NAMES refills it,
		// and parted keeps handleWelcome() from rejoining the channel.
		if(partNick.compareToIgnoreCase(nick) == 0)
		{
			c.seen366 = false;
			c.users = new Users(c);
			c.parted = true;
		}else{
			c.users.remove(partNick);
				if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
					updateUserList();
		}
		print(chan, ircwindow.pfx+"Part: "+fixHost(hostmask)+(arg != null ? ": "+arg : ""));
	}
}

public String fixHost(String hostmask)
{
	if(ircwindow.prefs.getBoolean("hideuserhosts", false))
	{
		// "nick!user@host" becomes "nick" when user hosts are hidden and "nick (user@host)"
		// otherwise. A string with no '!', or with '!' at index 0, is returned unchanged, as is
		// one whose '@' comes before the '!' or is its last character.
		if(hostmask.indexOf('!') < 1)
			return hostmask;
		else
			return ""+hostmask.substring(0,hostmask.indexOf('!'))+"";
	}else{
		if(hostmask.indexOf('!') < 1)
			return hostmask;
		if((hostmask.indexOf('@') != -1) && (hostmask.indexOf('@') != hostmask.length() - 1))
		{
			if(hostmask.indexOf('@') < hostmask.indexOf('!'))
				return hostmask;
			else
				return ""+hostmask.substring(0,hostmask.indexOf('!'))+" (" +
						 hostmask.substring(hostmask.indexOf('!')+1,hostmask.indexOf('@'))+"@" +
						 hostmask.substring(hostmask.indexOf('@')+1)+")";
		}else
			return hostmask;
	}
}

private void nKick(String hostmask, String chan, String nick, String arg)
{
	String kicker;
	if(hostmask.indexOf('!') != -1)
		kicker = hostmask.substring(0, hostmask.indexOf('!'));
	else
		kicker = hostmask;
	Channel c = channels.find(chan);
	if(c != null)
	{
		// When we are kicked, the user list is cleared, and the channel is rejoined with its key
		// if the "rejoin" preference allows it.
		if(nick.compareToIgnoreCase(this.nick) == 0)
		{
			c.seen366 = false;
			c.users = new Users(c);
			if(ircwindow.prefs.getBoolean("rejoin", true))
			{
				if(c.key != null)
					send("JOIN "+chan+" "+c.key);
				else
					send("JOIN "+chan);
			}
		}else{
			c.users.remove(nick);
			if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
				updateUserList();
		}
		print(chan, ircwindow.pfx+""+kicker+(" kicked "+nick)+(arg != null ? ": "+arg : ""));
	}
}

private void nJoin(String hostmask, String chan)
{
	String nick;
	if(hostmask.indexOf('!') != -1)
		nick = hostmask.substring(0, hostmask.indexOf('!'));
	else
		nick = hostmask;
	// When we join, the window is created and timed, and WHO and MODE are requested;
	// handleWhoReply() fills in userhosts until the 315 arrives. Other joiners are added with the
	// user@host taken from their prefix.
	if(nick.compareToIgnoreCase(this.nick) == 0)
	{
		if(findChannel(chan) == null)
			channels.add(chan);
		Channel c = channels.find(chan);
		if(c == null) return;
		c.joinStart = System.currentTimeMillis();
		send("WHO "+chan);
		send("MODE "+chan);
	}else{
		Channel c = channels.find(chan);
		if(c == null) return;
		if(hostmask.indexOf('!') != -1)
			c.users.add(nick, hostmask.substring(hostmask.indexOf('!') + 1));
		else
			c.users.add(nick, null);
			if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
				updateUserList();
		}
		// The join line is printed for our own join and for others' joins alike.
		print(chan, ircwindow.pfx+"Join: "+fixHost(hostmask));
	}

private void handleUserModeReply(String args)
{
	// handled as a mode change on our own nick
	nMode(null, nick, null, args);
}

private void handleChannelModeReply(String args)
{
	// #chan modestring modeparm[s]
	if(args.indexOf(' ') != -1)
		nMode(null, args.substring(0, args.indexOf(' ')), args.substring(args.indexOf(' ') + 1), null);
}

private void handleChannelCreatedReply(String args)
{
	// A 329 extra is "#chan time", shown through dateString().
	if(args.indexOf(' ') != -1)
		print(args.substring(0, args.indexOf(' ')), ircwindow.pfx+"Created: "+dateString(args.substring(args.indexOf(' ')+1)));
}

private void nMode(String src, String chan, String mode, String arg)
{
	// Modes on non-channel targets are only printed. Channel modes are applied to the channel
	// model, and the user list is redrawn when the shown channel changes.
	if((chan.charAt(0) != '#') && (chan.charAt(0) != '&'))
	{
		if(src == null)
			// Without a source the mode comes at the end
			print(ircwindow.pfx+"Mode "+chan+" "+arg);
		else
			print(ircwindow.pfx+""+(src.indexOf('!') != -1 ? src.substring(0, src.indexOf('!')) : src)+" sets mode "+arg);
		return;
	}
	Channel c = channels.find(chan);
	if(c != null)
	{
		c.mode(mode);
			if(c.channelName.compareToIgnoreCase(channelsVector.get(currentTarget)) == 0)
				updateUserList();
		if(src == null)
			print(chan, ircwindow.pfx+"Mode "+chan+" "+mode);
		else
			print(chan, ircwindow.pfx+""+(src.indexOf('!') != -1 ? src.substring(0, src.indexOf('!')) : src)+" sets mode "+mode);
	}
}

// 0 is last command
public void commandHistory(int count)
{
	// Index 0 is the newest entry, and count moves toward older ones. With [c, b, a] at -1, +1
	// shows c; from index 2, +1 reaches the size and wraps to -1, which restores the saved live
	// text; from -1, -1 wraps to index 2, which shows a. The cursor is then put at the end.
	if(history.size() != 0)
	{
		if(historyCount == -1)
			historyBuf = ircwindow.et.getText().toString();
		historyCount += count;
		if(historyCount == history.size())
			historyCount = -1;
		else
		if(historyCount < -1)
			historyCount = history.size() - 1;
		if(historyCount > -1)
		{
			ircwindow.et.setText(history.elementAt(historyCount));
		}else
		if(historyCount == -1)
			ircwindow.et.setText(historyBuf);
		else
			ircwindow.et.setText("");
		Selection.setSelection(ircwindow.et.getText(), ircwindow.et.length());
	}
}

private void addToHistory(String string)
{
	// Typing a line ends browsing, so the next commandHistory() call starts from the live line
	// again.
	historyCount = -1;
	historyBuf = null;
	if((history.size() > 0) && (history.elementAt(0).compareTo(string) == 0))
		return;
	history.add(0, string);
}
	
}
