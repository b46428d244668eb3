/*
 * Channel member with a nick, a userhost and op, halfop and voice flags; pfx gives the single
 * highest prefix and noPfx strips prefixes from a listed name.
 */
package com.melrodex.irc;

public class User {
	protected String nick;
	protected String userhost;
	boolean op, halfop, voice;

	public User(String nick, String userhost, boolean op, boolean halfop, boolean voice) {
		this.nick = nick;
		this.userhost = userhost;
		this.op = op;
		this.halfop = halfop;
		this.voice = voice;
	}

	public static String noPfx(String name) {
		if (name.length() > 0) {
			if(name.charAt(0) == '@')
				name = name.substring(1);
			if(name.charAt(0) == '%')
				name = name.substring(1);
			if(name.charAt(0) == '+')
				name = name.substring(1);
		}
		return name;
	}
	
	public String pfx() {
		// Op outranks halfop, which outranks voice.
		return (op) ? "@" : ((halfop) ? "%" : ((voice) ? "+" : ""));
	}
}
