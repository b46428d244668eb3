/*
 * Lists the saved servers from the database and lets the user open, create, edit or delete them,
 * while bound to ServerService to see which servers have live connections. Tapping a row launches
 * an irc:<id> view intent or, when the screen was started to create a home-screen shortcut,
 * returns that intent as the shortcut result. The long-press menu looks up the row's
 * ServerConnection in the service to choose between connect, reconnect and disconnect. The list
 * cursor is replaced on each refresh and closed in onStop, and stopping the screen also ends the
 * service when it holds no connections.
 */
package com.melrodex.irc;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class ServerSelect extends ListActivity {
	/**
	 * Row cursor taken from the list for a tap or a context menu.
	 */
	protected Cursor cursor;
	protected ServerService ss;
	protected IrcDbAdapter IrcDbHelper;
	/**
	 * Request codes for ServerEdit; onActivityResult refreshes the list whatever code or result
	 * comes back.
	 */
	protected int SERVER_NEW = 1;
	protected int SERVER_EDIT = 2;
	protected boolean bound;
	/**
	 * True when launched with ACTION_CREATE_SHORTCUT, so a tap returns a shortcut instead of
	 * opening the server.
	 */
	protected boolean shortcut;
	protected ServerConnection sc;
	/**
	 * Cursor behind the current list adapter; populateList closes the previous one before fetching
	 * a new one.
	 */
	protected Cursor serverCursor = null;

	@Override
	public void onStart() {
		// Binding completes asynchronously, so ss stays unset until onServiceConnected runs.
		bound = bindService(new Intent(ServerSelect.this,
				ServerService.class), connection, Context.BIND_AUTO_CREATE);
		populateList();
		super.onStart();
	}

	@Override
	public void onStop() {
		if (serverCursor != null)
			serverCursor.close();
		super.onStop();
		if (bound) {
			// With no connections left the service is stopped before unbinding, so an idle service
			// ends along with the list screen.
			if (ss != null && ss.sc.size() == 0)
				ss.die();
			unbindService(connection);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem exit = menu.add("Exit IRC");
		exit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Disconnects every server and stops the service, then closes this screen.
				ss.die();
				finish();
				return false;
			}
		});
		MenuItem about = menu.add("About");
		about.setIcon(android.R.drawable.ic_menu_help);
		about.setIntent(new Intent(this, About.class));
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverselect);
		IrcDbHelper = new IrcDbAdapter(this);
		shortcut = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
		Button button;
		button = (Button) findViewById(R.id.servernew);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(ServerSelect.this,
						ServerEdit.class);
				// -1 tells ServerEdit to start with no row id and insert on the first save.
				intent.putExtra(Intent.EXTRA_TITLE, -1);
				startActivityForResult(intent, SERVER_NEW);
			}
		});
		ListView list = getListView();
		registerForContextMenu(list);
		list.setOnItemClickListener(	new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view,
						int position, long id) {
					// SimpleCursorAdapter reports the row's _id column as id, so the row with _id
					// 7 opens irc:7.
					Uri uri = Uri.parse("irc:"+id);
					Intent contents = new Intent(Intent.ACTION_VIEW, uri);
					// NEW_TASK allows the intent to start an activity from outside an existing
					// task, which is how the launcher fires a stored shortcut.
					contents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (shortcut) {
						Intent.ShortcutIconResource icon =
							Intent.ShortcutIconResource.fromContext(
							ServerSelect.this, R.drawable.icon);
						cursor = (Cursor) ServerSelect.this
							.getListView().getItemAtPosition(position);
						String name = cursor.getString(
								cursor.getColumnIndexOrThrow("server"));
						cursor.close();
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, contents);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								icon);
						setResult(RESULT_OK, intent);
						finish();
				} else {
					startActivity(contents);
				}
			}
		}); 
	}

	@Override
	protected void onActivityResult (int requestCode,
			int resultCode, Intent data) {
		populateList();
	}

	protected void populateList() {
		if (serverCursor != null)
			serverCursor.close();
		serverCursor = IrcDbHelper.fetchAllServers();
		String [] from =	new String []
		                	{ "server",
						"port",
						"nick",
						"user",
						"channels",
						"name" };
		int[] to = new int[] {R.id.text1, R.id.text2, R.id.text3,
							  R.id.text4, R.id.text5, R.id.text6};
		SimpleCursorAdapter servers =
			new SimpleCursorAdapter(this, R.layout.serverlayout,
					serverCursor, from, to);
		setListAdapter(servers);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		cursor = (Cursor) getListView().getItemAtPosition(info.position);
		// Header reads server:port/nick, for example host:6667/bob.
		menu.setHeaderTitle(cursor.getString(
				cursor.getColumnIndexOrThrow("server")) +
			":" +
			cursor.getString(
				cursor.getColumnIndexOrThrow("port")) +
			"/" +
			cursor.getString(
				cursor.getColumnIndexOrThrow("nick")));
		// Kept as a final local so the menu listeners below can still use the id after the cursor
		// is closed.
		final Integer id = cursor.getInt(
				cursor.getColumnIndexOrThrow("_id"));
		cursor.close();
		// Rebinds the list to a fresh cursor after the row cursor read above has been closed.
		populateList();
		sc = ss.getServerConnection(Long.valueOf(id));
		MenuItem disconnect = menu.add("Disconnect");
		// The label follows connection state: no connection gives Connect, a connection whose
		// listen thread is missing or inactive gives Reconnect, and any other case keeps
		// Disconnect.
		if (sc == null)
			disconnect.setTitle("Connect");
		else if (sc.listenThread == null || !sc.listenThread.active)
			disconnect.setTitle("Reconnect");
		disconnect.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// These branches test the same conditions as the label above; sc is read
						// when the item is clicked, so it holds the connection found when the most
						// recent menu was built.
						if (sc == null) {
							Uri uri = Uri.parse("irc:"+id);
							Intent contents = new Intent(Intent.ACTION_VIEW, uri);
							contents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(contents);
							populateList();
                        } else if (sc.listenThread == null || !sc.listenThread.active) {
                            sc.reconnect();
                            sc.print(sc.ircwindow.pfx+"Reconnecting...");
                            Uri uri = Uri.parse("irc:"+id);
                            Intent contents = new Intent(Intent.ACTION_VIEW, uri);
                            contents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(contents);
                        } else {
							sc.disconnect();
							// After the disconnect, the service drops its wifi lock if no other
							// connection is still listening.
							ss.releaseWifiLock();
							populateList();
						}
						return false;
					}
				});
		MenuItem edit = menu.add("Edit Server");
		edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(ServerSelect.this,
						ServerEdit.class);
				// Passes the row id under the same extra key the new-server button uses for -1.
				intent.putExtra(Intent.EXTRA_TITLE, id);
				startActivityForResult(intent, SERVER_EDIT);
				return false;
			}
		});
		MenuItem delete = menu.add("Delete Server");
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// An open connection is removed from the service and disconnected before its
				// database row is deleted.
				if (sc != null)
					ss.kill(Long.valueOf(id));
				IrcDbHelper.deleteServer(id);
				populateList();
				return false;
			}
		});
		// Close is only offered for a server with a connection in the service; it ends that
		// connection but keeps the saved row.
		if (sc != null) {
			MenuItem close = menu.add("Close");
			close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if (sc != null)
						ss.kill(Long.valueOf(id));
					populateList();
					return false;
				}
			});
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Linking with null returns the service without registering a window or creating a
			// connection.
			ss = ((ServerService.ServiceBinder)service).link(null);
			populateList();
		}
		public void onServiceDisconnected(ComponentName className) {
			populateList();
			bound = false;
		}
	};
}
