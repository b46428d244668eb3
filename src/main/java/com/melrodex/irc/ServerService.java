/*
 * Background service that holds one ServerConnection per server id, a queue of pending message
 * notifications and one wifi lock shared by all connections. IrcWindow screens link through
 * ServiceBinder, which creates a connection for their id on first use, while the server list links
 * with null only to read and control the connections. The wifi lock is created on demand and
 * released only when no connection has an active listen thread. A notification is built from the
 * first queued entry and posted under one fixed id, so each new one replaces the previous.
 */
package com.melrodex.irc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Vector;

public class ServerService extends Service {
	protected WifiManager.WifiLock wl = null;
	private final IBinder binder = new ServiceBinder();
	/**
	 * Live connections; link checks for an existing id before adding, so it never adds a second
	 * connection for the same id.
	 */
	public Vector<ServerConnection> sc = new Vector<ServerConnection>();
	public Vector<NotifyEntry> NotifyQueue = new Vector<NotifyEntry>();
	/**
	 * Last window passed to link; also used as the context for the notification's PendingIntent.
	 */
	protected IrcWindow ircwindow;

	/**
	 * One message waiting to be shown; dst is the channel, or null when the conversation is with
	 * src itself.
	 */
	public class NotifyEntry {
		Context ctx;
		long id; String nick, server, src, dst, msg;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		setForeground(true);
		Log.i("IRC", "Starting background service");
	}
	
	public ServerConnection getServerConnection(Long id) {
		// Linear search by id; returns null when no connection exists for that id.
		for(ServerConnection s : sc)
			if(s.id.compareTo(id) == 0)				
				return s;
		return null;
	}

	public void kill(Long id) {
		for(ServerConnection s : sc)
			if(s.id.compareTo(id) == 0) {
				// The break right after the removal stops the loop before it steps over the
				// changed vector; the wifi lock is released after the disconnect so this
				// connection no longer counts as active.
				sc.remove(s);
				s.disconnect();
				releaseWifiLock();
				break;
			}
	}

	public void die()
	{
		for(ServerConnection s : sc)
			s.disconnect();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		Log.i("IRC", "Service Exited");
		if ( wl!=null && wl.isHeld() ) {
			wl.release();
			Log.w("IRC", "released wifi lock");
		}
	}

	public void releaseWifiLock() {
		// Counts connections whose listen thread is active; any such connection keeps the lock
		// held.
		int connected = 0;
		for(ServerConnection s : sc)
			if(s.listenThread != null &&
					s.listenThread.active) {
				connected++;
			}
		if(connected == 0 && this.wl != null) {
			if(this.wl.isHeld()) {
				this.wl.release();
				Log.w("IRC", "released wifi lock");
			}
			// Dropping the reference makes acquireWifiLock create a new lock next time.
			this.wl = null;
		}
	}

	public void acquireWifiLock() {
		// An existing lock is acquired again only when it is not held, so repeated calls do not
		// stack acquisitions.
		if(this.wl == null) {
			WifiManager wm =	(WifiManager)	this.getSystemService(WIFI_SERVICE);
			this.wl =		wm.createWifiLock("IRC");
			this.wl.acquire();
			Log.i("IRC", "acquired wifi lock");
		} else {
			if(!this.wl.isHeld()) {
				this.wl.acquire();
				Log.i("IRC", "acquired wifi lock");
			}
		}
	}
	
	public void sendLatestNotify() {
		if(NotifyQueue.size() != 0)
		{
			// Shows only the first queued entry; the queue size goes into the title, so three
			// pending entries give [3].
			NotifyEntry ne = NotifyQueue.elementAt(0);
			NotificationManager nm =
				(NotificationManager)
				getSystemService(Service.NOTIFICATION_SERVICE);
			Notification notif = new Notification(
					R.drawable.icon,
					"<"+
                    (ne.dst == null ? "" : ne.dst+":")+
					 ne.src+"> "+
					 ne.msg,
					System.currentTimeMillis());
			Intent i = new Intent(ne.ctx, IrcWindow.class);							
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("id", ne.id);
			// Opens the channel when there is one, otherwise the private conversation with the
			// sender.
			i.putExtra("target", ne.dst != null ? ne.dst : ne.src);
			PendingIntent contentIntent = PendingIntent.getActivity(
					ircwindow,
					0,
					i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notif.setLatestEventInfo(
					ne.ctx,
					"["+NotifyQueue.size()+"] "+ne.server,
					"<"+
                    (ne.dst == null?"":ne.dst+":")+
					 ne.src+"> "+
					 ne.msg,
					contentIntent);
			// AUTO_CANCEL removes the notification when it is tapped; the LED blinks blue, 250 ms
			// on and 3000 ms off.
			notif.flags = notif.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			notif.ledARGB = Color.BLUE;
			notif.ledOffMS = 3000;
			notif.ledOnMS = 250;
			// A fixed id makes each notification replace the one before.
			nm.notify(R.string.app_name, notif);
		}
	}

	public class ServiceBinder extends Binder {
		public ServerService link(IrcWindow ctx) {
			if(ctx == null)
				return ServerService.this;
			
			// Remembers the window and creates a connection only when none exists for its id, so
			// reopening a window reuses the live connection.
			ServerService.this.ircwindow = ctx;
			if(ServerService.this.getServerConnection(ctx.id) == null)
				ServerService.this.sc.add(new ServerConnection(ctx.id, ctx, ServerService.this));
			return ServerService.this;
		}
	}
}
