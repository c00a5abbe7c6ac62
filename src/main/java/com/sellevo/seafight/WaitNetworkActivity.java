/*
 * Keeps the user on a waiting screen while it binds a connection service and registers a game with
 * a server contact. The game is registered with the chosen size and corner rule. The screen then
 * lists the players the server reports and runs the invitation handshake until a game is agreed.
 * Service callbacks arrive on binder threads and become handler messages, so acknowledgements,
 * status lines and connection changes are all handled on the main thread by processAcknowledge,
 * processStatus and updateView. Registration is watched by a one-second timer that gives up after
 * ten seconds, and a successful answer starts a ten-second poll that registers again. The volatile
 * flags isRegistering, isRegistered and isPolling are shared between those timer threads, the
 * binder callback and the main thread.
 */
package com.sellevo.seafight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.iharder.Base64;
import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionCBInterface;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WaitNetworkActivity extends Activity implements
		ISoundEngineOwner {

	/**
	 * Handler message code for status lines. It only has to differ from the other handler codes;
	 * dialog ids with the same value live in a separate space.
	 */
	private static final int STATUS_MESSAGE = 4;
	/**
	 * Contact whose availability gates registration. Presence events are matched with contains, so
	 * an address carrying extra text around it also matches.
	 */
	private static final String SERVER_JID = ConnectionService.SFBOT_JID;

	/**
	 * Carries an acknowledgement from the binder thread to the handler. processAcknowledge
	 * dispatches on cmd and treats code 0 as success for register and player_stat.
	 */
	class AcknowledgeMessage {
		public final int code;
		public final String cmd;
		public final String reason;

		public AcknowledgeMessage(int code, String cmd, String reason) {
			this.code = code;
			this.cmd = cmd;
			this.reason = reason;
		}
	}

	/**
	 * Dialog ids, handler codes and the login request code are used by different APIs, so equal
	 * values such as INFO_DIALOG and CONNECTION_STATUS_CHANGE never collide.
	 */
	private static final int ERROR_REGISTER_DIALOG = 2;
	private static final int ASK_INVITE_DIALOG = 3;
	private static final int WAIT_ACCEPT_INVITE_DIALOG = 4;
	private static final int LOGIN_INTENT = 3;
	private static final int REGISTER_TIMEOUT_EXPIRED = 2;
	private static final int CONNECTION_STATUS_CHANGE = 1;
	private static final int INFO_DIALOG = 1;
	private static final int INVITE_DIALOG = 5;
	private static final int ACKNOWLEDGE_MESSAGE = 5;

	/**
	 * Game settings from the launching intent. They go out with every registration and every
	 * statistics request.
	 */
	private int cells;
	private boolean canTouchCorners;

	/**
	 * Watchdog for the current registration attempt. Each startRegister replaces it, and its own
	 * task cancels it once the attempt has ended.
	 */
	private Timer timerRegister;
	/**
	 * Created once, after the first successful registration, and kept until onDestroy.
	 */
	private Timer timerPoll;
	private IConnectionServiceInterface mServiceInterface = null;
	private String infoMessage = "";
	private String username = "";
	private String password = "";
	private boolean rememberMe = false;
	/**
	 * isRegistering is true from sendRegisterGame until an answer or the 10 s timeout. isPolling
	 * stays true once any registration has succeeded, and from then on it suppresses the error
	 * dialog for later failures.
	 */
	private volatile boolean isRegistered = false;
	private volatile boolean isRegistering = false;
	private volatile boolean isPolling = false;
	/**
	 * Wall-clock start of the current attempt, compared by the watchdog against a 10000 ms limit.
	 */
	private volatile long startRegistering = 0;
	/**
	 * Set when a list row is tapped and read when the ask-invite dialog is prepared and confirmed.
	 */
	private PlayerInfoItem selectedPlayer = null;
	/**
	 * Player this device invited; empty while no outgoing invitation is pending.
	 */
	private String inviteSentTo = "";
	/**
	 * Last values from a status line that carried locks; doSetResult hands them back to the
	 * caller.
	 */
	private String currentTicket = "";
	private String currentLocks = "";
	private String currentStatus = "";
	private boolean isAutoAccept = false;
	/**
	 * Player whose incoming invitation is being handled. A repeated req-received for the same
	 * player is ignored by comparing against it.
	 */
	private String inviteFromJid = "";
	/**
	 * Percentage of the music stream maximum applied while resumed. At 0 sounds are skipped but
	 * vibration still runs.
	 */
	private int soundsVolume = 30;
	private int oldVolume = 0;
	/**
	 * Shared with the list adapter and rebuilt in place, so the adapter keeps the same list
	 * object.
	 */
	public  ArrayList<PlayerInfoItem> playersList = new ArrayList<PlayerInfoItem>();
	private AudioManager mAudioManager = null;
	private PowerManager.WakeLock wakeLock;
	private static final int SOUND_INVITE = 0;
	private static final int SOUND_PLAY = 1;
	private SoundEngine soundEngine;
	private HashMap<Integer, Integer> soundPoolMap;
	private static final int HIT_VIBRATE_MILLIS = 300;
	private Vibrator vibrator;
	private static boolean useWakeLock = true;
	/**
	 * Repeating ring for an unanswered incoming invitation; null when not ringing.
	 */
	private Timer timerRepeatAlrm = null;

	/**
	 * On bind, the callback is registered before anything else so later events reach this
	 * activity. If the service is not connected, login is started; if the server contact is
	 * available, registration starts at once. Otherwise registration waits for a presence change.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mServiceInterface = IConnectionServiceInterface.Stub
					.asInterface(service);
			try {
				mServiceInterface.registerCallback(mCallback);
				handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
				if (mServiceInterface.status() != ConnectionService.STATUS_CONNECTED) {
					startLoginActivity();
				} else {
					if (mServiceInterface
							.isAvailable(SERVER_JID)) {
						startRegister();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			try {
				mServiceInterface.unregisterCallback(mCallback);
				// Hands reconnection back to the service before the interface is dropped.
				mServiceInterface.setAutoConnect(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Null makes every guarded path, including registerOnMain, treat the service as
			// unbound.
			mServiceInterface = null;
		}
	};

	/**
	 * Runs on binder threads. Each method only posts to the handler or reads volatile flags,
	 * leaving view and dialog work to the main thread.
	 */
	private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub() {
		public void onStatusChange(int id, int status, int xmppCode)
				throws RemoteException {
			// Only STATUS_CONNECTED triggers a refresh, the only signed-in state for updateView.
			if (status == ConnectionService.STATUS_CONNECTED) {
				handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
			}
		}

		public void onMessage(String jidFrom, String body)
				throws RemoteException {
		}

		public void onPresenceChanged(String jidFrom, String availability)
				throws RemoteException {
			if (jidFrom.contains(SERVER_JID)) {
				// Registers only when the contact turns available and no attempt is running or has
				// succeeded. The call is posted because startRegister reads the checkbox view.
				if (availability.equals("available")
						&& !isRegistering
						&& !isRegistered) {
					handler.post(registerOnMain);
				}
			}
		}

		public void onAcknowledge(int code, String cmd, String reason)
				throws RemoteException {
			// The three values are bundled so the handler receives them as one message object.
			handler.sendMessage(handler.obtainMessage(ACKNOWLEDGE_MESSAGE,
					new AcknowledgeMessage(code, cmd, reason)));
		}

		@Override
		public void onStatus(String content) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(STATUS_MESSAGE, content));
		}

		@Override
		public void onPlay(String content) throws RemoteException {
		}
	};

	/**
	 * Registers on the main thread, as long as the service is bound: presence changes and poll
	 * ticks come on other threads.
	 */
	private final Runnable registerOnMain = new Runnable() {
		public void run() {
			// The service may have been unbound between posting and running, for example after
			// onDestroy.
			if (mServiceInterface != null) {
				startRegister();
			}
		}
	};

	/**
	 * Created on the main thread, so every message is handled there. A timeout shows the error
	 * dialog only while no registration has ever succeeded.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACKNOWLEDGE_MESSAGE:
				processAcknowledge((AcknowledgeMessage) msg.obj);
				break;

			case STATUS_MESSAGE:
				processStatus((String) msg.obj);
				break;

			case CONNECTION_STATUS_CHANGE:
				updateView();
				break;

			case REGISTER_TIMEOUT_EXPIRED:
				updateView();
				if (!isPolling) {
					showDialog(ERROR_REGISTER_DIALOG);
				}
				break;
			}
		}
	};

	/**
	 * The layout and list adapter are set up before binding, because callbacks reach updateView
	 * and parsePlayersList, which look up these views. Without extras the fields keep their
	 * defaults, such as soundsVolume 30; with extras, a missing int key reads as 0.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectorlist);
		prepareLevelListDialog();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			username = extras.getString("login");
			password = extras.getString("password");
			rememberMe = extras.getBoolean("remember_me");
			cells = extras.getInt("cells");
			canTouchCorners = extras.getBoolean("can_touch_corners");
			soundsVolume = extras.getInt("sounds_waiting_volume");
		}

		((CheckBox) findViewById(R.id.auto_accept)).setChecked(isAutoAccept);
		((CheckBox) findViewById(R.id.auto_accept))
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only update auto accept status if its changed
						try {
							// Re-registers so the server learns the new auto-accept flag, but only
							// after an earlier success and while no attempt is running. In any
							// other case the next startRegister reads the checkbox anyway.
							if (mServiceInterface != null
									&& mServiceInterface.status() == ConnectionService.STATUS_CONNECTED
									&& mServiceInterface
											.isAvailable(SERVER_JID)
									&& isRegistered && !isRegistering) {
								startRegister();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});

		mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		initSounds();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Starting as well as binding keeps the service running after onDestroy unbinds.
		Intent service = new Intent(getPackageName()+".net.IConnectionServiceInterface").setPackage(getPackageName());
		startService(service);
		bindService(service, mConnection,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * Result code 2 differs from RESULT_OK (-1), which marks every other way of leaving, so the
	 * caller can tell an agreed game apart. challenger is the decoded locks value.
	 */
	private void onGameAccepted(String challenger) {
		doSetResult(2, challenger);
		finish();
	}

	@Override
	protected void onResume() {
		// Any wake lock left from an earlier resume is released before a new one is taken, so at
		// most one is held.
		super.onResume();
		if (useWakeLock) {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"SeaFight");
			wakeLock.acquire();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Example: a maximum of 15 and soundsVolume 30 gives (int)(15 * 30 / 100.0f) = (int)4.5 =
		// 4. onPause restores the volume saved just before.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
						* soundsVolume / 100.0f), 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (useWakeLock && wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
	}

	/**
	 * Converts the stream volume back to a percentage. With 4 of 15 this is (int)(400 / 15.0f) =
	 * 26, so a setting of 30 comes back as 26 after one resume.
	 */
	public int currentVolume() {
		int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxv = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return (int) (v * 100.0f / maxv);
	}

	/**
	 * Expects a bound service. It sends the registration with the current checkbox state, shows
	 * the registering view and starts a fresh watchdog.
	 */
	private void startRegister() {
		try {
			startRegistering = System.currentTimeMillis();
			isRegistering = true;
			isAutoAccept = ((CheckBox) findViewById(R.id.auto_accept))
					.isChecked();
			mServiceInterface.sendRegisterGame(cells, canTouchCorners,
					isAutoAccept);
			handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
			// Cancelling the previous watchdog keeps a single watchdog alive per attempt.
			if (timerRegister != null) {
				timerRegister.cancel();
			}
			timerRegister = new Timer();
			// The task cancels its own timer through this copy, which stays correct even after a
			// newer attempt has replaced timerRegister.
			final Timer timer = timerRegister;
			timerRegister.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (isRegistering) {
						long msTime = System.currentTimeMillis();
						// Ticks start after 1 s and repeat every 1 s, so the first tick past 10000
						// ms (about the eleventh) ends the attempt. While polling, the timer is
						// not stopped here; the next tick sees isRegistering false and stops it.
						if (msTime - startRegistering > 10000) {
							isRegistering = false;
							if (!isPolling) {
								isRegistered = false;
								handler.sendEmptyMessage(REGISTER_TIMEOUT_EXPIRED);
								timer.cancel();
								timerRegister = null;
							}
						}
					} else {
						timer.cancel();
						timerRegister = null;
					}
					// Every tick refreshes the view, so status text follows the flags even when no
					// answer arrives.
					handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
				}

			}, 1000, 1000);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops ringing, sounds, the wake lock and both timers first, so no task fires during
		// teardown. Then the game and the callback are unregistered before unbinding.
		if (timerRepeatAlrm != null) {
			timerRepeatAlrm.cancel();
			timerRepeatAlrm = null;
		}
		this.soundEngine.onDestroy();
		if (useWakeLock && wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (timerPoll != null) {
			timerPoll.cancel();
		}
		timerPoll = null;
		if (timerRegister != null) {
			timerRegister.cancel();
		}
		timerRegister = null;
		if (mServiceInterface != null) {
			try {
				mServiceInterface.sendUnregisterGame();
				mServiceInterface.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mConnection != null) {
			unbindService(mConnection);
		}
		mServiceInterface = null;
		mConnection = null;
		super.onDestroy();
	}

	/**
	 * Passes the stored credentials; close_after_connect and the LOGIN_INTENT request code route
	 * the answer to onActivityResult.
	 */
	private void startLoginActivity() {
		Intent myIntent = new Intent();
		myIntent.setClassName(getPackageName(), getPackageName()+".LoginActivity");
		myIntent.putExtra("login", username);
		myIntent.putExtra("password", password);
		myIntent.putExtra("remember_me", rememberMe);
		myIntent.putExtra("close_after_connect", true);
		startActivityForResult(myIntent, LOGIN_INTENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful login, a still-disconnected service ends this screen with an empty
		// opponent. A connected service with the server contact available starts registration.
		if (requestCode == LOGIN_INTENT && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			username = extras.getString("login");
			password = extras.getString("password");
			rememberMe = extras.getBoolean("remember_me");
			try {
				if (mServiceInterface.status() != ConnectionService.STATUS_CONNECTED) {
					doSetResult(RESULT_OK, "");
					finish();
				} else {
					if (mServiceInterface
							.isAvailable(SERVER_JID)) {
						startRegister();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows one of three states. With no service or no connection, the waiting panel shows
	 * not-signed-in. With a connection but neither a registration nor any listed player, it shows
	 * registering. Otherwise the panel is hidden so the list shows; one listed player is enough
	 * even before registration is confirmed.
	 */
	private void updateView() {
		try {
			if (mServiceInterface == null
					|| mServiceInterface.status() != ConnectionService.STATUS_CONNECTED) {
				((LinearLayout) findViewById(R.id.wait_layout))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.login_credentials))
						.setText(R.string.not_signedin);
				((TextView) findViewById(R.id.wait_status))
						.setText(R.string.status_waiting_login);
			} else {
				if (!isRegistered && playersList.size() <= 0) {
					((LinearLayout) findViewById(R.id.wait_layout))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.wait_status))
							.setText(R.string.status_registering_game);
				} else {
					((LinearLayout) findViewById(R.id.wait_layout))
							.setVisibility(View.GONE);
				}
				((TextView) findViewById(R.id.login_credentials))
						.setText(String.format(
								Messages.get(R.string.login_credentials_fmt),
								username));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Each dialog is built once per id until removeDialog, and its text is filled in
		// onPrepareDialog every time it is shown.
		if (dialogId == INFO_DIALOG) {
			return createInfoDialog();
		} else if (dialogId == ERROR_REGISTER_DIALOG) {
			return createErrorRegisterDialog();
		} else if (dialogId == ASK_INVITE_DIALOG) {
			return createAskInviteDialog();
		} else if (dialogId == WAIT_ACCEPT_INVITE_DIALOG) {
			return createWaitAcceptInviteDialog();
		} else if (dialogId == INVITE_DIALOG) {
			return createInviteDialog();
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// selectedPlayer, inviteSentTo and inviteFromJid must be set before the matching
		// showDialog call, since the message is formatted from them.
		if (id == INFO_DIALOG) {
			((AlertDialog) dialog).setMessage(infoMessage);
		} else if (id == ASK_INVITE_DIALOG) {
			((AlertDialog) dialog).setMessage(String.format(Messages
					.get(R.string.ask_invite_player), PlayerInfoItem
					.jidNoRes(selectedPlayer.jid)));
		} else if (id == WAIT_ACCEPT_INVITE_DIALOG) {
			((ProgressDialog) dialog).setMessage(String.format(Messages
					.get(R.string.wait_accept_invite_fmt), PlayerInfoItem
					.jidNoRes(inviteSentTo)));
		} else if (id == INVITE_DIALOG) {
			((AlertDialog) dialog).setMessage(String.format(Messages
					.get(R.string.invite_from), PlayerInfoItem
					.jidNoRes(inviteFromJid)));
		}
	}

	/**
	 * Yes answers the inviter with request, the same code used for outgoing invitations. No and
	 * cancel answer reject and forget both addresses. Every path stops the ringing first.
	 */
	private Dialog createInviteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopPlayInvite();
								sendInviteTo(inviteFromJid, "request");
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopPlayInvite();
								sendInviteTo(inviteFromJid, "reject");
								cleanState();
							}
						}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopPlayInvite();
						sendInviteTo(inviteFromJid, "reject");
						cleanState();
					}
				}).create();
		return alert;
	}

	/**
	 * The button and back-cancel both withdraw the invitation, close the invite dialogs and forget
	 * both addresses.
	 */
	private Dialog createWaitAcceptInviteDialog() {
		ProgressDialog retDialog = new ProgressDialog(this);
		retDialog.setTitle(R.string.app_name);
		retDialog.setMessage("");
		retDialog.setIndeterminate(true);
		retDialog.setCancelable(true);
		retDialog.setButton(Messages.get(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						discardMyInvite();
						hideDialogs();
						cleanState();
					}
				});
		retDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				discardMyInvite();
				hideDialogs();
				cleanState();
			}
		});

		return retDialog;
	}

	/**
	 * Rejects toward the invited player only if one is recorded, and always releases the lock.
	 */
	private void discardMyInvite() {
		try {
			if (!inviteSentTo.equals("")) {
				mServiceInterface.sendInviteTo(inviteSentTo, "reject", "");
			}
			mServiceInterface.sendInviteTo("", "unlock", "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private Dialog createInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();
		return alert;
	}

	/**
	 * Yes records inviteSentTo before sending, so a later req-rejected can name the player. No and
	 * cancel release the lock taken when the row was tapped.
	 */
	private Dialog createAskInviteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									inviteSentTo = selectedPlayer.jid;
									mServiceInterface.sendInviteTo(
											selectedPlayer.jid,
											"request", "");
									showDialog(WAIT_ACCEPT_INVITE_DIALOG);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								cleanState();
								sendInviteTo("", "unlock");
							}
						}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cleanState();
						sendInviteTo("", "unlock");
					}
				}).create();
		return alert;
	}

	/**
	 * Retry starts a fresh attempt; Close or cancel leaves with RESULT_OK and no opponent.
	 */
	private Dialog createErrorRegisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
				.setMessage(R.string.error_registering_game)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startRegister();
							}
						})
				.setNegativeButton(R.string.close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								doSetResult(RESULT_OK, "");
								finish();
							}
						}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						doSetResult(RESULT_OK, "");
						finish();
					}
				}).create();
		return alert;
	}

	/**
	 * Splits the line on single spaces into key=value tokens, and a token without '=' maps to
	 * "yes". Example: "list=abc ticket= status=gone" gives list→abc, ticket→"" and status→gone.
	 * Parsing stops at the first empty token, so in "a=1  b=2" only a is read.
	 */
	private void processStatus(String content) {
		final HashMap<String, String> params = new HashMap<String, String>();
		// parse input
		int j = 0;
		while (true) {
			int i = content.indexOf(' ', j);
			String tmp;
			if (i == -1) {
				tmp = content.substring(j);
			} else {
				tmp = content.substring(j, i);
			}
			int k = tmp.indexOf('=');
			if (tmp.equals("")) {
				break;
			} else if (k == -1) {
				params.put(tmp, "yes");
			} else {
				params.put(tmp.substring(0, k).trim(), tmp.substring(k + 1)
						.trim());
			}
			if (i == -1) {
				break;
			} else {
				j = i + 1;
			}
		}
		// process params
		if (params.containsKey("list")) {
			String list = params.get("list");
			parsePlayersList(list);
		}
		if (params.containsKey("locks")) {
			try {
				// locks is Base64 text. If status or ticket is missing, the resulting exception is
				// caught and this line is dropped.
				String locks = new String(Base64.decode(params.get("locks")));
				String status = params.get("status");
				String ticket = params.get("ticket");
				currentLocks = locks;
				currentStatus = status;
				currentTicket = ticket;
				// An approved request with a non-empty ticket means the game is agreed, so the
				// dialogs close and the screen finishes with locks as the opponent.
				if (status.equals("req-approved")) {
					if (!ticket.equals("")) {
						Log
								.i("SeaFight", "Accepted game by "
										+ locks);
						hideDialogs();
						playInviteOne();
						onGameAccepted(locks);
					}
				} else if (status.equals("req-sent")) {
					// Reacts only when no ticket exists and no outgoing invitation is recorded,
					// then sends the request and waits for acceptance.
					if (ticket.equals("") && inviteSentTo.equals("")) {
						inviteSentTo = locks;
						mServiceInterface.sendInviteTo(locks, "request", "");
						showDialog(WAIT_ACCEPT_INVITE_DIALOG);
					}
				} else if (status.equals("req-received")) {
					// With auto-accept on, the reply is sent at once. Otherwise the lock is taken
					// and the ring repeats until the dialog is answered. inviteFromJid is recorded
					// only when the send succeeded.
					if (!inviteFromJid.equals(locks)) {
						// If auto-accept is selected
						isAutoAccept = ((CheckBox) findViewById(R.id.auto_accept))
								.isChecked();
						if (isAutoAccept) {
							Log.i("SeaFight",
									"Received invite from " + locks
											+ ", accept automatically");
							if (sendInviteTo(locks, "request")) {
								inviteFromJid = locks;
							}
						} else {
							Log.i("SeaFight",
									"Received invite from " + locks);
							if (sendInviteTo("", "lock")) {
								inviteFromJid = locks;
								playInviteRepeat();
								showDialog(INVITE_DIALOG);
							}
						}
					}
				} else if (status.equals("req-rejected")) {
					Log.i("SeaFight", "Received reject from "
							+ inviteSentTo);
					// Only an invitation this device sent gets an info dialog naming the player.
					// Both branches release the lock and reset the state.
					if (!inviteSentTo.equals("")) {
						infoMessage = String.format(Messages
								.get(R.string.rejected_invite_from),
								inviteSentTo);
						sendInviteTo("", "unlock");
						hideDialogs();
						cleanState();
						playInviteOne();
						showDialog(INFO_DIALOG);
					} else {
						sendInviteTo("", "unlock");
						hideDialogs();
						cleanState();
					}
				} else if (status.equals("gone")) {
					Log.i("SeaFight", "Locked jid is gone");
					sendInviteTo("", "unlock");
					hideDialogs();
					cleanState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets both invitation addresses, so new invitations in either direction are accepted again.
	 */
	private void cleanState() {
		inviteFromJid = "";
		inviteSentTo = "";
	}

	private void initSounds() {
		// Sounds are added before EndAdding and start, and their handles are kept under the SOUND_
		// ids.
		soundEngine = new SoundEngine(this, this);
		soundPoolMap = new HashMap<Integer, Integer>();

		soundPoolMap.put(SOUND_INVITE, soundEngine.AddSound(R.raw.ring04));

		soundPoolMap.put(SOUND_PLAY, soundEngine.AddSound(R.raw.ring03));

		soundEngine.EndAdding();
		soundEngine.start();
	}

	/**
	 * Rings first after 1 s, then every 5 s until stopPlayInvite cancels it. A ring for an earlier
	 * invitation stops first.
	 */
	private void playInviteRepeat() {
		stopPlayInvite();
		timerRepeatAlrm = new Timer();
		timerRepeatAlrm.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				playSound(SOUND_INVITE);
			}
		}, 1000, 5000);
	}

	private void stopPlayInvite() {
		if (timerRepeatAlrm != null) {
			timerRepeatAlrm.cancel();
			timerRepeatAlrm = null;
		}
	}

	/**
	 * The pattern starts at once and runs 300 ms on, 50 off, 300 on, 50 off, 300 on, for 1000 ms
	 * in all; -1 means no repeat.
	 */
	private void playSound(int soundId) {
		if (soundsVolume > 0) {
			this.soundEngine.PlaySound(soundPoolMap.get(soundId));
		}
		vibrator.vibrate(new long[] { 0, HIT_VIBRATE_MILLIS, 50,
				HIT_VIBRATE_MILLIS, 50, HIT_VIBRATE_MILLIS }, -1);
	}

	/**
	 * Single ring, used on approval and rejection.
	 */
	private void playInviteOne() {
		playSound(SOUND_PLAY);
	}

	private void processAcknowledge(AcknowledgeMessage msg) {
		if (msg.cmd.equals("register")) {
			// The answer ends the attempt, so the watchdog does not count it as timed out.
			isRegistering = false;
			updateView();
			if (msg.code == 0) {
				// The poll is created only once; it first fires after 10 s, then every 10 s, and
				// skips ticks while an attempt is running.
				isRegistered = true;
				isPolling = true;
				if (timerPoll == null) {
					timerPoll = new Timer();
					timerPoll.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if (!isRegistering) {
								handler.post(registerOnMain);
							}
						}
					}, 10000, 10000);
				}
			} else {
				isRegistered = false;
				// After any earlier success, a failed repeat registration stays silent and the
				// poll tries again.
				if (!isPolling) {
					showDialog(ERROR_REGISTER_DIALOG);
				}
			}
		} else if (msg.cmd.equals("unregister")) {

		} else if (msg.cmd.equals("invite")) {

		} else if (msg.cmd.equals("proxy")) {

		} else if (msg.cmd.equals("player_stat")) {
			// reason holds key=value tokens. stats is Base64 text of space-separated entries
			// "jid:games:wins:defeats". Example: "p:12:7:5" sets 12 games, 7 wins and 5 defeats on
			// every listed player whose jidNoRes form equals that of p. Entries without exactly
			// four fields are skipped, and a bad number stops the remaining entries.
			if (msg.code == 0) {
				final HashMap<String, String> params = new HashMap<String, String>();
				ArrayList<String> strs = ConnectionService.splitStringByWS(
						msg.reason, ' ');
				for (int i = 0; i < strs.size(); i++) {
					String tmp = strs.get(i);
					int k = tmp.indexOf('=');
					if (k != -1) {
						params.put(tmp.substring(0, k), tmp.substring(k + 1));
					} else {
						params.put(tmp, "");
					}
				}
				if (params.containsKey("stats")) {
					try {
						String statsStr = new String(Base64.decode(params
								.get("stats")));
						ArrayList<String> jstrs = ConnectionService
								.splitStringByWS(statsStr, ' ');
						for (int i = 0; i < jstrs.size(); i++) {
							ArrayList<String> statInfo = ConnectionService
									.splitStringByWS(jstrs.get(i), ':');
							if (statInfo.size() == 4) {
								String jid = PlayerInfoItem
										.jidNoRes(statInfo.get(0));
								for (int j = 0; j < playersList.size(); j++) {
									PlayerInfoItem pi = playersList.get(j);
									if (PlayerInfoItem.jidNoRes(pi.jid).equals(jid)) {
										pi.total_games = Integer
												.parseInt(statInfo.get(1));
										pi.total_wins = Integer.parseInt(statInfo
												.get(2));
										pi.total_defeats = Integer
												.parseInt(statInfo.get(3));
										cache.put(PlayerInfoItem.jidNoRes(pi.jid), pi);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Runs even on a nonzero code, so querying is cleared and the next row can ask.
			ListView lv = (ListView) findViewById(R.id.ListView01);
			((WaitNetworkListAdapter) lv.getAdapter())
					.notifyDataSetChanged();
			querying = false;
		}
	}

	/**
	 * dismissDialog throws for a dialog never shown, so each one sits in its own try. removeDialog
	 * makes the next showDialog build it fresh.
	 */
	private void hideDialogs() {
		// Clean dialog windows if they're present
		stopPlayInvite();
		try {
			dismissDialog(ASK_INVITE_DIALOG);
			removeDialog(ASK_INVITE_DIALOG);
		} catch (Exception e) {
		}
		try {
			dismissDialog(WAIT_ACCEPT_INVITE_DIALOG);
			removeDialog(WAIT_ACCEPT_INVITE_DIALOG);
		} catch (Exception e) {
		}
		try {
			dismissDialog(INVITE_DIALOG);
			removeDialog(INVITE_DIALOG);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false only on RemoteException; callers use this to decide whether to record
	 * invitation state.
	 */
	private boolean sendInviteTo(String jidTo, String code) {
		try {
			mServiceInterface.sendInviteTo(jidTo, code, "");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Clears first, then decodes from Base64; if decoding fails, the raw text is parsed. Entries
	 * are comma separated and hold jid, registered and an integer auto_accept separated by
	 * whitespace. Example: "a 1 0" gives jid a, registered "1", auto_accept 0. Only entries with a
	 * non-empty jid are kept.
	 */
	private void parsePlayersList(String list) {
		playersList.clear();
		try {
			list = new String(Base64.decode(list.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<String> strs = ConnectionService.splitStringByWS(list, ',');
		for (int i = 0; i < strs.size(); i++) {
			PlayerInfoItem pi = new PlayerInfoItem();

			ArrayList<String> s = ConnectionService.splitStringByWS(strs.get(i)
					.trim());
			if (s.size() > 0) {
				pi.jid = s.remove(0).trim();
			}
			if (s.size() > 0) {
				pi.registered = s.remove(0).trim();
			}
			if (s.size() > 0) {
				pi.auto_accept = Integer.parseInt(s.remove(0).trim());
			}
			if (pi.jid.length() > 0) {
				playersList.add(pi);
			}
		}
		updateView();
		ListView lv = (ListView) findViewById(R.id.ListView01);
		((WaitNetworkListAdapter) lv.getAdapter())
				.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves with RESULT_OK and the current state, instead of the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doSetResult(RESULT_OK, "");
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Packs the invitation state, credentials, opponent and current volume percentage for the
	 * caller.
	 */
	private void doSetResult(int resultCode, String challenger) {
		Intent res = new Intent();
		res.putExtra("ticket", currentTicket);
		res.putExtra("locks", currentLocks);
		res.putExtra("status", currentStatus);
		res.putExtra("login", username);
		res.putExtra("password", password);
		res.putExtra("remember_me", rememberMe);
		res.putExtra("opponent", challenger);
		res.putExtra("sounds_waiting_volume", currentVolume());
		setResult(resultCode, res);
	}

	/**
	 * Statistics keyed by the jidNoRes form, kept for the life of the activity. querying allows
	 * one statistics request at a time.
	 */
	private HashMap<String, PlayerInfoItem> cache = new HashMap<String, PlayerInfoItem>();
	private boolean querying = false;

	/**
	 * Returns true when cached statistics were copied into the row. Returns false when a request
	 * was just sent or one is still pending; processAcknowledge clears querying when the answer
	 * arrives.
	 */
	public boolean queryInfoFor(final int position) {
		PlayerInfoItem item = playersList.get(position);
		String jid = PlayerInfoItem.jidNoRes(item.jid);
		if (cache.containsKey(jid)) {
			PlayerInfoItem ic = cache.get(jid);
			item.total_games = ic.total_games;
			item.total_wins = ic.total_wins;
			item.total_defeats = ic.total_defeats;
			return true;
		} else {
			if (querying) {
				return false;
			}
			try {
				mServiceInterface.sendRequestStat(cells, canTouchCorners,
						Base64.encodeBytes(item.jid.getBytes()));
				querying = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				querying = false;
			}
			return false;
		}
	}

	private void prepareLevelListDialog() {
		ListView lv = (ListView) findViewById(R.id.ListView01);
		// The adapter wraps playersList itself, so in-place rebuilds become visible after
		// notifyDataSetChanged.
		lv.setAdapter(new WaitNetworkListAdapter(this, R.layout.levellistrow,
				playersList));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Takes the lock before asking. If anything throws, the lock is released so
					// the server state is not left held.
					selectedPlayer = playersList.get(position);
					mServiceInterface.sendInviteTo("", "lock", "");
					showDialog(ASK_INVITE_DIALOG);
				} catch (Exception e) {
					sendInviteTo("", "unlock");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports the waiting-screen sound percentage from the launching intent.
	 */
	@Override
	public int getVolume() {
		return soundsVolume;
	}
}
