/*
 * Keeps one channel's member list as a vector of user records, looked up by nick with case
 * ignored. Adding a nick that already exists only overwrites its mode flags, and renaming and
 * removal use the same lookup. The listing methods copy nicks into arrays while holding the
 * vector's lock. The status variant prefixes each nick with its highest mode symbol and sorts by
 * rank.
 */
package com.melrodex.irc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class Users {
	
	Vector<User> userVector = new Vector<User>();
	Vector<String> checkedNames = null;
	Channel channel;
	
	public Users(Channel c) {
		channel = c;
	}
	
	/**
	 * Scans in insertion order and returns the first record whose nick matches with case ignored,
	 * so "Bob" finds "bob"; returns null when none matches.
	 */
	public User find(String n) {

        synchronized (userVector) {
            
            Iterator<User> i = userVector.iterator();
            while (i.hasNext()) {
                User u = i.next();
                if (n.compareToIgnoreCase(u.nick) == 0) {
                    return u; 
                }
            }    
        }
        return null;
	}

	
	public void remove(String n) {
		User u = find(n);
		if (u != null) {
			userVector.remove(u);
		}
	}
	
	public void add(String n) {
		add(n, null, false, false, false);
	}
	
	public void add(String n, String h) {
		add(n, h, false, false, false);
	}
	
	/**
	 * On an existing nick the stored spelling is kept, so "BOB" leaves "bob" and just replaces the
	 * flags; the shorter overloads therefore clear all three.
	 */
	public void add(String n, String h, boolean o, boolean ho, boolean v) {
		User u = find(n);
		if (u == null) {
			u = new User(n, h, o, ho, v);
			userVector.add(u);
		} else {
			// nick already exists. Just update the modes.
			u.op = o;
			u.halfop = ho;
			u.voice = v; 
		}
	}
	
	public String[] nickArrayWithStatus() {
		
		synchronized (userVector) {
			String[] userList = new String[userVector.size()];

			int i = 0;
			for (Iterator<User> iterator = userVector.iterator(); iterator.hasNext();) {
				User element = iterator.next();
				userList[i] = "";
			
				// Only the highest mode is shown, so an op who is also voiced appears as "@nick".
				if (element.op) {
					userList[i] = "@";
				} else if (element.halfop) {
					userList[i] = "%";
				} else if (element.voice) {
					userList[i] = "+";
				}
			
				userList[i] += element.nick;
			
				i++;
			}
		
			Arrays.sort(userList, new cmp());
		
			return userList;
		}
	
	}
	
	/**
	 * Plain nicks in insertion order, unsorted.
	 */
	public String[] nickArray() {

		synchronized (userVector) {
			String[] userList = new String[userVector.size()];

			int i = 0;
			for (Iterator<User> iterator = userVector.iterator(); iterator.hasNext();) {
				User element = iterator.next();
				userList[i++] = element.nick;
			}
		
			return userList;
		}
		
	}
	
	// Orders ops first, then halfops, then voiced, then the rest; alphabetically within each group.
	public class cmp implements Comparator<String> {
		
		public int compare(String objectA, String objectB) {
			int modeValueA = 0;
			int modeValueB = 0;
			if (objectA.charAt(0) == '@') {
				modeValueA = 30;
			} else if (objectA.charAt(0) == '%') {
				modeValueA = 20;
			} else if (objectA.charAt(0) == '+') {
				modeValueA = 10;
			}

			if (objectB.charAt(0) == '@') {
				modeValueB = 30;
			} else if (objectB.charAt(0) == '%') {
				modeValueB = 20;
			} else if (objectB.charAt(0) == '+') {
				modeValueB = 10;
			}

			// "@zed" (30) against "+amy" (10) gives -1, so ops come first; equal ranks compare the
			// whole string, prefix included, with case ignored.
			return (modeValueA > modeValueB) ? -1 :  ((modeValueA < modeValueB) ? 1 : objectA.compareToIgnoreCase(objectB));
		}
	
	}

	/**
	 * Unknown nicks are ignored.
	 */
	public void change(String n, String newNick) {
		User u = find(n);
		if (u != null) {
			u.nick = newNick;
		}
	}
	
}
