/*
 * Schedules timed events for one server connection, and SERVERPING is the only type. add() stamps
 * each event with a rising id and a due time in milliseconds; runEvents() first removes every
 * event whose time has passed, then processes each one. The read loop uses getEventCount and
 * getNextEventTime to size its socket timeout. Each ping schedules the next one through the
 * connection's queue unless the connection is judged dead.
 */
package com.melrodex.irc;

import java.util.Iterator;
import java.util.Vector;

public class IrcEventQueue {
	public enum eventType { SERVERPING };	
	private Vector<IrcEvent> events;
	protected int id = 0;
	private ServerConnection sc;
	public IrcEventQueue(ServerConnection con){
		events = new Vector<IrcEvent>();
		sc = con;
	}
	public void add(long t, eventType e){
		IrcEvent event = new IrcEvent();
		event.id = id++;
		event.time = t;
		event.type = e;
		events.add(event);
	}
	public void runEvents(){
		Vector<IrcEvent> ready = getReadyEvents();
		Iterator<IrcEvent> i = ready.iterator();
		while(i.hasNext()){
			IrcEvent e = i.next();
			processEvent(e);
		}
	}
	public int getEventCount(){
		return events.size();
	}
	public long getNextEventTime(){
		synchronized(events){
			Iterator<IrcEvent> i = events.iterator();
			// Only events not yet due count, and when there are none it returns Long.MAX_VALUE.
			long lowestTime = Long.MAX_VALUE,now = System.currentTimeMillis();
			while(i.hasNext()){
				IrcEvent e = i.next();
				if(e.time < lowestTime && e.time >= now)
					lowestTime = e.time;
			}
			return lowestTime;
		}
	}
	public Vector<IrcEvent> getReadyEvents(){
		Vector<IrcEvent> events_ready = new Vector<IrcEvent>();
		synchronized(events){
			Iterator<IrcEvent> i = events.iterator();
			while(i.hasNext()){
				IrcEvent e = i.next();
				if(e.time<=System.currentTimeMillis()){
					events_ready.add(e);
				}
			}
		}
		{
			Iterator<IrcEvent> i = events_ready.iterator();
			while(i.hasNext()){
				IrcEvent e = i.next();
				events.remove(e);
			}
		}
		return events_ready;
	}
	public void processEvent(IrcEvent e){
		long now;
		switch(e.type){
		case SERVERPING:
			if(sc.connected)
				sc.send("PING :"+(System.currentTimeMillis()/1000));
			now = System.currentTimeMillis()/1000;
			// Times here are in seconds. With pingDelay 60, the connection is dropped once no PONG
			// has arrived for over 180 seconds, and a pingLastPong of 0 skips the check.
			if(((now - sc.pingLastPong) > (sc.pingDelay*3))  && sc.pingLastPong != 0){
				sc.print(sc.ircwindow.pfx+"Connection timed out.  No response for "+(int)((System.currentTimeMillis()/1000)-sc.pingLastPong)+" seconds.");
				sc.reconnect("Connection Timed Out");
			}else{
				sc.q.add((System.currentTimeMillis()+sc.pingDelay*1000), eventType.SERVERPING);
			}
			break;
		}
	}	
	public static class IrcEvent {
		int id;
		long time;
		eventType type;
	}
}
