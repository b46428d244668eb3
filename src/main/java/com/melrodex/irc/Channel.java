/*
 * Holds one channel's state for a server connection: the user list, the last shown hostmask and
 * away text, the channel key, buffered text and flags for join replies. reset() drops the
 * membership state before a rejoin but keeps the text, while clear() empties only the text.
 * updateHostmask and updateAway print to the channel only when the value changes, ignoring case.
 */
package com.melrodex.irc;

import android.text.SpannableStringBuilder;

public class Channel {
	/* IRC Server Channel class
	 * 
	 * Contains information about a particular channel: current user list, topic hostmask, and buffered text for channel.
	 */
	protected Users users;	    
	protected String hostmask = "", away = "";
	protected Long joinStart;
	protected SpannableStringBuilder channelText;          
	protected String channelName, key = null;
	protected ServerConnection sc;
	protected boolean seen366, seen315, newText = false, newToMe = false, parted=false;
	public Channel(String cn, ServerConnection con){	
		channelName = cn;
		users = new Users(this);
		joinStart = null;
		channelText = new SpannableStringBuilder();
		seen366 = false;
		seen315 = false;
		sc = con;
		channelText.clear();
	}
	public void reset(){
		key = null;
		users = new Users(this);
		joinStart = null;
		seen366 = false;
		seen315 = false;
	}
	public void clear(){
		channelText.clear();
		newText = false;
	}
	
	public void updateHostmask(String nh){
		if(nh.compareToIgnoreCase(hostmask) != 0){
			sc.print(channelName, sc.ircwindow.pfx+sc.fixHost(nh));
			hostmask = nh;
		}
	}
	public void updateAway(String na){
		if(na.compareToIgnoreCase(away) != 0){
			sc.print(channelName, sc.ircwindow.pfx+na);
			away = na;
		}
	}
	
	public void mode(String modes){		
		if(modes.indexOf(' ') != -1){
			int i=0,len;
			boolean add = true;
			String flag = modes.substring(0, modes.indexOf(' ')),tmp[] = modes.substring(modes.indexOf(' ')+1).split(" ");
			len = flag.length();
			for(int j=0;j<len;j++){				
				switch(flag.charAt(j)){
				case '+':
					add = true;
					break;
				case '-':
					add = false;
					break;
				case 'v':
				case 'h':
				case 'o':
					if(i < tmp.length){
						User u = users.find(tmp[i]);
						if(u == null){
							i++;
							break;
						}
						if(flag.charAt(j)=='o'){
							u.op=add;
						}else if(flag.charAt(j)=='h'){
							u.halfop=add;
						}else{
							u.voice=add;
						}
					}
					i++;
					break;
				case 'k':
					if(add){
						if(i < tmp.length){
							key=tmp[i];
						}
					}else
						key=null;
					i++;
					break;
				case 'l':
					// the limit only takes a parameter when being set
					if(add)
						i++;
					break;
				case 'b':
				case 'e':
				case 'I':
					i++;
					break;
				}
			}
		}
	}
}
