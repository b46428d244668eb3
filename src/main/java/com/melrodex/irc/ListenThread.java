/*
 * Runs one server connection on its own thread. It opens a plain or TLS socket and retries every
 * 10 seconds until connected or stopped, then registers with PASS, NICK and USER and passes each
 * line read to the connection's parser. Reads wait on a socket timeout taken from the event queue,
 * so scheduled pings run between lines. When the stream ends or fails, it announces the disconnect
 * and, unless active was cleared, reconnects after a second.
 */
package com.melrodex.irc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class ListenThread extends Thread {
	public InputStream iStream;	
	public boolean active = true;
	public SockBuf in;
	ServerConnection sc;
	String buf;
	int timeout;
	public ListenThread(ServerConnection s){
		sc=s;
	}
	@Override
	public void run() {
		sc.connected = false;
		sc.nick = sc.ircwindow.nick;
		sc.channels.preConnect();
		while(active){
			try	{
				sc.print(sc.ircwindow.WIN_SERV,"*** Connecting to: " + sc.ircwindow.server + ":" + sc.ircwindow.port);
				if(sc.ircwindow.ssl){
					SSLContext sslcontext = SSLContext.getInstance("TLS");
					// Null key and trust managers make init use the platform defaults.
					sslcontext.init(null, null, new SecureRandom());
					SocketFactory sslsocketfactory = sslcontext.getSocketFactory();
					sc.ircSock = sslsocketfactory.createSocket();
					// The handshake checks that the certificate names the server, as HTTPS does
					SSLParameters sslparams = ((SSLSocket) sc.ircSock).getSSLParameters();
					sslparams.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) sc.ircSock).setSSLParameters(sslparams);
				}else{
					sc.ircSock = new Socket();
				}
				InetSocketAddress sa = new InetSocketAddress(sc.ircwindow.server, Integer.parseInt(sc.ircwindow.port));
				if(sc.ircSock == null){return;}
				sc.ircSock.connect(sa,30000);
			}catch(NumberFormatException e){
				sc.print(sc.ircwindow.pfx+"Invalid Port Specified...");
				active = false;
				sc.ss.releaseWifiLock();
				return;
			}catch(UnknownHostException e){
				sc.print(sc.ircwindow.pfx+"Invalid Host Specified...");
			}catch(IOException e){
				sc.print(sc.ircwindow.pfx+"Error connecting to server...");
			}catch (NoSuchAlgorithmException e) {
				sc.print(sc.ircwindow.pfx+"SSL Error...");
			}catch (KeyManagementException e) {
				sc.print(sc.ircwindow.pfx+"SSL Error...");
			}
			if(sc.ircSock == null ) return;
			if(sc.ircSock.isConnected()){
				break;
			}else{
				sc.print(sc.ircwindow.pfx+"Waiting 10s then retrying");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e2) {
					//interrupted
				}
			}
		}
		try{
			if(sc.ircSock == null ) return;
			sc.ircSock.setTcpNoDelay(true);
			sc.oStream = sc.ircSock.getOutputStream();		
			iStream = sc.ircSock.getInputStream();
			in = new SockBuf(iStream);
		}catch(IOException e){
			if(sc.ircwindow.ssl)
				sc.print(sc.ircwindow.pfx+"Error establishing SSL Connection");
			else
				sc.print(sc.ircwindow.pfx+"IO Error while configuring socket");
			active = false;
			sc.ircSock = null;
			sc.ss.releaseWifiLock();
			return;
		}
		sc.print(sc.ircwindow.pfx+"Connection Established...");
		// Starting the PONG clock at connect time lets the timeout check measure from the connect
		// until the first reply arrives.
		sc.pingLastPong = System.currentTimeMillis()/1000;
		// A fresh queue for each connection drops any pings scheduled by an earlier session.
		sc.q = new IrcEventQueue(sc);
		sc.q.add((System.currentTimeMillis()+sc.pingDelay*1000), IrcEventQueue.eventType.SERVERPING);
		if(sc.ircwindow.pass.length() > 0) sc.send("PASS :"+sc.ircwindow.pass);
		sc.send("NICK "+sc.nick);
		sc.send("USER "+sc.ircwindow.user+" android "+sc.ircwindow.server+" :"+sc.ircwindow.name);
		while(active){
			try{
				// Runs due events until the next one lies in the future; a ping due in 250 ms
				// gives a 250 ms read timeout. With no events left, the previous timeout is
				// reused.
				do{
					sc.q.runEvents();
					if(sc.q.getEventCount() == 0) break;
					timeout = (int) (sc.q.getNextEventTime() - System.currentTimeMillis());
				} while(timeout < 0 );
					if(sc.ircSock == null) return;
					// setSoTimeout(0) would block forever, so at least 1 ms is used.
					sc.ircSock.setSoTimeout((timeout > 0? timeout: 1));			
			}catch(SocketException e){
				sc.print(sc.ircwindow.pfx+"IO Error in read loop");
				return;
			}
			if(!active) break;
			try{ 
				buf = in.readLine();
				if(in.getBytesRead()==-1) break; //connection closed					
			}catch(SocketTimeoutException e){
				//timeout				
				sc.q.runEvents();
				continue;
			}catch(IOException e){
				break; //connection reset or closed
			}		
			sc.q.runEvents();
			if(active && buf != null)
				sc.parse(buf);
		}
		sc.broadcast(sc.ircwindow.pfx+"Disconnected");
		sc.oStream=null;
		// Reconnects only if nothing cleared active.
		if(active){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return; //disconnect() ended this connection
			}
			sc.reconnect();
		}
	}
}
