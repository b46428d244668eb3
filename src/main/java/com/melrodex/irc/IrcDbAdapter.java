/*
 * Stores saved IRC server profiles in one SQLite table through an SQLiteOpenHelper, and every
 * column except the id is text. Each public data method opens the database itself, runs one
 * insert, delete, query or update, and closes the helper before returning, so callers need not
 * call open() first. Rows are addressed by the autoincrement _id, bound as a query argument. New
 * databases start with two profile rows, and upgrades add the ssl column and the same two rows.
 */
package com.melrodex.irc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class IrcDbAdapter {

    public static final String KEY_ID = "_id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_PORT = "port";
    public static final String KEY_NICK = "nick";
    public static final String KEY_PASS = "pass";
    public static final String KEY_USER = "user";    
    public static final String KEY_NAME = "name";    
    public static final String KEY_RUN = "run";
    public static final String KEY_CHANS = "channels";
    public static final String KEY_SSL = "ssl";

    public static final String DATABASE_TABLE = "servers";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each step
     * there must be guarded by the version it belongs to.
     */
    public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "ircservers";
    private static final String DATABASE_CREATE =
        "create table servers (_id integer primary key autoincrement, "
        + "server text not null, port text, pass text, nick text not null, "
        + "user text, name text, run text, channels text, ssl text );";

    private final Context IrcCtx;

    private DatabaseHelper IrcDbHelper;
    private SQLiteDatabase IrcDb;
	
    /**
     * Creates the schema on first open and migrates older files; the helper picks which one runs
     * by comparing the stored version with DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            // The same ContentValues is reused for the second row. Only server and channels are
            // overwritten, so the other defaults carry over.
            ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_SERVER, "");
			initialValues.put(KEY_PORT, "6667");
			initialValues.put(KEY_PASS, "");
			initialValues.put(KEY_NICK, "");
			initialValues.put(KEY_USER, "android");
			initialValues.put(KEY_NAME, "Android IRC User");
			initialValues.put(KEY_CHANS, "#androidirc");
			initialValues.put(KEY_RUN,"");
			initialValues.put(KEY_SSL, "0");
            db.insert(DATABASE_TABLE, null, initialValues);
            
            initialValues.put(KEY_SERVER, "irc.freenode.net");
			initialValues.put(KEY_CHANS, "#android-chat");
			db.insert(DATABASE_TABLE, null, initialValues);   
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(DATABASE_NAME, "Upgrading database from version " + oldVersion + " to " +  newVersion);
        	// The steps add up: a version 4 database gets the ssl column, set to 0 in existing
        	// rows, and then the two rows of the version 6 step.
        	if(oldVersion < 5){
            	db.execSQL("ALTER TABLE servers ADD COLUMN ssl text");
            	db.execSQL("UPDATE servers SET ssl=0");
            }
        	
        	if(oldVersion < 6){
        		ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_SERVER, "irc.freenode.net");
    			initialValues.put(KEY_PORT, "6667");
    			initialValues.put(KEY_PASS, "");
    			initialValues.put(KEY_NICK, "");
    			initialValues.put(KEY_USER, "android");
    			initialValues.put(KEY_NAME, "Android IRC User");
    			initialValues.put(KEY_CHANS, "#android-chat");
    			initialValues.put(KEY_RUN,"");
    			initialValues.put(KEY_SSL, "0");
            
    			db.insert(DATABASE_TABLE, null, initialValues); 
    			
    			initialValues.put(KEY_SERVER, "");
    			initialValues.put(KEY_CHANS, "#androidirc");
    			
    			db.insert(DATABASE_TABLE, null, initialValues);
    		}
        }
    }    
   
    public IrcDbAdapter(Context ctx) {
        this.IrcCtx = ctx;
    }
       
    /**
     * Each call builds a new helper and a writable handle, and this is where the helper creates or
     * upgrades the file; it returns this for chaining.
     */
    public IrcDbAdapter open() throws SQLException {
        IrcDbHelper = new DatabaseHelper(IrcCtx);
        IrcDb = IrcDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        IrcDbHelper.close();
    }
   
    public long createServer(String server, String port, String pass, String nick, String user, String name, String run, String channels, boolean ssl) {
    	open();
    	// Whitespace-only values are normalized: the nick is emptied, while user and name get
    	// defaults.
    	if(nick.trim().length() == 0) nick = "";
    	if(user.trim().length() == 0) user = "Android";
    	if(name.trim().length() == 0) name = "Android Irc User";
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SERVER, server);
        initialValues.put(KEY_PORT, port);
        initialValues.put(KEY_PASS, pass);
        initialValues.put(KEY_NICK, nick);
        initialValues.put(KEY_USER, user);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_RUN,run);
        initialValues.put(KEY_CHANS, channels);
        // ssl is kept as the text 1 or 0, the same values written at creation and upgrade.
        initialValues.put(KEY_SSL, (ssl?"1":"0"));
        // insert returns the new row id, or -1 when the insert fails.
        long ret = IrcDb.insert(DATABASE_TABLE, null, initialValues);
        close();
        return ret;
    }

    public boolean deleteServer(long rowId) {
        open();
        // True only when a row with that id existed and was removed.
        boolean ret = IrcDb.delete(DATABASE_TABLE, KEY_ID + "=?", new String[] { String.valueOf(rowId) }) > 0;
        close();
        return ret;
    }
    
    public Cursor fetchAllServers() {
    	open();
    	Cursor mCursor = IrcDb.query(DATABASE_TABLE, new String[] {
    			KEY_ID, KEY_SERVER, KEY_PORT, KEY_PASS, KEY_NICK, KEY_USER, KEY_NAME, KEY_RUN, KEY_CHANS, KEY_SSL },
                null,
                null,
                null, 
                null, 
                null);
        // Positions the cursor on the first row so callers can read columns at once; on an empty
        // result moveToFirst returns false and there is no current row.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }
    
    public Cursor fetchServer(long rowId) throws SQLException {
    	open();
        // Filtering on the primary key yields at most one row.
        Cursor mCursor = IrcDb.query(true, DATABASE_TABLE, new String[] {
        		KEY_ID, KEY_SERVER, KEY_PORT, KEY_PASS, KEY_NICK, KEY_USER, KEY_NAME, KEY_RUN, KEY_CHANS, KEY_SSL }, KEY_ID + "=?", new String[] { String.valueOf(rowId) },
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }
    
    public boolean updateServer(long rowId, String server, String port, String pass, String nick, String user, String name, String run, String channels, boolean ssl) {
    	open();
        ContentValues args = new ContentValues();
        args.put(KEY_SERVER, server);
        args.put(KEY_PORT, port);
        args.put(KEY_PASS, pass);
        // Unlike createServer, these defaults apply only to zero-length values, not to
        // whitespace-only ones.
        args.put(KEY_NICK, nick.length() > 0? nick : "");
        args.put(KEY_USER, user.length() > 0? user : "Android");
        args.put(KEY_NAME, name.length() > 0? name : "Android Irc User");
        args.put(KEY_RUN, run);
        args.put(KEY_CHANS, channels);
        args.put(KEY_SSL, (ssl?"1":"0"));
        boolean ret = IrcDb.update(DATABASE_TABLE, args, KEY_ID + "=?", new String[] { String.valueOf(rowId) }) > 0;
        close();
        return ret;
    }
}
