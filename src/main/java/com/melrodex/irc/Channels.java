/*
 * Keeps the Channel objects of one server connection in a Vector, locked during iteration, and
 * looks them up by name ignoring case. reset() clears the membership state of every channel except
 * the server window. preConnect() clears both join-reply flags before a connect. add() either
 * switches to a tab that is already open or creates the Channel and inserts its name into the
 * connection's tab list.
 */
package com.melrodex.irc;

import java.util.Iterator;
import java.util.Vector;

public class Channels {
	protected Vector<Channel> channelVector = new Vector<Channel>();
	protected ServerConnection sc;
	public Channels(ServerConnection c){
		sc = c;
	}
	public void reset(){
		synchronized(channelVector){
			Iterator<Channel> i = channelVector.iterator();
			while(i.hasNext()){
				Channel c = i.next();
				if(c.channelName.compareTo(sc.ircwindow.WIN_SERV) != 0)
					c.reset();
			}
		}
	}
	public Channel find(String chan){
		synchronized(channelVector){
			Iterator<Channel> it = channelVector.iterator();			
			while(it.hasNext()){
				Channel k = it.next();
				if(k.channelName.compareToIgnoreCase(chan)==0){
					return k;					
				}
			}
		}
		return null;
	}
	public void preConnect(){
		synchronized (channelVector){
			Iterator<Channel> it = channelVector.iterator();			
			while(it.hasNext()){
				Channel k = it.next();
				k.seen366 = false;
				k.seen315 = false;
			}
		}		
	}
	/*
	 * Adds a new channel if the channel doesn't currently exist, also handles displaying channel tab, or switching to the channel if it already exists.
	 */
	public void add(String name){
		String fc = sc.findChannel(name);
		if(fc != null){
			sc.currentTarget=sc.channelsVector.indexOf(fc);
			sc.updateChans();				
			sc.showChan(fc);
		}else{
			
			if(find(name) == null){
				Channel chan = new Channel(name,sc);
				channelVector.add(chan);		
			}
	 		if(sc.channelsVector.size() != 0){
	 			int place = 0;	 				
				synchronized(sc.channelsVector){
					Iterator<String> it = sc.channelsVector.iterator();
					while(it.hasNext()){
						String str = it.next();
						// The first entry and the leading names starting with # or & stay in
						// front, and the new name goes right after that run. For [server, #a, #b,
						// nick], place ends at 3. If every entry qualifies, place equals the size
						// and the name is appended.
						if(str.charAt(0) == '#' || str.charAt(0) == '&' || sc.channelsVector.indexOf(str) == 0){							
							place++;
						}else{
							place = sc.channelsVector.indexOf(str);
							break;
						}
					}
				}
				sc.channelsVector.add(place,name);				
			}else{
				sc.channelsVector.add(name);
			}
			sc.showChan(name,true);	//show channel.
		}
	}
}
