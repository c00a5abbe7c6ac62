/*
 * Android bound service that keeps one XMPP connection through Smack, sends game commands to a
 * fixed bot account, and passes the bot's replies to registered remote callbacks. Binder calls
 * start a worker thread in doConnect, which resolves the domain, connects, can create an account,
 * then logs in and installs listeners. Outgoing messages are queued on the Handler, which sends
 * them on whatever connection is current. Each attempt is tagged by connectionId: a disconnect or
 * a newer connect changes it, and isMyConnector then keeps older workers and listeners from
 * changing state. The run() loop reconnects when auto-connect is on.
 */
package com.sellevo.seafight.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.iharder.Base64;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionService extends Service implements Runnable {
	/**
	 * Values reported through onStatusChange and status(); currentStatus moves between them only
	 * through sendStatusChange for the current id.
	 */
	public static final int STATUS_DISCONNECTED = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_CONNECTED = 3;
	
	/**
	 * Every outgoing game command is addressed to this account, and incoming chat is parsed only
	 * when its bare sender matches it, ignoring case.
	 */
	public static final String SFBOT_JID = "ztlabs.seafight@gmail.com";
	
	/**
	 * The "what" codes for the Handler: send a prepared chat Message, or send an available
	 * presence.
	 */
	private static final int SEND_PACKET_MESSAGE = 1;
	private static final int SEND_PRESENCE = 2;
	private static int NOTIFY_ID = 1;
	private NotificationManager nm;
	
	/**
	 * Non-null while a worker attempt is pending; setConnection or doDisconnect clear it, and
	 * isConnecting reads it under the service monitor.
	 */
	private Thread connector;
	/**
	 * Id of the current attempt. Workers and listeners capture their own id and compare it through
	 * isMyConnector; a mismatch means the attempt was superseded.
	 */
	private volatile int connectionId;
	
	
	/**
	 * Remote clients that receive status, acknowledge, presence, status-text and play events.
	 */
	final RemoteCallbackList<IConnectionCBInterface> callbacks = new RemoteCallbackList<IConnectionCBInterface>();
	
	private XMPPConnection connection = null;
	/**
	 * Domain appended to a login that has no '@'.
	 */
	private String host = "gmail.com";
	private String username = "";
	private String password = "";
	/**
	 * Reconnect loop thread; run() clears it on exit so startServiceThread can create a new one.
	 */
	private volatile Thread thread = null;
	private volatile boolean destroyed = false;
	
	
	private volatile boolean autoConnect = false; //indicating, that the service is trying to auto connect
	private volatile boolean lastLoginSuccessfull = false; //indicating, that the last connect was successfull;
	//if autoConnect && !connected && lastLoginSuccessfull, the service will try to reconnect.
	//if autoConnect && !connected && !lastLoginSuccessfull, the service will not try to reconnect.

	private AtomicInteger idGen = new AtomicInteger(0);
	
	/**
	 * Last status and XMPP error code; sendStatusChange writes them only for the current
	 * connectionId.
	 */
	private volatile int currentStatus = STATUS_DISCONNECTED;
	private volatile int currentXmppCode = 0;
	
	
	/**
	 * Guards the broadcast methods so only one beginBroadcast/finishBroadcast pair on callbacks
	 * runs at a time, as RemoteCallbackList allows only one broadcast in progress.
	 */
	private AtomicBoolean isInBroadcast = new AtomicBoolean(false);
	
	/**
	 * Created with no Looper argument, so it runs on the thread that built the service. Sends from
	 * binder threads are queued there, and a message is dropped when no connection is set.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what==SEND_PACKET_MESSAGE) { 
				try { 
					synchronized (this) {
						if (connection!=null) {
							// msg.obj is the Smack Message built by the binder methods; a send
							// failure is only printed.
							connection.sendPacket((org.jivesoftware.smack.packet.Message)msg.obj);						
						}
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else if (msg.what==SEND_PRESENCE) {
				try { 
					synchronized (this) {
						if (connection!=null) {
							Presence presence = new Presence(Presence.Type.available);
							connection.sendPacket(presence);
						}
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Binder methods run on binder threads, so they touch only volatile fields, synchronized
	 * getters or the Handler queue.
	 */
	private final IConnectionServiceInterface.Stub mBinder = new IConnectionServiceInterface.Stub() {
	
		public IBinder asBinder() {
			return this;
		}

		public void registerCallback(IConnectionCBInterface cb) throws RemoteException {
			if (cb!=null) {
				callbacks.register(cb);
			}
		}

		public void unregisterCallback(IConnectionCBInterface cb)
				throws RemoteException {
			if (cb!=null) {
				callbacks.unregister(cb);
			}
		}
		
		public int connect(String login, String password)  throws RemoteException {
			// Set before the empty check, so even a rejected call allows auto-reconnect again
			// after a failed login.
			lastLoginSuccessfull = true;
		
			// Empty login or password gives -1 with no attempt; otherwise this is the id of the
			// new or already running attempt.
			return (login.equals("") || password.equals(""))?(-1):doConnect(login, password, false, true);
		}
		
		public void disconnect() throws RemoteException {
			Log.d("SeaFight", "Disconnect command");
			doDisconnect();
		}
		
		public int register(String login, String password) throws RemoteException {
			// No empty check here; isRegister makes the worker create the account before logging
			// in.
			return doConnect(login, password, true, true);
		}
		
		// Read by the run() loop on each pass.
		public void setAutoConnect(boolean auto) throws RemoteException {
			autoConnect = auto;
		}

		public boolean connected() throws RemoteException {
			return getConnected();
		}

		public int connectionId() throws RemoteException {
			return getConnectionId();
		}

		public boolean lastLoginOK() throws RemoteException {
			return lastLoginSuccessfull;
		}

		public int status() throws RemoteException {
			return currentStatus;
		}

		public int xmppCode() throws RemoteException {
			return currentXmppCode;
		}
		
		public void sendRegisterGame(int cellcount, boolean aroundsquare, boolean autoStart) throws RemoteException {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID, org.jivesoftware.smack.packet.Message.Type.chat);
			// With cellcount 10, aroundsquare true and autoStart false, the body is "net_command
			// register cmd info=1:10:1:0".
			m.setBody("net_command register cmd info=1:"+Integer.toString(cellcount)+":"+(aroundsquare?"1":"0")+":"+(autoStart?"1":"0"));
			handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE, m));
		}
		
		public void sendUnregisterGame() throws RemoteException {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID, org.jivesoftware.smack.packet.Message.Type.chat);
			m.setBody("net_command unregister cmd");
			handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE, m));
		}
		
		public boolean isAvailable(String jid) throws RemoteException {
			return doIsAvailable(jid);
		}
		
		public void sendInviteTo(String jidTo, String langCode, String gameConfig) throws RemoteException {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID, org.jivesoftware.smack.packet.Message.Type.chat);
			// The target JID is sent as Base64 of its default-charset bytes, and an empty jidTo or
			// gameConfig leaves its part out, so langCode "en" alone gives "net_command invite cmd
			// action=en".
			String body = "net_command invite cmd action=" + langCode;
			if (!jidTo.equals(""))
				body += " to=" + Base64.encodeBytes(jidTo.getBytes());
			
			if (!gameConfig.equals(""))
				body += " " + gameConfig;
			
			m.setBody(body);
			
			handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE, m));
		}
		
		public void sendMessage(String ticket, String message) throws RemoteException {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID, org.jivesoftware.smack.packet.Message.Type.chat);
			// The ticket and message text are passed on as given, separated by one space.
			m.setBody("net_command proxy cmd ticket=" + ticket + " " + message);
			
			handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE, m));
		}

		public void sendPresence(String clientVersion) throws RemoteException {
			handler.sendEmptyMessage(SEND_PRESENCE);
		}

		public void sendRequestStat(int cellcount, boolean aroundsquare, String jids) throws RemoteException {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID, org.jivesoftware.smack.packet.Message.Type.chat);
			// The fourth info field is always 0, and jids is appended unchanged after "list=".
			m.setBody("net_command player_stat cmd info=1:"+Integer.toString(cellcount)+":"+(aroundsquare?"1":"0")+":0 list=" + jids);
			handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE, m));
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public IBinder getBinder() {
		return mBinder;
	}
	
	/**
	 * Sets destroyed and wakes run()'s wait on the service monitor so the loop exits now rather
	 * than after its one-second timeout. It then yields until that thread has died.
	 */
	private Thread stopServiceThread() {
		Thread localT = thread; 
		destroyed = true;
		synchronized (this) {
			notifyAll();
		}
		if (localT!=null) {
			while (localT.isAlive()) {
				Thread.yield();
			}
		}
		return thread;	
	}
	
	/**
	 * Clears destroyed. With no loop thread it creates and starts one; otherwise it wakes the
	 * existing loop for an immediate check.
	 */
	private synchronized void startServiceThread() {
		destroyed = false;
		if (thread==null) {
			thread = new Thread(this);
			Thread threadLocal = thread; 
			while (threadLocal!=null && threadLocal.isAlive()) {
				Thread.yield();
			}
			thread.start();
		} else {
			notifyAll();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 

	    startServiceThread();
	}
	
	@Override
	public void onDestroy() {
		// Stops the loop first so it cannot start a reconnect, then drops the connection.
		nm.cancel(NOTIFY_ID);
		stopServiceThread();
		doDisconnect();
		super.onDestroy();
	}
	
	/**
	 * Under the monitor, takes the connection out, clears the pending worker, resets the status
	 * and moves connectionId to a fresh value, so any worker or listener holding the old id is
	 * ignored. The network close runs on its own thread, so the caller does not wait on it.
	 */
	private void doDisconnect() {
		int connectionIdLocal;
		XMPPConnection connection;
		synchronized (this) {
			connection = this.connection;
			connectionIdLocal = connectionId;
			this.connection = null; //must be null
			connector = null;
			currentStatus = STATUS_DISCONNECTED;
			currentXmppCode = 0;
			connectionId = idGen.incrementAndGet();
		}
		
		Log.d("SeaFight", "doDisconnect(id="+connectionIdLocal+")");
		
		if (connection!=null) {
			Thread disconnector = new Thread() {
				public void run() {
					connection.disconnect();
				}
			};
			disconnector.start();
		}		
			
		// Broadcast under the old id, which is no longer current, so the reset status fields above
		// are left as they are.
		sendStatusChange(connectionIdLocal, STATUS_DISCONNECTED, 0); //notify clients
	}

	private synchronized boolean isConnecting() {
		return connector!=null;
	}

	private synchronized boolean isMyConnector(int id) {
		return connectionId==id;  
	}
	
	/**
	 * Returns the id that clients should match in later status events. genNewId false is used by
	 * run() so a reconnect does not take a second fresh id.
	 */
	private int doConnect(String newUsername, String newPassword, final boolean isRegister, boolean genNewId) {
		int idNow, statusNow;
		// Read under the monitor, but broadcast outside it: a connector broadcasting at the same
		// time waits for the monitor in isMyConnector.
		synchronized (this) {
			idNow = connectionId;
			statusNow = currentStatus;
		}
		// While connecting or connected, no new attempt starts; clients get the current state
		// again under the existing id.
		if (statusNow!=STATUS_DISCONNECTED) {
			Log.d("SeaFight", "Already connecting or connected...");
			sendStatusChange(idNow, statusNow, 0);
			return idNow;
		}

		// Bumps the id and reports DISCONNECTED for the previous one before the new attempt
		// begins.
		doDisconnect();
		
		// If the id is 4, doDisconnect makes it 5; genNewId true then makes it 6, while false
		// keeps 5.
		connectionId = genNewId?idGen.incrementAndGet():connectionId;
		final int idLocal = connectionId;
		
		// Because idLocal is current, this sets currentStatus to CONNECTING, which makes the check
		// above turn away further connects.
		sendStatusChange(idLocal, STATUS_CONNECTING, 0);
		
		Log.d("SeaFight", "doConnect(id="+idLocal+")");
		
		synchronized (this) {
			// Kept in fields so doLogin and the reconnect loop can use them again.
			username = newUsername;
			password = newPassword;
			
			connector = new Thread() {
				public void run() { //worker

					// A login such as "player" becomes "player@" followed by host; the part after
					// '@' is the XMPP domain.
					String user = username;
					if (user.indexOf('@')==-1) {
						user += "@" + host;
					}
					
					String address = user.substring(user.indexOf('@')+1);
					
				    // Smack's DNSUtil looks up the XMPP host and port for the domain.
				    DNSUtil.HostAddress hostAddr = DNSUtil.resolveXMPPDomain(address);
				    String host = hostAddr.getHost();
				    // The resolved default domain is swapped for a fixed server host name.
				    if (host.equals("gmail.com"))
				    	host = "talk.google.com";
				    int port = hostAddr.getPort();

					ConnectionConfiguration connConfig =
		                new ConnectionConfiguration(host, port, address);
					
					// SASL is off and TLS is required; Smack's own reconnection is off because
					// run() handles reconnects. Registering PLAIN is a static Smack setting.
					connConfig.setSASLAuthenticationEnabled(false);
					connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
					
					connConfig.setReconnectionAllowed(false);
					SASLAuthentication.supportSASLMechanism("PLAIN");
				    
				    connConfig.setDebuggerEnabled(false);
		
				    // A new connection for each attempt, local until setConnection publishes it.
				    XMPPConnection connection = new XMPPConnection(connConfig);
					try {  
						connection.connect();
						
						// A disconnect or newer connect during connect() changes connectionId.
						// This worker then closes it before attaching a listener or logging in.
						if (!isMyConnector(idLocal)) {
							Log.d("SeaFight", "Connection aborted for "+username);
							connection.disconnect();
						} else {
							// The listener keeps idLocal, so close events from a superseded
							// attempt leave the current state alone.
							connection.addConnectionListener(new MyConnectionListener(ConnectionService.this, idLocal));
							// A new account is made under the login's local part before logging in.
							if (isRegister)
								connection.getAccountManager().createAccount(user.substring(0, user.indexOf('@')), password);
						
					    	doLogin(idLocal, connection);
						}
					} catch (XMPPException e) {
						// Reached when connecting or creating an account fails; login failures are
						// handled inside doLogin. The error code is 0 when the exception has no
						// XMPPError.
						Log.e("SeaFight", "Failed to connect.  " + e.toString());
						connection.disconnect();
						setConnection(idLocal, null);
						sendStatusChange(idLocal, STATUS_DISCONNECTED, e.getXMPPError()!=null?e.getXMPPError().getCode():0);
				    }
				}
			};
			connector.start();
		}
		return idLocal;
	}
	
	/**
	 * Spins with 1 ms sleeps until it claims the flag; each broadcast method must set it back to
	 * false, and exceptions from callbacks are caught per item so that release is reached.
	 */
	private void waitNotBroadcastState() {
		while (!isInBroadcast.compareAndSet(false, true)) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The status fields change only for the current id, but the event is always broadcast, so
	 * clients can see events for old attempts and must compare ids.
	 */
	private void sendStatusChange(int id, int code, int xmppcode) {
		waitNotBroadcastState();
		
		if (isMyConnector(id)) {
			currentXmppCode = xmppcode;
			currentStatus = code;
		}
		// beginBroadcast fixes the set of callbacks for this loop.
		final int l=callbacks.beginBroadcast();
		for (int i=0; i<l; i++) {
			try {
				callbacks.getBroadcastItem(i).onStatusChange(id, code, xmppcode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
		
		isInBroadcast.set(false);
	}
	
	private void broadcastOnAcknowledge(int acknowledge_id, String cmd, String cmd_info) {
		waitNotBroadcastState();
		final int l=callbacks.beginBroadcast();
		for (int i=0; i<l; i++) {
			try {
				callbacks.getBroadcastItem(i).onAcknowledge(acknowledge_id, cmd, cmd_info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
		isInBroadcast.set(false);
	}
	
	private void broadcastOnPresenceChanged(String jid, String presence) {
		waitNotBroadcastState();
		final int l=callbacks.beginBroadcast();
		for (int i=0; i<l; i++) {
			try {
				callbacks.getBroadcastItem(i).onPresenceChanged(jid, presence);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
		isInBroadcast.set(false);
	}
	
	private void broadcastOnStatus(String status) {
		waitNotBroadcastState();
		final int l=callbacks.beginBroadcast();
		for (int i=0; i<l; i++) {
			try {
				callbacks.getBroadcastItem(i).onStatus(status);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
		isInBroadcast.set(false);
	}
	
	private void broadcastOnPlay(String play) {
		waitNotBroadcastState();
		final int l=callbacks.beginBroadcast();
		for (int i=0; i<l; i++) {
			try {
				callbacks.getBroadcastItem(i).onPlay(play);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
		isInBroadcast.set(false);
	}
	
	/**
	 * "player@host" is logged in as "player". After login it announces presence, sets up the
	 * roster and then publishes the connection. A roster failure is only printed and still counts
	 * as a successful login.
	 */
	private void doLogin(int id, XMPPConnection connection) {
    	try {
    		String un = username;
    		if (un.indexOf('@')!=-1)
    			un = un.substring(0, un.indexOf('@'));
    		connection.login(un, password);
    		Log.i("SeaFight", "Logged in as " + connection.getUser());

	    	Presence presence = new Presence(Presence.Type.available);
	    	connection.sendPacket(presence);
	    	
	    	try {
	    		Roster roster = connection.getRoster();
        		roster.addRosterListener(new RosterListener() {

					@Override
					public void presenceChanged(Presence presence) {
			    		// Forwards each roster presence change with its sender and type name.
			    		broadcastOnPresenceChanged(presence.getFrom(), presence.getType().toString());
					}

					@Override
					public void entriesAdded(Collection<String> arg0) {
						// New roster entries trigger a fresh available presence through the
						// Handler.
						handler.sendEmptyMessage(SEND_PRESENCE);
					}

					@Override
					public void entriesDeleted(Collection<String> arg0) {}

					@Override
					public void entriesUpdated(Collection<String> arg0) {}});
				
				// Subscription requests are accepted automatically, and the bot is added to the
				// roster so its presence is tracked.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				roster.createEntry(SFBOT_JID, "ZtLabs SeaFight", new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	// Published before CONNECTED is broadcast, so a client that calls connected() on that
	    	// event gets true.
	    	setConnection(id, connection);
	    	lastLoginSuccessfull = true;
	    	sendStatusChange(id, STATUS_CONNECTED, 0);
	    	
		} catch (XMPPException x) {
			Log.e("SeaFight", "Failed to login " + username + " " + x.toString());
			// With this false, run() stops auto-reconnecting until a binder connect sets it again.
			lastLoginSuccessfull = false;
			setConnection(id, null);
			// Closed before the failure is broadcast: closing reports a plain disconnect first.
			connection.disconnect();
	    	sendStatusChange(id, STATUS_DISCONNECTED, x.getXMPPError()!=null?x.getXMPPError().getCode():0);
		}
	}
	
	/**
	 * Does nothing for a superseded id. For the current id it clears the pending worker and, for a
	 * non-null connection, routes every chat message with a body to parseCommand, catching and
	 * printing its exceptions.
	 */
	private synchronized void setConnection(int id, XMPPConnection connection) {
		if (isMyConnector(id)) {
			connector = null;
			this.connection = connection;
	    	if (connection!=null) {
	    		PacketFilter filter = new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat);
				connection.addPacketListener(new PacketListener() {
						public void processPacket(Packet packet) {
							org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message)packet;
							if (m.getBody()!=null) {
								String fromName = StringUtils.parseBareAddress(m.getFrom());
								try {
									parseCommand(fromName, m.getBody());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
				}, filter);
	    		
	    	}
		}
	}
	
	/**
	 * Returns false while no connection is published, or when the roster's presence for jid is not
	 * available.
	 */
	private boolean doIsAvailable(String jid) {
		XMPPConnection connection = this.connection;
		if (connection==null)
			return false;
		Presence p = connection.getRoster().getPresence(jid);
		
		return p.getType()==Presence.Type.available;
	}
	
	/**
	 * Only messages from the bot whose first word is net_command are passed on; the rest of the
	 * body goes to onNetCommandAck.
	 */
	private void parseCommand(String from, String body) {
		if (from==null || !from.equalsIgnoreCase(SFBOT_JID)) {
			return;
		}
		int i = body.indexOf(' ');
		if (i!=-1) {
			String tag = body.substring(0, i);
			String command = body.substring(i+1);
			if (tag.equals("net_command"))
				onNetCommandAck(from, command);
		}
	}
	
	/**
	 * Expects "<what> <action> <rest>". For "register ack 7 ok", acknowledge id 7 is broadcast
	 * with cmd "register" and info "ok". A cmd action forwards only status and play and ignores
	 * any other what; a non-numeric id throws inside parseInt.
	 */
	private void onNetCommandAck(String from, String command) {
		int i=command.indexOf(' ');
		int j=command.indexOf(' ', i+1);
		
		if (i!=-1 && j!=-1) {
			String what = command.substring(0, i);
			String action = command.substring(i+1, j);
			
			if (action.equals("ack")) {
				int k=command.indexOf(' ', j+1);
				if (k==-1) {
					Log.e("SeaFight", "Invalid net_command acknowledge received " + command);
				} else {
					int acknowledge_id = Integer.parseInt(command.substring(j+1, k));
					broadcastOnAcknowledge(acknowledge_id, what, command.substring(k+1));
				}
			} else if (action.equals("cmd")) {
				if (what.equals("status")) {
					broadcastOnStatus(command.substring(j+1));
				} else if (what.equals("play")) {
					broadcastOnPlay(command.substring(j+1));
				}
			} else {
				Log.e("SeaFight", "Invalid net_command received " + command);
			}
		} else {
			Log.e("SeaFight", "Invalid net_command received " + command);
		}
	}
	
	/**
	 * Joins items with single spaces: ["a","","b"] gives "a  b", while leading empty items add
	 * nothing, so ["","a"] gives "a".
	 */
	public static String mergeArray(ArrayList<String> a) {
		String res = "";
		for (int i=0; i<a.size(); i++) {
			res = res+(res.length()>0?" ":"")+a.get(i);
		}
		return res;
	}
	
	public static ArrayList<String> splitStringByWS(String s) {
		return splitStringByWS(s, ' ');
	}
	
	/**
	 * Each piece is trimmed: "a, b,,c" with ',' gives "a","b","","c". A trailing delimiter adds no
	 * empty item, but a whitespace-only tail adds "".
	 */
	public static ArrayList<String> splitStringByWS(String s, char delim) {
		ArrayList<String> res = new ArrayList<String>();
		int i=s.indexOf(delim);
		while (i!=-1) {
			String s1 = (s.substring(0, i)).trim();
			
			res.add(s1);
			
			s = s.substring(i+1);
			i=s.indexOf(delim); 
		}
		
		if (!s.equals(""))
			res.add(s.trim());
		
		return res;
	}

	/**
	 * Checks every second, or sooner when woken, whether to reconnect. Exceptions are swallowed so
	 * the loop keeps going until destroyed is set.
	 */
	public void run() {
		try {
			while (!destroyed) {	
				if (!destroyed) {
					try {
						if (autoConnect && !username.equals("") && !password.equals("") && !isConnecting() && !getConnected() && lastLoginSuccessfull) {
							// Reuses the stored credentials and keeps the id that the disconnect
							// inside doConnect creates.
							doConnect(username, password, false, false); //reconnect without generating a new connection id
						}
						synchronized (this) {
							wait(1000);
						}
					} catch (Exception x) {
					}
				}
			}
		} catch (Throwable t) {
		} finally	{
			thread = null;
		}
	}
	
	private synchronized boolean getConnected() {
		return connection != null;
	}
	
	private synchronized int getConnectionId() {
		return connectionId;
	}
	
    /**
     * Sends close events through setConnection and sendStatusChange with the attempt's id. The
     * reconnection callbacks are empty because Smack reconnection is turned off.
     */
    class MyConnectionListener implements ConnectionListener {
    	private ConnectionService owner;
    	private int id;
    	
    	public MyConnectionListener(ConnectionService o, int id) {
    		this.id = id;
    		this.owner = o;
    	}
    	
		public void connectionClosed() {
			Log.d("SeaFight", "connectionClosed(id="+id+")");			
			owner.setConnection(id, null);
			// When doDisconnect closes a connection, this fires with the old id, so clients get a
			// second DISCONNECTED event for it.
			sendStatusChange(id, STATUS_DISCONNECTED, 0);
		}

		public void connectionClosedOnError(Exception e) {
			Log.d("SeaFight", String.valueOf(e.getMessage()));
			owner.setConnection(id, null);
			sendStatusChange(id, STATUS_DISCONNECTED, 0);
		}

		public void reconnectingIn(int seconds) {}
		public void reconnectionFailed(Exception e) {}
		public void reconnectionSuccessful() {}
	}	
}
