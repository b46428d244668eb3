/*
 * Displays one server connection's chat as an Android activity: it reads the server record named
 * by the launching intent, binds to ServerService and gets the shared ServerConnection for that
 * id, then renders the current channel's text, a Gallery of channel names and a multi-select user
 * list. The connection drives the screen by posting the public Runnables here, which drain its
 * addTarg/addText and showChan queues on the UI thread. Horizontal drags on the chat slide the
 * text and switch to the neighbouring channel, and the input box's key listener sends commands,
 * walks history and cycles servers. The order is onCreate (record, prefs, views), onStart (bind),
 * then onServiceConnected, which either connects or reattaches.
 */
package com.melrodex.irc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MetaKeyKeyListener;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This implements the window for a single Server connection.  The
 * ServerConnection class handles the actual connection to the server.
 */
public class IrcWindow extends Activity {
	//Session variables
	protected String nick;
	protected String channels;
	/**
	 * Row id of the server record, taken from the intent; it keys the preferences file, the
	 * database lookup and the ServerConnection fetched from the service.
	 */
	protected Long id;
	protected Uri data;
	protected String server;
	
	//Channel to show if passed in the launching intent
	protected String target = null;

	//Service holding the connections
	protected ServerService ss;
	/**
	 * Result of bindService; onStop unbinds only when this is true.
	 */
	protected boolean bound = false;
	
	//Widgets + display information
	protected IrcDbAdapter IrcDbHelper;
	/**
	 * Created in onCreateOptionsMenu; onPrepareOptionsMenu switches its title and icon between
	 * Disconnect and Reconnect from the listen thread's state.
	 */
	MenuItem disconnect;
	protected ServerConnection sc;
	public String clientVer;
	//Used for "Server" window
	protected String WIN_SERV = "(srv)";
	protected String pfx = "*** ";
	protected String logo = "-\002a\002-";
	protected Gallery g;
	protected ScrollView sv;
	protected TextView tv;
	protected ListView ul;
	protected EditText et;
	protected ViewFlipper wrap;
	protected ImageButton sb;
	protected AbsoluteLayout container;
	
	//Swipe detection
	protected float startX;
	protected float stopX;
	/**
	 * Current horizontal offset of the chat text; 0 means no drag offset, which ACTION_MOVE and
	 * addText test.
	 */
	protected float lastX=0;
	/**
	 * Millisecond time of the last touch; addText auto-scrolls once more than 10000 ms have passed
	 * with no drag.
	 */
	protected long lastTouch=0;
	/**
	 * Set while a drag slides the text near the bottom of the chat, so ACTION_UP animates it back
	 * and consumes the event.
	 */
	protected boolean needsReset=false;
	/**
	 * Marks that the previous move happened while scrolled away from the bottom; a second such
	 * move cancels the slide.
	 */
	protected boolean skipReset = false;
	/**
	 * Becomes true once a drag passes the 5 pixel dead zone, after which small movements are no
	 * longer ignored.
	 */
	protected boolean slideFree=false;
	/**
	 * Direction of the next slide-in: 1 or -1 from a gallery selection, 0 when none; slideIn
	 * resets it.
	 */
	protected int slide=0;
	/**
	 * Drag distance in pixels at which the text stops following and the neighbouring channel is
	 * shown.
	 */
	protected static final float slideLength=60f;
	
	//User list handling
	protected String lastUser = null;
	/**
	 * Set after an alt or shift click so the next shift or alt key release clears the input box's
	 * meta state.
	 */
	protected boolean resetMeta = false;
	
	//Constants
	protected static final String linkRegex="(((https?):\\/\\/)|www\\.)(([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)|localhost|([a-zA-Z0-9\\-]+\\.)*[a-zA-Z0-9\\-]+\\.(com|net|org|info|biz|gov|name|edu|[a-zA-Z][a-zA-Z]))(:[0-9]+)?((\\/|\\?)[^ \n]*)?";
	protected TextStyler textFactory=new TextStyler();

	//For MovementMethod switch
	protected MovementMethod smm;
	protected final LinkMovementMethod lmm=new LinkMovementMethod();

	//Menu functions
	public void resetUserList() {
		for (int i = ul.getCount()-1;i>=0; --i) {
			ul.setItemChecked(i, false);
		}
	}
	/**
	 * Either hides the user list (and decides whether the slide-out button shows) or refills it
	 * with the current channel's nicks, carrying checked names and scroll position over from the
	 * previous fill.
	 */
	public void updateUserList() {
		// Portrait is taken to mean the container is taller than it is wide.
		boolean inPort = container.getWidth()<container.getHeight();
		Channel c = sc.channels.find(sc.channelsVector.get(sc.currentTarget));

		// The button drawable depends only on the userlisthidebutton preference.
		if (prefs.getBoolean("userlisthidebutton", false)) {
			sb.setBackgroundResource(R.drawable.scrollbar_handle_accelerated_anim2_empty);
		} else {
			sb.setBackgroundResource(R.drawable.scrollbar_handle_accelerated_anim2);
		}
		// The list is hidden when there is no channel, it has no users, it is toggled off, or the
		// screen is portrait with userlistporthide set.
		if (c == null || c.users.userVector.size()==0 || !sc.showUserList || (inPort && prefs.getBoolean("userlistporthide", false))) {
			// The button shows only for a channel with users and the button not disabled: in
			// portrait unless userlistporthide is set, in landscape only with
			// userlistshowbuttonland.
			if ((c!=null) && c.users.userVector.size() != 0 && (!prefs.getBoolean("userlistdisablebutton", false))) {
				if (inPort && prefs.getBoolean("userlistporthide", false)) {
					sb.setVisibility(View.GONE);
				} else if (!inPort && prefs.getBoolean("userlistshowbuttonland", false)) {
					sb.setVisibility(View.VISIBLE);
				} else if (!inPort) {
					sb.setVisibility(View.GONE);
				} else {
					sb.setVisibility(View.VISIBLE);
				}
			} else {
				sb.setVisibility(View.GONE);
			}
			// The hide work runs only when the list is not already invisible, so repeated calls
			// don't re-pad and rescroll.
			if (ul.getVisibility() != View.INVISIBLE) {
				sv.setPadding(0, 0, 0, 0);
				ul.setVisibility(View.INVISIBLE);
				sv.post(scrollDown);
			}
			return;
		}
		// Reserves 100 pixels on the right of the chat while the list is visible.
		sv.setPadding(0, 0, 100, 0);
		int spot = 0;
		int i;
		// Before the adapter is replaced, the checked rows of the channel the list last showed are
		// saved as lower-cased nicks without status prefix, so checks survive channel switches;
		// the scroll position carries over only when the same channel is redrawn.
		if (sc.userListLast != null) {
			Channel update = sc.channels.find(sc.userListLast);
			update.users.checkedNames = new Vector<String>();
			SparseBooleanArray checked = ul.getCheckedItemPositions();
			for (i = ul.getCount()-1;i>=0; --i) {
				if (checked.get(i)) {
					update.users.checkedNames.add(User.noPfx((String) ul.getItemAtPosition(i)).toLowerCase());
				}
			}
			if (c.channelName.compareToIgnoreCase(sc.userListLast) == 0) {
				spot = ul.getFirstVisiblePosition();
			}
		}
		sc.userListLast = c.channelName;

		// A new adapter starts with nothing checked, so saved names are rechecked by matching each
		// row's bare, lower-cased nick.
		ul.setAdapter(new ArrayAdapter<String>(this, R.layout.userlist, c.users.nickArrayWithStatus()));
		if ( c.users.checkedNames != null ) {
			for (i = ul.getCount()-1;i>=0; --i) {
				if ( c.users.checkedNames.contains(User.noPfx((String) ul.getItemAtPosition(i)).toLowerCase()) ) {
					ul.setItemChecked(i,true);
				}
			}
		}

		sb.setVisibility(View.GONE);
		ul.setSelectionFromTop(spot, 0);
		ul.setVisibility(View.VISIBLE);
		sv.post(scrollDown);
	}
	
	//Swipe autoscroll
	public void slideIn(float lastX) {
		if (slide != 0) {
			lastX *= slide;
		}
		TranslateAnimation trans1 = new TranslateAnimation(
				Animation.ABSOLUTE, lastX,Animation.ABSOLUTE, 0f,Animation.ABSOLUTE, 0f,Animation.ABSOLUTE, 0f
		);

		trans1.setDuration(100);
		// Fill-after keeps the final position once the animation ends.
		trans1.setFillAfter(true);
		trans1.setFillBefore(false);
		tv.clearAnimation();
		tv.startAnimation(trans1);
		slide=0;
	}

	//Client info
	public final String clientName="Android IRC";
	
	//Whether the activity is in the foreground
	public boolean active=true;
	@Override
	public void onStart() {
        super.onStart();
        // The wake lock is held only between onStart and onStop, and only with the wakelock
        // preference on.
        if ( (wl != null) && prefs.getBoolean("wakelock", false)) {
        	wl.acquire();
        }
        // The service is bound on every start; onServiceConnected finishes the setup that needs
        // the connection.
        bound = bindService( new Intent(this, ServerService.class), connection , Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onPause() {
		super.onPause();
		active = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		active = true;
	}
    @Override
    public void onStop() {
    	super.onStop();
    	if (bound) {
    		unbindService(connection);
    	}
    	if (wl != null && wl.isHeld() ) {
    		wl.release();
    	}
    }

	/**
	 * Built on the thread creating the activity, so Runnables posted to it run on the UI thread.
	 */
	public final Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Client info
        PackageManager packageManager = this.getPackageManager();
        try{
            // The version string falls back to a placeholder if the package lookup fails.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.melrodex.irc", 0);
            clientVer = packageInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){
            clientVer = "?.?.?";
        }

        //Wake lock
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock, created here but acquired only in onStart.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.toString());

        //Fill out UI
        IrcDbHelper=new IrcDbAdapter(this);
        setContentView(R.layout.ircwindow);

        tv = (TextView) findViewById(R.id.tv);
        sv = (ScrollView) findViewById(R.id.svChat);
        et = (EditText) findViewById(R.id.Input);
        wrap = (ViewFlipper) findViewById(R.id.wrap);
        g = (Gallery) findViewById(R.id.gallery);
        container = (AbsoluteLayout) findViewById(R.id.container);
        ul = (ListView) findViewById(R.id.userlist);
        sb = (ImageButton) findViewById(R.id.sb);
        // The default movement method must be captured before lmm replaces it.
        smm = tv.getMovementMethod();
        tv.setMovementMethod(lmm);
        // These views are made unfocusable so focus stays on the input box.
        tv.setFocusable(false);sv.setFocusable(false);g.setFocusable(false);
        wrap.setFocusable(false);container.setFocusable(false);

        // The handle button turns the list on and redraws it.
        sb.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
		        sc.showUserList = true;
                updateUserList();
			}
        });
        
        //User defined elements
        tv.setTextColor(0xffcccccc);

		//Get connection target
        if (getIntent().getData() != null) {
        	id = Long.parseLong(getIntent().getData().getSchemeSpecificPart());
        } else {
        	Bundle extras = getIntent().getExtras();
        	id = extras.getLong("id");
        	target = extras.getString("target");
        	extras.clear();
        	getIntent().setData(Uri.parse("irc:"+id));
        }
        if (id == null) {
        	finish();
        }
        // Each server has its own preferences file, named with its id.
        prefs = getSharedPreferences("com.melrodex.irc-"+id,MODE_PRIVATE);
        
        //Get connection info
        Cursor serverentry = IrcDbHelper.fetchServer(id);
        if (serverentry.getCount() ==0) {
        	serverentry.close();
        	finish();
        	return;
        }
    	server = serverentry.getString(serverentry.getColumnIndexOrThrow("server"));
    	nick = serverentry.getString(serverentry.getColumnIndexOrThrow("nick"));
    	port = serverentry.getString(serverentry.getColumnIndexOrThrow("port"));
    	pass = serverentry.getString(serverentry.getColumnIndexOrThrow("pass"));
    	run = serverentry.getString(serverentry.getColumnIndexOrThrow("run"));
    	user = serverentry.getString(serverentry.getColumnIndexOrThrow("user"));
    	name = serverentry.getString(serverentry.getColumnIndexOrThrow("name"));
    	channels = serverentry.getString(serverentry.getColumnIndexOrThrow("channels"));
    	// The ssl column is stored as text; any value above 0 means SSL.
    	ssl = Integer.parseInt(serverentry.getString(serverentry.getColumnIndexOrThrow("ssl"))) > 0;
    	serverentry.close();
    	
    	//Start service
    	startService(new Intent(this, ServerService.class));
 
        //Show UI
        et.requestFocus();
        wrap.setLongClickable(true);tv.setLongClickable(true);sv.setLongClickable(true);

		//Swipe/touch handler
        final View.OnTouchListener tl = new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
		        lastTouch = System.currentTimeMillis();
				boolean ret = false;
				switch (event.getAction()) {
				   // Cancel events are consumed.
				   case MotionEvent.ACTION_CANCEL:
					   ret = true;
					   break;
			       case MotionEvent.ACTION_DOWN:
			    	   slideFree=false;
			    	   // Near the bottom (within 25 pixels) or at the top, the scroll position is
			    	   // nudged by a pixel and restored with the scrollbar hidden.
			    	   if ((tv.getBottom()-15 - (sv.getScrollY()+sv.getHeight()))<=25 ||
			    			   sv.getScrollY()==0) {
					    	   sv.setVerticalScrollBarEnabled(false);
							   int pos = sv.getScrollY();
							   //Nudge the scroll position and restore it
							   sv.scrollTo(0,pos-1);
							   sv.scrollTo(0,pos);
				       }
			    	   startX = event.getX();
			    	   break;
			       case MotionEvent.ACTION_UP:
			    	   ret = needsReset;
			       	   // Link handling returns at the end of every touch.
			       	   tv.setMovementMethod(lmm);
			    	   if ((tv.getBottom()-15 - (sv.getScrollY()+sv.getHeight()))<=25) {
			    		   sv.setVerticalScrollBarEnabled(false);
			    	   }
			    	   stopX = event.getX();
			    	   // The text is animated back from lastX only when the drag actually slid it.
			    	   if (needsReset) {
			    		   slideIn(lastX);
			    	   }
			    	   needsReset=false;
			    	   lastX=0f;
			    	   break;
			       case MotionEvent.ACTION_MOVE:
			    	   // lastX of 0 marks the first move of a drag; the default movement method is
			    	   // used until ACTION_UP.
			    	   if (lastX == 0f) {
			    		   tv.setMovementMethod(smm);
			    	   }
			    	   float position=(event.getX()-startX);
			    	   // Moves under 5 pixels are ignored until the drag has left the dead zone
			    	   // once.
			    	   if (Math.abs(position) < 5 && !slideFree) { break; }
			    	   slideFree = true;
			    	   // No sliding right from the first channel or left from the last.
			    	   if (position > 0 && sc.currentTarget == 0) {
			    		   position = 0;
			    	   }
					   if (position < 0 && sc.currentTarget == sc.channelsVector.size()-1) {
						   position = 0;
					   }
					   // More than 30 pixels above the bottom, the first move only sets skipReset
					   // and the second cancels the slide and re-enables the scrollbar so the
					   // gesture scrolls; near the bottom the drag slides and needsReset is set.
					   if ((tv.getBottom()-15 - (sv.getScrollY()+sv.getHeight()))>30) {
					   	   if (skipReset) {
					   		   sv.setVerticalScrollBarEnabled(true);
					   		   needsReset = false;
					   		   position = 0.0f;
					   	   }
						   skipReset = true;
					   } else {
						   needsReset = true;
						   skipReset = false;
					   }
					   // Past slideLength the offset is clamped with its sign flipped. With startX
					   // 200 and X 130, position -70 becomes 60, startX becomes 80 and the next
					   // channel is shown; a further move to X 130 measures 50, so the text keeps
					   // following the finger from the new side. A rightward overshoot shows the
					   // previous channel.
					   if (Math.abs(position) > slideLength) {
			    		   if (position<0) {
			    			   position = slideLength;
			    		   } else {
			    			   position = -slideLength;
			    		   }
			    		   startX -= 2*position;
			    		   if (position<0) {
			    			   showChan(sc.channelsVector.get(sc.currentTarget-1));
			    		   } else {
			    			   showChan(sc.channelsVector.get(sc.currentTarget+1));
			    		   }
			    		   lastX = position;
			    	   }
			    	   // A 10 ms animation from the previous offset to the new one; fill-after
			    	   // holds the text there between moves.
			    	   TranslateAnimation trans1 = new TranslateAnimation(
							Animation.ABSOLUTE, lastX,Animation.ABSOLUTE, position,Animation.ABSOLUTE, 0f,Animation.ABSOLUTE, 0f
					   );
					   lastX = position;

					   trans1.setDuration(10);
					   trans1.setFillAfter(true);
					   trans1.setFillBefore(false);
					   tv.clearAnimation();
					   tv.startAnimation(trans1);
			       	   break;
				}
				return ret;
			}
        };
        tv.setOnTouchListener(tl);
        sv.setOnTouchListener(tl);
        wrap.setOnTouchListener(tl);
        
        //Command key-handler
        final View.OnKeyListener parseit = new View.OnKeyListener() {
        	@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret=true;
				// Key releases are never consumed; releasing shift or alt after an alt/shift click
				// clears the input's meta state.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (resetMeta && 
							(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ||
							keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT ||
							keyCode == KeyEvent.KEYCODE_ALT_LEFT ||
							keyCode == KeyEvent.KEYCODE_ALT_RIGHT)
					) {
						MetaKeyKeyListener.resetMetaState(et.getText());
						resetMeta = false;
					}
					return false;
				}
        		switch (keyCode) {
        		case KeyEvent.KEYCODE_SEARCH:
        			sc.toggleUserList();
        			break;
        		// Right is consumed only when the cursor is already at the end of the text;
        		// otherwise the EditText moves the cursor.
        		case KeyEvent.KEYCODE_DPAD_RIGHT:
        			if (Selection.getSelectionEnd(et.getText())!=et.getText().length()) {
        				ret = false;
        			}
        			break;
				case KeyEvent.KEYCODE_DPAD_UP:
					//Command history
					sc.commandHistory(1);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					//Command history
					sc.commandHistory(-1);
					break;
        		case KeyEvent.KEYCODE_ENTER:
        			// Enter on empty input is passed on; otherwise the line goes to parseInput and
        			// the box is cleared.
        			if (et.getText().length()==0) { return false; }
        			sc.parseInput(et.getText().toString());
        			et.setText(null);
        			et.requestFocus();
        			break;
        		// Moves to the next connected server after this one in the service's list,
        		// wrapping at the end, and only when at least two are connected. With [A, B, C],
        		// current B and C disconnected, x goes 2, 3 to 0 and A is chosen.
        		case KeyEvent.KEYCODE_CAMERA:
        			//Switch to the next connected server
        			if (ss.sc.size() < 2) {
        				break;
        			}
        			
        			int count = 0;
        			for (ServerConnection s : ss.sc) {
        				if (s.connected) {
        					count++;
        				}
        			}
        			if (count < 2) { break; }
        			
        			count = ss.sc.indexOf(sc);
        			int x = count+1;
        			while (x != count) {
        				if (x == ss.sc.size()) {
        					x=0;
        				}
        				if(ss.sc.elementAt(x).connected) {
        					break;
        				}
        				x++;
        			}
        			// The chosen connection's window id is sent as an extra, and its server name
        			// is shown in a toast.
        			Intent i = new Intent(ss.sc.elementAt(x).ircwindow, IrcWindow.class);
        			i.putExtra("id", ss.sc.elementAt(x).ircwindow.id);
        			i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			Toast.makeText(IrcWindow.this, ss.sc.elementAt(x).ircwindow.server, Toast.LENGTH_SHORT).show();
        			startActivity(i);
        			break;
        		default:
        			ret=false;
        			break;
        		}
        		return ret;
        	}
        };
        //Input box handler
        et.setOnKeyListener(parseit);

        // Multiple choice lets several nicks be checked; long click opens the context menu through
        // the listener below.
        ul.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ul.setDividerHeight(1);
        ul.setItemsCanFocus(false);
        ul.setClickable(false);
        ul.setLongClickable(false);
        registerForContextMenu(ul);
        ul.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Alt-click checks only the clicked row.
				if (MetaKeyKeyListener.getMetaState(et.getText(), MetaKeyKeyListener.META_ALT_ON) > 0) { //ALT
					resetMeta = true;
					int max = ul.getCount();
					for (int i=0;i<max;i++) {
						ul.setItemChecked(i, false);
					}
					ul.setItemChecked(position, true);
				} else if (lastUser != null && MetaKeyKeyListener.getMetaState(et.getText(), MetaKeyKeyListener.META_SHIFT_ON) > 0) { //Shift
					resetMeta = true;
					int last = -1; int max = ul.getCount();
					for (int i=0;i<max;i++) {
						if (lastUser.compareToIgnoreCase((String) ul.getItemAtPosition(i)) == 0) {
							last = i;
							break;
						}
					}
					if (last != -1) {
						int start;int end;
						if (last>position) {
							start=position;end=last;
						} else {
							start = last;end=position;
						}
						for (int i=start;i<end;i++) {
							ul.setItemChecked(i, true);
						}
					}
				}
				// Every click moves the anchor, with or without modifiers.
				lastUser = (String) parent.getItemAtPosition(position);
			}
        });
        ul.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
					long id) {
		        // With nothing checked, the pressed row is checked so the menu has a target; the
		        // menu opens and the click is consumed.
		        SparseBooleanArray checked = ul.getCheckedItemPositions();
		        int checkedCount=0;
				for (int i = ul.getCount()-1;i>=0; --i) {
					if (checked.get(i)) {
						++checkedCount;
					}
				}
		        if (checkedCount==0) {
					ul.setItemChecked(position, true);
		        	checked = ul.getCheckedItemPositions();
		        }
				ul.showContextMenu();
				return true;
			}
        });
    }
    
    //User list and channel list context menus
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo mInfo) {
    	if (view == ul) {
		    SparseBooleanArray checked = ul.getCheckedItemPositions();
	        int checkedCount=0;
			for (int i = ul.getCount()-1;i>=0; --i) {
				if (checked.get(i)) {
					++checkedCount;
				}
			}
    		menu.setHeaderTitle("Command: " + checkedCount + " users");
    		//Commands
    		MenuItem msg =menu.add("Message");
    		SubMenu mode =menu.addSubMenu("Mode");

    		MenuItem kick =menu.add("Kick");
    		MenuItem ban =menu.add("Ban");
    		SubMenu other =menu.addSubMenu("Other");
    		
    		MenuItem clear = menu.add("Clear");
    		MenuItem hide = menu.add("Hide");
    		
    		MenuItem whois = other.add("Whois");
    		MenuItem version = other.add("Version");
    		MenuItem ping = other.add("Ping");
    		
    		MenuItem plusO = mode.add("+o (Op)");
    		MenuItem plusV = mode.add("+v (Voice)");
    		MenuItem plusH = mode.add("+h (HalfOp)");
    		MenuItem minusO = mode.add("-o (Op)");
    		MenuItem minusV = mode.add("-v (Voice)");
    		MenuItem minusH = mode.add("-h (HalfOp)");
    		
    		// Sends all checked nicks, space-separated, in one call; the title's first two
    		// characters give the sign and mode letter, so "+o (Op)" passes '+' and 'o'.
    		MenuItem.OnMenuItemClickListener modeListener = new MenuItem.OnMenuItemClickListener() {
    			@Override public boolean onMenuItemClick(MenuItem item) {
    				String users = "";
                    SparseBooleanArray checked = ul.getCheckedItemPositions();
    				int max = ul.getCount();
    				for (int i=0;i<max;++i) {
    					if (checked.get(i)) { 
    						users+=User.noPfx((String) ul.getItemAtPosition(i)) + " ";
    					}
    				}
    				CharSequence title = item.getTitle();
    				sc.uMode(users, title.charAt(0), title.charAt(1));
					// Both after-command preferences apply before the list is redrawn.
					if (prefs.getBoolean("userlistdeselectaftercmd", false)) {
						resetUserList();
					}
					if (prefs.getBoolean("userlisthideaftercmd", false)) {
						sc.showUserList = false;
					}
					updateUserList();
    				return false;
    			}
    		};

    		plusO.setOnMenuItemClickListener(modeListener);
    		plusV.setOnMenuItemClickListener(modeListener);
    		plusH.setOnMenuItemClickListener(modeListener);
    		minusO.setOnMenuItemClickListener(modeListener);
    		minusV.setOnMenuItemClickListener(modeListener);
    		minusH.setOnMenuItemClickListener(modeListener);
    		
    		// Issues one command per checked nick, chosen by the item title.
    		MenuItem.OnMenuItemClickListener cmdItemClickListener = new MenuItem.OnMenuItemClickListener() {
    			@Override public boolean onMenuItemClick(MenuItem item) {
                    SparseBooleanArray checked = ul.getCheckedItemPositions();
    				String title = item.getTitle().toString();
    				int max = ul.getCount();
    				for (int i=0;i<max;++i) {
    					if (checked.get(i)) { 
    						if (title.compareTo("Message") == 0) {
    		    				sc.uMsg(User.noPfx((String)ul.getItemAtPosition(i)));
    						} else if (title.compareTo("Kick") == 0) {
    		    				sc.uKick(User.noPfx((String)ul.getItemAtPosition(i)));
    						} else if (title.compareTo("Ban") == 0) {
    		    				sc.uKickban(User.noPfx((String)ul.getItemAtPosition(i)));
    						} else if (title.compareTo("Ping") == 0) {
    		    				sc.uPing(User.noPfx((String)ul.getItemAtPosition(i)));
    						} else if (title.compareTo("Version") == 0) {
    		    				sc.uVersion(User.noPfx((String)ul.getItemAtPosition(i)));
    						} else if (title.compareTo("Whois") == 0) {
    		    				sc.uWii(User.noPfx((String)ul.getItemAtPosition(i)));
    						}
    					}
    				}
					if (prefs.getBoolean("userlistdeselectaftercmd", false)) {
						resetUserList();
					}
					if (prefs.getBoolean("userlisthideaftercmd", false)) {
						sc.showUserList = false;
					}
					updateUserList();
    				return false;
    			}
    		};
    		msg.setOnMenuItemClickListener(cmdItemClickListener);
    		kick.setOnMenuItemClickListener(cmdItemClickListener);
    		whois.setOnMenuItemClickListener(cmdItemClickListener);
    		version.setOnMenuItemClickListener(cmdItemClickListener);
    		ping.setOnMenuItemClickListener(cmdItemClickListener);
    		ban.setOnMenuItemClickListener(cmdItemClickListener);

			hide.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					sc.showUserList = false;
					updateUserList();
					return false;
				}
			});
    		clear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override public boolean onMenuItemClick(MenuItem item) {
					resetUserList();
					updateUserList();
					return false;
				}
			});
    		return;
    	}

		// info.position is the long-pressed gallery slot, used by both item handlers.
		if (view == g) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)mInfo;
            menu.setHeaderTitle(sc.channelsVector.get(info.position));
            if (sc.channelsVector.get(info.position).compareTo(WIN_SERV) != 0) {
            	MenuItem close=menu.add("Close");
            	close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        			@Override public boolean onMenuItemClick(MenuItem item) {
        				sc.delChan(sc.channelsVector.get(info.position));
        				return false;
        			}
        		});
            }
			MenuItem clear=menu.add("Clear");
			clear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		@Override public boolean onMenuItemClick(MenuItem item) {
	    			// Clear empties the channel buffer and, if it is the shown channel, the view.
	    			Channel c = sc.channels.find(sc.channelsVector.get(info.position));
	    			if (c != null) {
	    				c.clear();
	    			}
					if (sc.currentTarget == info.position) {
						tv.setText("");
					}
					return false;
	    		}
			});
			return;
		}
		return;
    }
    /**
     * Takes the head of the paired addTarg/addText queues under addTextLock, so both stay aligned,
     * then wakes any thread waiting on the lock.
     */
    public final Runnable handlerAddText = new Runnable() {
    	public void run() {
    		synchronized(sc.addTextLock) {
	    		addText(sc.addTarg.get(0), sc.addText.get(0));
	    		sc.addTarg.remove(0);
	    		sc.addText.remove(0);
	    		sc.addTextLock.notifyAll();
    		}
    	}
    };
    
    public final Runnable updateUserListFromThread = new Runnable() {
    	public void run() {
    		updateUserList();
    	}
    };
    /**
     * Each run consumes one entry from the head of sc.showChan; the forced variant below shows it
     * even if it is already current.
     */
    public final Runnable showChanFromThread = new Runnable() {
    	public void run() {
    		showChan(sc.showChan.get(0));
    		sc.showChan.remove(0);
    	}
    };
    public final Runnable showChanForceFromThread = new Runnable() {
    	public void run() {
    		showChan(sc.showChan.get(0), true);
    		sc.showChan.remove(0);
    	}
    };
    
    /**
     * Redraws the gallery labels and selects the current channel.
     */
    public final Runnable updateChans = new Runnable() {
    	public void run() {
    		adapter.notifyDataSetChanged();
	   		g.setSelection(sc.currentTarget);
    	}
    };
    
    //Middle section handlers
    protected ChannelAdapter adapter;
	/**
	 * Reloads the view from the channel buffer once it holds over 250 spans, scrolls to the
	 * bottom, hides the scrollbar and makes the view visible again after showChan hid it.
	 */
	public final Runnable scrollDown = new Runnable() {
		@Override public void run() {
			Object[] spans = ((Spannable) tv.getText()).getSpans(0, tv.getText().length(), Object.class);
			//Too many spans: reload the text from the channel buffer
			if (spans.length>250) {
				tv.setText(sc.channels.find(sc.channelsVector.get(sc.currentTarget)).channelText);
			}

			sv.scrollTo(0,tv.getBottom()-15 - (sv.getHeight()));//Scroll down to bottom
			
			sv.setVerticalScrollBarEnabled(false);//Once we're there, hide the scrollbar
			sv.setVisibility(View.VISIBLE);
			et.requestFocus();
		}
	};
    
	//Power mgmt
	protected PowerManager.WakeLock wl = null;
	
	//output handler
	public void addText(String chan, CharSequence text) {
		Channel c = sc.channels.find(chan);
		if (c == null) { return; }
		CharSequence s = textFactory.newSpannable(text+"\n");
    	Object[] spans = c.channelText.getSpans(0, c.channelText.length(), Object.class);
    	int ctr;
		// Removes spans from index spans.length-150 down to 1; with 160 spans, indices 10 to 1 go
		// and 150 remain.
		for (ctr = spans.length-150; ctr > 0; --ctr) {
			c.channelText.removeSpan(spans[ctr]);
		}
		Linkify.addLinks((Spannable) s,Pattern.compile(linkRegex,Pattern.UNIX_LINES|Pattern.CASE_INSENSITIVE), "http://");
		c.channelText.append(s);
		// The buffer is trimmed from the front to channelBufSize characters; with size 1000 and
		// length 1040 the first 40 go.
		if (c.channelText.length() > sc.channelBufSize) {
			c.channelText.delete(0, c.channelText.length() - sc.channelBufSize);
		}
		if (sc.channelsVector.get(sc.currentTarget).compareToIgnoreCase(chan) == 0) {
			tv.append(s);
			// Auto-scroll happens when within 30 pixels of the bottom, or with no drag offset and
			// no touch for over 10 seconds.
			if (	(((tv.getBottom()-15) - (sv.getScrollY()+sv.getHeight()))<=30) ||
				    (	(lastX == 0f) &&
				    	(System.currentTimeMillis() - lastTouch) > 10000)
			) {
				sv.post(scrollDown);
			}
			et.requestFocus();
		} else {
			c.newText=true;
			sc.updateChans();
		}
	}

	//Window slide
	public void showChan(String chan) {
		showChan(chan, false);
	}
	/**
	 * First removes one queued notification for this server matching chan (by dst if set, else
	 * src); the break after the removal stops the for-each over the changed list.
	 */
	public void showChan(String chan, boolean force) {
		for (final ServerService.NotifyEntry n : ss.NotifyQueue) {
			if (	id.longValue() == n.id &&
					((n.dst == null && n.src.compareToIgnoreCase(chan)==0) ||
					(n.dst != null && n.dst.compareToIgnoreCase(chan)==0))
			) {
				ss.NotifyQueue.remove(n);
				break;
			}
		}
		
		// Unless forced, the already-shown channel is not redrawn, though its notification was
		// still removed.
		if (!force && chan.compareToIgnoreCase(sc.channelsVector.get(sc.currentTarget)) == 0) {
			return;
		}
		tv.setMovementMethod(smm);

		Channel c=sc.channels.find(chan);
		if (c == null) { return; }
		c.newText=false;c.newToMe=false;
		sc.currentTarget = sc.channelsVector.indexOf(chan);
		sv.setVerticalScrollBarEnabled(false);
		// The view stays invisible until the posted scrollDown has moved it to the bottom.
		sv.setVisibility(View.INVISIBLE);
		tv.setText(c.channelText, TextView.BufferType.SPANNABLE);
		// A slide set by a gallery selection animates the new text in from slideLength on that
		// side.
		if (slide != 0) {
			slideIn(slideLength);
		}
		sv.post(scrollDown);

		sc.updateChans();
		et.requestFocus();
		
		tv.setMovementMethod(lmm);
		updateUserList();
	}

	//Channel list stuff
	public void createChannelList() {
        adapter = new ChannelAdapter(this);
        g.setAdapter(adapter);
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				sc.clickedChan = position;
			}
		});
		g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (position != sc.currentTarget) {
					slide = position > sc.currentTarget ? 1 : -1;
				}
				if (sc.clickedChan == -1) {
					showChan(sc.channelsVector.get(position));
				} else if (sc.clickedChan == position) {
					showChan(sc.channelsVector.get(position));
					sc.clickedChan = -1;
				}
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
        
        registerForContextMenu(g);
	}
	/**
	 * Creates a new TextView per slot: the current channel bold white serif, others red when
	 * newToMe, pale yellow when newText, dim white otherwise.
	 */
	public class ChannelAdapter extends BaseAdapter {
	    int mGalleryItemBackground;
	    private Context mContext;

	    public ChannelAdapter(Context c) {
	        mContext = c;
	    }

	    @Override public int getCount() { return sc.channelsVector.size(); }
	    @Override public Object getItem(int position) { return position; }
	    @Override public long getItemId(int position) { return position; }

	    @Override public View getView(int position, View convertView, ViewGroup parent) {
	        TextView t = new TextView(mContext);
	        t.setTextSize(20);
	        if (position == sc.currentTarget) {
				t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
	        	t.setText(sc.channelsVector.get(position));
	        	t.setTextColor(Color.WHITE);
	        } else {
	        	// A position past the end is clamped to the last channel.
	        	if (position >= sc.channelsVector.size()) {
	        		position = sc.channelsVector.size()-1;
	        	}
	        	t.setText(sc.channelsVector.get(position));
    	        if (sc.channels.find(sc.channelsVector.get(position)).newToMe) {
    	        	t.setTextColor(Color.RED);
    	        } else if (sc.channels.find(sc.channelsVector.get(position)).newText) {
    	        	t.setTextColor(Color.argb(255, 255, 255, 100));
    	        } else {
    	        	t.setTextColor(Color.argb(150, 255, 255, 255));
    	        }
	        }
	        return t;
	    }
	}
	/**
	 * Items are added only once the service connection exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (sc != null) {
			disconnect = menu.add("Disconnect");
			if (sc.listenThread == null || !sc.listenThread.active ) {
				disconnect.setTitle("Reconnect");
			}
			disconnect.setEnabled(true);
			disconnect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					// A running listen thread means disconnect (quit and drop the wifi lock);
					// otherwise reconnect.
					if (sc.listenThread != null && sc.listenThread.active) {
			    		sc.uQuit(null);
			    		ss.releaseWifiLock();
					} else {
			    		sc.reconnect();
					}
					return true;
				}
			});
	
			MenuItem close=menu.add("Close");
			close.setIcon(android.R.drawable.ic_menu_delete);
			close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
		    		sc.uExit(null);
					return true;
				}
			});
	
			MenuItem settings=menu.add("Settings");
			settings.setIcon(android.R.drawable.ic_menu_preferences);
			settings.setIntent(new Intent(this,Settings.class).putExtra("id", id));
	
			MenuItem about=menu.add("About / Changes");
			about.setIcon(android.R.drawable.ic_menu_help);
			about.setIntent(new Intent(this,About.class));
		}
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (sc == null || disconnect == null) {
			return true;
		}
		if (sc.listenThread != null && sc.listenThread.active) {
			disconnect.setTitle("Disconnect");
			disconnect.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			disconnect.setTitle("Reconnect");
			disconnect.setIcon(android.R.drawable.ic_menu_revert);
		}
		return true;
	}
	
	protected SharedPreferences prefs;
	protected String port;
	protected String pass;
	protected String run;
	protected String user;
	protected String name;
	protected boolean ssl;
	/**
	 * On bind, a connection that has never connected is told to connect; an existing one is
	 * attached to this window, gets the target channel and its first queued notification dropped,
	 * and has its channel list built and current channel shown forced.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			ss = ((ServerService.ServiceBinder) service).link(IrcWindow.this);
	    	sc = ss.getServerConnection(id);
			if (sc.virgin) {
		        sc.connect();
			} else {
				sc.newContext(IrcWindow.this);
				if (target != null && sc.channelsVector.indexOf(target) != -1) {
					sc.currentTarget = sc.channelsVector.indexOf(target);
				}
				if (target != null) {
					target = null;
					if (ss.NotifyQueue.size() > 0) { //get rid of first notify (from us)
						ss.NotifyQueue.remove(0);
					}
					ss.sendLatestNotify();
				}
				createChannelList();
				sc.updateChans();
				sc.showChan(sc.channelsVector.get(sc.currentTarget), true);
			}
		}
		// Only clears bound, so onStop will not unbind.
		@Override public void onServiceDisconnected(ComponentName className) {
			bound = false;
		}
	};
}
