/*
 * Drives a login screen for a chat connection held by a background service, and hands the
 * credentials back to the calling activity. onCreate reads credentials from the intent extras,
 * then starts and binds the service. Once bound, the activity registers a callback, turns
 * auto-connect off and asks for the player's stats. Service callbacks are posted as Messages to a
 * Handler created on the main thread. The Handler swaps layouts by status, shows login errors and
 * parses stats replies, but only while the activity is resumed. onDestroy unregisters the callback
 * and turns auto-connect back on if the connection is up.
 */
package com.sellevo.seafight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import net.iharder.Base64;
import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionCBInterface;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends Activity {
	/**
	 * Message codes and dialog ids are separate namespaces, so CONNECTION_STATUS_CHANGE and
	 * INFO_DIALOG can both be 1.
	 */
	final static private int CONNECTION_STATUS_CHANGE = 1;
	final static private int INFO_DIALOG = 1;
	final static private int ACKNOWLEDGE_MESSAGE = 2;
	private IConnectionServiceInterface mServiceInterface = null;
	private String username = "";
	private String password = "";
	private boolean rememberMe = false;
	private String infoMessage = "";
	/**
	 * Written by onResume/onPause and read in the Handler; messages that arrive while paused are
	 * dropped, not queued.
	 */
	private volatile boolean isRunning = false;
	/**
	 * When true, reaching the connected state finishes the activity with RESULT_OK instead of
	 * staying on the signed-in screen.
	 */
	private boolean closeAfterConnect = false;

	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mServiceInterface = IConnectionServiceInterface.Stub.asInterface(service);
	        try {
				mServiceInterface.registerCallback(LoginActivity.this.mCallback);
				// This screen drives connecting itself; auto-connect is turned back on when the
				// activity leaves while connected.
				mServiceInterface.setAutoConnect( false );
				setupView( mServiceInterface.status() );
				requestStat();
				// Sends the current status through the Handler so the same logic runs as for live
				// changes, including finishing at once when already connected and
				// closeAfterConnect is set.
				handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, mServiceInterface.status(), mServiceInterface.xmppCode()));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }

	    public void onServiceDisconnected(ComponentName className) {
			try {
				if ( mServiceInterface.status() == ConnectionService.STATUS_CONNECTED ) {
					mServiceInterface.setAutoConnect( true );
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	        mServiceInterface = null;
	    }
	};

	private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub() {
		public void onStatusChange(int id, int status, int xmppCode ) throws RemoteException {
			// The id argument is not used; status and xmppCode travel as arg1 and arg2.
			handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, status, xmppCode));
		}
		//ignore these packets
		public void onPresenceChanged(String jid, String presence) throws RemoteException {}
		public void onPlay(String content) throws RemoteException {}
		public void onMessage(String from, String message) throws RemoteException {}
		public void onStatus(String content) throws RemoteException {}

		public void onAcknowledge(int code, String cmd, String reason)
				throws RemoteException {
			// A Message holds only one object, so the three values are wrapped in an
			// AcknowledgeMessage.
			handler.sendMessage(handler.obtainMessage(ACKNOWLEDGE_MESSAGE, new AcknowledgeMessage(code, cmd, reason)));
		}
	};	
	
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			if ( isRunning ) {
				switch ( msg.what ) {
					case CONNECTION_STATUS_CHANGE:
						setupView( msg.arg1 );
						if ( msg.arg1 == ConnectionService.STATUS_CONNECTED ) {
							if ( closeAfterConnect ) {
								doSetResult( Activity.RESULT_OK );
								finish();
							} else {
								requestStat();
							}
						} else
						if ( msg.arg1 == ConnectionService.STATUS_DISCONNECTED && msg.arg2 != 0 ) {
							switch ( msg.arg2 ) {
							case 403:
								infoMessage = String.format( Messages.get( R.string.invalid_login ), username );
								showDialog( INFO_DIALOG );
								break;
							default:
								infoMessage = String.format( Messages.get( R.string.login_error ), username );
								showDialog( INFO_DIALOG );
								break;
							}
						}
						break;
					case ACKNOWLEDGE_MESSAGE:
						processAcknowledge((AcknowledgeMessage)msg.obj);
						break;
				}
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView, which setupView below performs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	username = extras.getString( "login" );
        	password = extras.getString( "password" );
        	rememberMe = extras.getBoolean( "remember_me" );
        	if ( extras.containsKey( "close_after_connect" ) ) {
        		closeAfterConnect = extras.getBoolean( "close_after_connect" );
        	}
        }
        // Shows the waiting layout until the bound service reports its real status.
        setupView( ConnectionService.STATUS_CONNECTING );
        // The service interface is still null here, and this button's listener calls it.
        findViewById( R.id.button_disconnect ).setVisibility( View.INVISIBLE );
        // Starting the service keeps it alive after this activity unbinds; binding supplies the
        // interface used by every other method.
        final Intent srvIntent = new Intent( getPackageName() + ".net.IConnectionServiceInterface" ).setPackage( getPackageName() );
		startService( srvIntent );
		bindService( srvIntent, mConnection, Context.BIND_AUTO_CREATE );        
	}
	
	public void showStatsActivity() {
        // Opens a fixed scores web page in an external viewer.
        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://scores.example/index.py?cells=c10&tch=t0&sort=sa"));
		startActivity(myIntent); 
	}
    
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Null when binding never completed or the service has already disconnected.
		if ( mServiceInterface != null ) {
			try {
				mServiceInterface.unregisterCallback(mCallback);
				if ( mServiceInterface.status() == ConnectionService.STATUS_CONNECTED ) {
					mServiceInterface.setAutoConnect( true );
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if ( mConnection != null )
			unbindService(mConnection);
		mServiceInterface = null;
		mConnection = null;
		super.onDestroy();
	}
		
	@Override
	protected void onPause() {
		isRunning = false;
		super.onPause();
	}
	 
	@Override
	protected void onResume() {
		isRunning = true;
		super.onResume();
		setVolumeControlStream( AudioManager.USE_DEFAULT_STREAM_TYPE );
	}
	 
	@Override
	protected Dialog onCreateDialog( int id ) {
		// The dialog is built once per id; onPrepareDialog then sets its text before each showing.
		if ( id == INFO_DIALOG ) { 
			return createInfoDialog();
		}
		return null;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		if ( id == INFO_DIALOG ) {
			((AlertDialog)dialog).setMessage( infoMessage );
		}
	}
	
	private Dialog createInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// This message is always replaced with infoMessage in onPrepareDialog before the dialog is
		// shown.
		builder.setMessage( R.string.reset_helpers_q )
			.setCancelable( true )
			.setIcon( android.R.drawable.ic_dialog_alert )
			.setTitle( Messages.get( R.string.app_name ) )
			.setPositiveButton( R.string.close, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
					}
				} );
		AlertDialog alert = builder.create();
		return alert;
	}
	
	private void requestStat() {
		try {
			String to = username;
			// A bare login without '@' gets a fixed mail domain appended, so "bob" becomes "bob@"
			// plus that domain. The address is then Base64-encoded from its default-charset bytes.
			if ( to.indexOf( '@' ) == -1 ) {
				to = to + "@gmail.com";
			}
			this.mServiceInterface.sendRequestStat(0, false, Base64.encodeBytes(to.getBytes() ) );
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Carries one acknowledge callback from the binder side to the Handler.
	 */
	class AcknowledgeMessage {
		public final int code;
		public final String cmd;
		public final String reason;
		public AcknowledgeMessage( int code, String cmd, String reason ) {
			this.code = code;
			this.cmd = cmd;
			this.reason = reason;
		}
	}

	/**
	 * -1 means not yet received; setupView then leaves the wins and losses texts empty.
	 */
	private int wins = -1;
	private int looses = -1;

	private void processAcknowledge( AcknowledgeMessage msg) {
		// Only player_stat replies are handled, and only code 0 is parsed.
		if ( msg.cmd.equals( "player_stat" ) ) {
			Log.d( "SeaFight", "Received acknowledge on player_stat, " + msg.code + " " + msg.reason );
			if ( msg.code == 0 ) {
				HashMap<String, String> stat = new HashMap<String, String>();
				// reason is space-separated tokens, either key=value or a bare key that maps to
				// "". For example, "stats=QQ== x" gives {stats: "QQ==", x: ""}; a repeated key
				// keeps its last value.
				ArrayList<String> list = ConnectionService.splitStringByWS( msg.reason, ' ' );
				for (int i = 0; i < list.size(); i++) {
					String substr = list.get(i);
					int eqpos = substr.indexOf('=');
					if ( eqpos != -1 ) {
						stat.put( substr.substring(0, eqpos), substr.substring(eqpos+1) );
					} else {
						stat.put( substr, "" );
					}
				}
			
				if ( stat.containsKey( "stats" ) ) {
					try {
						// The stats value is Base64 of space-separated entries whose fields are
						// split on ':'. Only entries with exactly four fields count, taking wins
						// from field 2 and losses from field 3, so "a:b:5:3" gives 5 wins and 3
						// losses. A later matching entry overwrites an earlier one. A decode or
						// number error is caught and ends the loop.
						ArrayList<String> statlist = ConnectionService.splitStringByWS( new String( Base64.decode(stat.get( "stats" ) ) ), ' ' );
						for ( int i = 0; i < statlist.size(); ++i ) {
							ArrayList<String> statitem = ConnectionService.splitStringByWS( statlist.get( i ), ':' );
							if ( statitem.size() == 4 ) {
								wins = Integer.parseInt( statitem.get( 2 ) );
								looses = Integer.parseInt( statitem.get( 3 ) );
								// Redraws with the current status so that the connected layout
								// shows the new counts.
								setupView( mServiceInterface.status() );
							}
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// Connecting: waiting layout, connected: signed in, disconnected: login form
	private void setupView( int status ) {
		
		
		// Each branch replaces the layout, so its listeners must be attached again every time. Any
		// other value of status leaves the current layout in place.
		if ( status == ConnectionService.STATUS_CONNECTING ) {
			setContentView(R.layout.xmpp_wait);
			((TextView)findViewById(R.id.username)).setText( username );
			findViewById( R.id.button_disconnect ).setOnClickListener( new OnClickListener() { 
				public void onClick( View v ) {
					try {
						mServiceInterface.disconnect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} );
		} else
		if ( status == ConnectionService.STATUS_CONNECTED ) {
			setContentView(R.layout.xmpp_disconnect );
			// Counts are shown only when both have been received.
			if ( wins != -1 && looses != -1 ) {
				((TextView)findViewById(R.id.wins)).setText( String.format( Messages.get( R.string.wins_fmt ), wins ) );
				((TextView)findViewById(R.id.looses)).setText( String.format( Messages.get( R.string.looses_fmt ), looses ) );
			} else {
				((TextView)findViewById(R.id.wins)).setText( "" );
				((TextView)findViewById(R.id.looses)).setText( "" );
			}
			((TextView)findViewById(R.id.username)).setText( username );
			findViewById( R.id.button_stats ).setOnClickListener( new OnClickListener() { 
				public void onClick( View v ) {
					showStatsActivity();
				}
			} );
			findViewById( R.id.button_disconnect ).setOnClickListener( new OnClickListener() { 
				public void onClick( View v ) {
					try {
						mServiceInterface.disconnect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} );
		} else
		if ( status == ConnectionService.STATUS_DISCONNECTED ) {
			setContentView(R.layout.xmpp_login);
			((TextView)findViewById(R.id.username)).setText( username );
			((TextView)findViewById(R.id.password)).setText( password );
			((CheckBox)findViewById(R.id.login_remember)).setChecked( rememberMe );
			// The sign-in click copies the form into the fields first, so error messages and the
			// result intent use what was typed.
			findViewById( R.id.button_signinuser ).setOnClickListener( new OnClickListener() { 
				public void onClick( View v ) {
					try {
						username = ((TextView)findViewById(R.id.username)).getText().toString();
						password = ((TextView)findViewById(R.id.password)).getText().toString();
						rememberMe = ((CheckBox)findViewById(R.id.login_remember)).isChecked();
						mServiceInterface.connect( username, password );
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} );
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back always returns RESULT_OK with the current credentials, whatever the connection
        	// state.
        	doSetResult( Activity.RESULT_OK );
            finish();
            return false;

        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
    	return super.onKeyUp( keyCode, event );
    }

    /**
     * Packs the credentials and remember-me flag under the same extra keys that onCreate reads.
     */
    private void doSetResult( int r ) {
        final Intent res = new Intent();
    	res.putExtra( "login", username );
    	res.putExtra( "password", password );
    	res.putExtra( "remember_me", rememberMe );
    	setResult( r, res );
    }
}
