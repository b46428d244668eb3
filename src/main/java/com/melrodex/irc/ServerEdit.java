/*
 * Edits one saved IRC server entry. The fields are filled from the database row whose id comes
 * from saved state or the launching intent. The form is written back whenever the activity pauses
 * or saves its state. The first save inserts a row and keeps the returned id in mRowId, so later
 * saves update that row instead of inserting another. The Save button only finishes the activity
 * and relies on onPause to store the form, while Prefs stores a new entry first so the settings
 * screen gets a row id.
 */
package com.melrodex.irc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ServerEdit extends Activity {

	private EditText server, port, pass, nick, user, name, run, channels;
	private CheckBox ssl;
	private Button save, prefs;
	private IrcDbAdapter IrcDbHelper;
	/**
	 * Database row being edited; null until a new entry has been inserted or an id arrives from
	 * saved state or the intent.
	 */
	private Long mRowId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IrcDbHelper = new IrcDbAdapter(this);

		setContentView(R.layout.serveredit);
		
		// A restored id takes priority over the intent, because getIdFromTitle only reads the
		// intent while mRowId is null; -1 is the default when no id was stored in the bundle.
		if(savedInstanceState != null) {
			mRowId = savedInstanceState.getLong("_id", -1);
			if(mRowId == -1)
				mRowId = null;
		}

		View container = findViewById(R.id.Container);
		server	= (EditText) container.findViewById(R.id.Server);
		port	= (EditText) container.findViewById(R.id.Port);
		ssl		= (CheckBox) container.findViewById(R.id.Ssl);
		pass	= (EditText) container.findViewById(R.id.Pass);
		nick	= (EditText) container.findViewById(R.id.Nick);
		user	= (EditText) container.findViewById(R.id.User);
		name	= (EditText) container.findViewById(R.id.Name);
		run		= (EditText) container.findViewById(R.id.Run);
		channels= (EditText) container.findViewById(R.id.Channels);
		save	= (Button) container.findViewById(R.id.Save);
		prefs	= (Button) container.findViewById(R.id.Prefs);

		// Finishing pauses the activity, and onPause stores the form, so this listener does not
		// call saveState itself.
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		prefs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
					// A new entry is inserted first so Settings receives its row id; if server or
					// port is blank the insert is skipped and mRowId stays null.
					if(mRowId == null)
						saveState();
					Intent i = new Intent(ServerEdit.this, Settings.class)
						.putExtra("id", mRowId);
					startActivity(i);
			}
		});

		populateFields();
	}

	private void populateFields() {
		getIdFromTitle();
		if (mRowId != null) {
			Cursor serverentry = IrcDbHelper.fetchServer(mRowId);
			// An id with no matching row leaves every field blank.
			if (serverentry.getCount() == 0) {
				serverentry.close();
				return;
			}
			server	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("server")));
			nick	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("nick")));
			port	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("port")));
			pass	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("pass")));
			user	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("user")));
			name	.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("name")));
			run		.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("run")));
			channels.setText(serverentry.getString(serverentry.getColumnIndexOrThrow("channels")));
			// The ssl column is read as text and parsed, so "1" checks the box and "0" clears it;
			// text that is not a number throws NumberFormatException.
			ssl		.setChecked(Integer.parseInt
						(serverentry.getString(
								serverentry.getColumnIndexOrThrow("ssl"))) > 0);
			serverentry.close();
		}
	}
	
    @Override
	public
    void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Inserting here gives a new entry an id to put in the bundle, so a recreated activity
    	// updates the same row instead of inserting a second one.
    	if(mRowId == null)
    		saveState();
    	// Still null if the form was too empty to save
    	if(mRowId != null)
    		outState.putLong("_id", mRowId);
    }
    
	@Override
	public
	void onPause() {
		super.onPause ();
		// Runs on every pause, including the one that follows finish from the Save button.
		saveState();
	}
	
	protected void getIdFromTitle() {
		if(mRowId == null) {
			// A missing extra yields 0, which is kept as a row id; ServerSelect sends -1 for a new
			// server.
			int id	= getIntent().getIntExtra(Intent.EXTRA_TITLE, 0);
			//An ID of -1 marks a new row, leave mRowId = null.
			if(id == -1) {
				mRowId = null;
			} else
				mRowId = Long.valueOf(id);
		}
	}

	private void saveState() {
		String	sserver	= server	.getText().toString();
		String	snick	= nick		.getText().toString();
		String	sport	= port		.getText().toString();
		String	spass	= pass		.getText().toString();
		String	suser	= user		.getText().toString();
		String	sname	= name		.getText().toString();
		String	srun	= run		.getText().toString();
		String	schannels=channels	.getText().toString();
		boolean	sssl	= ssl		.isChecked();


		// Server and port are required; if either is blank nothing is written and mRowId is left
		// as it was.
		if(sserver.trim().length() == 0 || sport.trim().length() == 0)
			return;
		
		if(mRowId == null) {
			long id =	IrcDbHelper.createServer	(
					sserver, sport, spass, snick, suser, sname, srun, schannels, sssl);
			// Only a positive id is kept, so a failed insert leaves mRowId null and the next save
			// tries to insert again.
			if(id > 0) {
				mRowId = id;
			}
		} else {
			IrcDbHelper.updateServer(
					mRowId, sserver, sport, spass, snick, suser, sname, srun, schannels, sssl);
		}
	}
}
