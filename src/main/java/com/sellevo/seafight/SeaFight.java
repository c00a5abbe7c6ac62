/*
 * Hosts the game screen as an Android activity. It ties the game view to a bound connection
 * service, an ad banner, sounds, vibration, dialogs and sub-activities, and runs a background
 * queue that uploads usage records. Service callbacks arrive on binder threads and are forwarded
 * as messages to a handler on the main thread, which drops them while the activity is paused. The
 * options, login and network-waiting screens return their values through onActivityResult into the
 * shared Settings object. onResume starts an upload worker that loads a queue file from external
 * storage; onPause tells it to stop and write back what remains, and enqueueUpload may add records
 * at any time.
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
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionCBInterface;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class SeaFight extends Activity implements ISoundEngineOwner, MobclixAdViewListener
{
    /**
     * Dialog ids for showDialog and onCreateDialog. They live in a different namespace from the
     * request codes below, so NEW_GAME_DIALOG and LOGIN_INTENT both being 3 does not clash.
     */
    private static final int     END_GAME_DIALOG   = 1;
    private static final int     EXIT_DIALOG       = 2;
    private static final int     NEW_GAME_DIALOG   = 3;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. ABOUT_INTENT has no
     * branch there, so its result is ignored.
     */
    private static final int     LOGIN_INTENT      = 3;
    private static final int     WAIT_NETWORK_INTENT      = 4;
    private static final int     OPTIONS_INTENT    = 2;
    private static final int     ABOUT_INTENT    = 0;
    private static final int     INFO_DIALOG    = 4;
    private static final int     START_PLAY_DIALOG    = 5;
    private static final int     WAIT_SYNC_DIALOG    = 6;
    private static final int     OPPONENT_LOST_DIALOG    = 7;
    private static final int     CONN_ERROR_DIALOG    = 8;

    /**
     * Keys into soundPoolMap, which maps each one to the id returned by SoundEngine.AddSound.
     */
    private static final int     SOUND_HIT    = 0;
    private static final int     SOUND_MISS    = 1;
    private static final int     SOUND_EXPLOSION    = 2;

    /**
     * Values of Message.what handled by the handler built in the constructor.
     */
    private static final int     HINT_MESSAGE    = 1;
    private static final int     TOAST_MESSAGE    = 4;
    private static final int     START_PLAY_MESSAGE    = 5;
    private static final int     OPPONENT_LOST_MESSAGE    = 6;
    private static final int     CONNECTION_STATUS_CHANGE = 3;

    /**
     * Banner from the layout. updateBanner keeps it hidden until an ad load succeeds.
     */
    public  MobclixMMABannerXLAdView adview_banner = null;

    /**
     * Id returned by the service's connect call in restoreConnection.
     */
    public int connectionId;

    /* The boolean necessary for implementing WAKE_LOCK */
    private static boolean useWakeLock = false;

    /**
     * Acquired in onResume and released in onPause and onDestroy, in each case only when
     * useWakeLock is true.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Handle opened by prepareDatabase under the base catalog. loadQueue and saveQueue close it
     * after each use.
     */
    private SQLiteDatabase myDB;
    private final String MY_DATABASE_NAME = "queue.db";
    private LinearLayout loginInfo;

    /**
     * Text and time of the last toast shown. doShowToastHelper uses them to throttle repeats.
     */
    private String lastToast = "";
    private long lastToastShow = 0;

    /**
     * Set in onResume and cleared in onPause. The handler drops every message while it is false,
     * so work queued through the handler never reaches a paused activity.
     */
    private volatile boolean          isRunning = false;
    /**
     * Created in the constructor, so it is bound to the thread that builds the activity, which is
     * the main thread. Binder and worker threads post UI work through it.
     */
    private Handler handler;

    private Vibrator vibrator;
    /**
     * Last status and server code delivered through CONNECTION_STATUS_CHANGE. connectionStatus()
     * falls back to these when the service is not bound or the query fails.
     */
    private int connectionStatus = ConnectionService.STATUS_DISCONNECTED;
    private int connectionXmppCode = 0;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or onDestroy.
     */
    private IConnectionServiceInterface mServiceInterface = null;

    /**
     * Assigned by the instance initializer further down. That initializer runs before the
     * constructor body, so the connection object is ready when onCreate binds the service.
     */
    private ServiceConnection mConnection;

    /**
     * Static reference to the latest created or resumed activity, returned by getInstance.
     * doShowToastHelper reads settings through it.
     */
    private static SeaFight instance;
    private SoundEngine soundEngine;
    private HashMap<Integer, Integer> soundPoolMap;

    /**
     * Settings shared across the activity. They are written by the new-game dialog and by
     * onActivityResult, and exposed through settings().
     */
    private Settings                  settings    = new Settings();

    /**
     * Result of the last finished game. showEndGameDialog stores it and onPrepareDialog renders
     * it.
     */
    private SeaFightView.EndGameInfo  endGameInfo = null;

    /**
     * Content views built by createEndGameDialog and createNewGameDialog. onPrepareDialog and
     * getSettings find their controls through them.
     */
    private View                      endGameView, newGameView;

    /**
     * Text for INFO_DIALOG and CONN_ERROR_DIALOG, so it must be set before showDialog. Both
     * dialogs take it when first built, and onPrepareDialog refreshes it only for INFO_DIALOG.
     */
    private String                    infoMessage = "";

    /**
     * Spinner labels. Positions 0, 1 and 2 stand for 10, 16 and 18 cells in both onPrepareDialog
     * and getSettings.
     */
    private String[]                  fieldSizeTypes = new String[3];

    /**
     * Vibration length in milliseconds for a miss or a target move; HIT_VIBRATE_MILLIS below is
     * used for a hit.
     */
    private static final int MISS_VIBRATE_MILLIS = 40;

    private static final int HIT_VIBRATE_MILLIS = 100;

    /**
     * Fetched in onResume, so currentVolume and applyVolume need onResume to have run first.
     */
    private AudioManager mAudioManager = null;

    /**
     * Music stream level in device units, read in onResume and restored in onPause. This way the
     * app's volume applies only while it is in front.
     */
    private int oldVolume = 0;

    private SeaFightView mView;

    protected Dialog startPlayDialog = null;

    /**
     * Game and account settings held by the activity. The volatile fields give readers on other
     * threads the latest value without locking.
     */
    public class Settings
    {
        public int                     cells        = 10;
        public boolean                 cornersTouch = false;
        public String                  username     = "";
        public String                  opponent     = "";
        public String                  password     = "";
        public boolean                 rememberMe   = true;
        public boolean                 lastLoginOK   = true;
        public int                     roundTime   = 0;
        public volatile boolean        vibrateOnHit = true;
        public volatile boolean        schematicShips = false;
        public volatile int            soundsVolume = 30;
        public volatile int            soundsWaitingVolume = 30;
        public volatile boolean        showTurnMessages = true;
        public volatile boolean        markImpossibleCells = true;
        public String                  ticket = "";
        public String                  status = "";
        public String                  locks = "";
        public volatile boolean        doubleTapSelection = true;
        public volatile boolean        showCellsMarkers = true;

        /**
         * Returns a short display name: the part before '@', so player@server gives player. A
         * non-empty name with no '@' gives the localized you string, and an empty name stays
         * empty.
         */
        public String usernameShort()
        {
            int i = username.indexOf("@");

            if (i != -1)
            {
                return username.substring(0, i);
            }

            if (!username.equals("")) {
                return Messages.get(R.string.you);
            }

            return username;
        }

        /**
         * Applies the same rule as usernameShort to the opponent. A name without '@' gives the
         * localized phone-opponent string instead.
         */
        public String opponentShort()
        {
            int i = opponent.indexOf("@");

            if (i != -1)
            {
                return opponent.substring(0, i);
            }

            if (!opponent.equals("")) {
                return Messages.get(R.string.opponent_is_phone);
            }

            return opponent;
        }

        /**
         * Snapshot of the game and display options as JSON. The password, ticket, status, locks,
         * rememberMe, lastLoginOK and roundTime fields are left out.
         */
        public JSONObject asJSON() throws JSONException
        {
            JSONObject data = new JSONObject();
            data.put("cells", cells);
            data.put("cornerstouch", cornersTouch);
            data.put("username", username);
            data.put("opponent", opponent);
            data.put("schematicships", schematicShips);
            data.put("doubletapselection", doubleTapSelection);
            data.put("showcellsmarkers", showCellsMarkers);
            data.put("showturnmessages", showTurnMessages);
            data.put("markimpossiblecells", markImpossibleCells);
            data.put("soundsvolume", soundsVolume);
            data.put("soundswaitingvolume", soundsWaitingVolume);
            data.put("vibrateonhit", vibrateOnHit);
            return data;
        }
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static SeaFight getInstance() {
        return instance;
    }

    /**
     * Builds the handler that moves work from binder and worker threads onto the main thread.
     */
    public SeaFight() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages that arrive while paused are discarded, not delayed.
                if (isRunning) {

                    switch (msg.what)
                    {
                    case TOAST_MESSAGE:
                        doShowToastHelper((String)msg.obj);
                        break;
                    case START_PLAY_MESSAGE:
                        showDialog(START_PLAY_DIALOG);
                        break;
                    case OPPONENT_LOST_MESSAGE:
                        showDialog(OPPONENT_LOST_DIALOG);
                        break;
                    case HINT_MESSAGE:
                        // A hint with tag t is shown once. The key help_t is set to true before
                        // the dialog appears, so later hints with the same tag are skipped until
                        // resetHelpers clears that key.
                        SharedPreferences p = getPreferences(MODE_PRIVATE);

                        boolean wasShown = p.getBoolean("help_" + msg.obj, false);

                        if (!wasShown) {
                            SharedPreferences.Editor e = p.edit();

                            e.putBoolean("help_" + msg.obj, true);
                            e.commit();

                            infoMessage = Messages.get(msg.arg1);
                            showDialog(INFO_DIALOG);

                        }
                        break;
                    case CONNECTION_STATUS_CHANGE:
                        // arg1 carries the service status and arg2 the server code. A code of 0
                        // means there is no error to report.
                        connectionStatus = msg.arg1;
                        connectionXmppCode = msg.arg2;
                        if (mView != null) {
                            mView.setOnlineStatus(msg.arg1);
                        }

                        // A disconnect with a code is treated as an error. Code 403 reports a bad
                        // login. Any other code turns auto-connect off and opens
                        // CONN_ERROR_DIALOG, whose Retry button turns it back on.
                        if (connectionStatus == ConnectionService.STATUS_DISCONNECTED && connectionXmppCode != 0)
                        {
                            switch (connectionXmppCode)
                            {
                            case 403: // invalid login
                                infoMessage = String.format(Messages.get(R.string.invalid_login), settings.username);
                                showDialog(INFO_DIALOG);
                                break;
                            default: // network error
                                try
                                {
                                    mServiceInterface.setAutoConnect(false);
                                }
                                catch (RemoteException e)
                                {
                                    e.printStackTrace();
                                }

                                infoMessage = String.format(Messages.get(R.string.login_error), settings.username);
                                showDialog(CONN_ERROR_DIALOG);
                                break;
                            }

                        }
                        else
                           if (connectionStatus == ConnectionService.STATUS_DISCONNECTED && mView.isNetworkRequired()) {
                               // A disconnect without a code, while the view still needs the
                               // network, sends the player to the login screen.
                               showLoginActivity(false);
                           }
                        break;
                    default:
                        break;
                    }
                }

            }
        };
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.w("SeaFight", "onCreate");
        super.onCreate(savedInstanceState);

        // Set first, so getInstance returns this activity for the rest of setup.
        instance = this;

        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Screens that isLDPI counts as small also hide the status bar.
        if (isLDPI()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Filled before any dialog is built, because createNewGameDialog hands this array to the
        // spinner adapter.
        fieldSizeTypes[0] = Messages.get(R.string.field_size_10);
        fieldSizeTypes[1] = Messages.get(R.string.field_size_16);
        fieldSizeTypes[2] = Messages.get(R.string.field_size_18);

        initSounds();

        /* Inflate UI from XML. */
        setContentView(R.layout.main);

        /* Trying to get references to our SeaFightView. */
        mView = (SeaFightView) findViewById(R.id.myview);

        /* Restoring previosly notyfied state. */
        mView.restoreStatePrefs(getPreferences(MODE_PRIVATE));

        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        // The intent names the service by action and package. startService keeps the service
        // running on its own, and bindService then delivers its binder to mConnection.
        Intent srvIntent = new Intent(getPackageName()+".net.IConnectionServiceInterface").setPackage(getPackageName());

        startService(srvIntent);

        bindService(srvIntent, mConnection, Context.BIND_AUTO_CREATE);


        Mobclix.onCreate(this);

        // The banner starts hidden, and this activity, as the ad listener, shows it after a
        // successful load.
        adview_banner = (MobclixMMABannerXLAdView)findViewById(R.id.ad2);
        updateBanner();


        adview_banner.addMobclixAdViewListener(this);
        adview_banner.getAd();

        // Creates the directory that holds the saved upload queue. A failure here is ignored.
        try {
            File f = new File(getBaseCatalog());
            f.mkdirs();
        }
        catch (Exception e)
        {
        }

        // Records an app start. The record waits in checkQueue until the upload worker sends it.
        GameStat gs = new GameStat(this);
        gs.addEntry("action", "start");

        enqueueUpload(gs);
    }

    /**
     * Directory on external storage for the queue database. It always ends in a slash so that file
     * names can be appended directly.
     */
    public String getBaseCatalog()
    {
          return Environment.getExternalStorageDirectory().getAbsolutePath() +"/seafight/";
    }

    /**
     * Cap on queued records. When it is exceeded, entries are dropped from the front of the list.
     */
    private static final int maxCheckQueueSize = 100;
    /**
     * Pending records. enqueueUpload, checkQueueLoop and saveQueue guard this list with the
     * activity's monitor.
     */
    private ArrayList<CheckQueueEntry> checkQueue = new ArrayList<CheckQueueEntry>();
    /**
     * Current upload worker. It is static, so a worker started by an earlier activity instance is
     * still seen and joined by the next one; enqueueUpload notifies it.
     */
    private static volatile Thread th = null;

    /**
     * Queue record holding a creation time in milliseconds and the encoded request. Records are
     * ordered by time, then by request text, so only fully equal records compare as 0.
     */
    private class CheckQueueEntry implements Comparable<CheckQueueEntry>
    {
        public long at;
        public String request;

        public CheckQueueEntry(long at, String request)
        {
            this.at = at;
            this.request = request;
        }

        @Override
        public int compareTo(CheckQueueEntry another) {
            if (at == another.at)
            {
                return request.compareTo(another.request);
            }
            else
            {
                return (at < another.at) ? -1 : 1;
            }
        }
    };

    /**
     * Adds a record stamped with the current time, then trims the list from the front down to
     * maxCheckQueueSize. With 100 entries queued, adding one drops the first. If encoding fails,
     * the error is only logged and nothing is added.
     */
    public synchronized void enqueueUpload(GameStat gs)
    {
        try
        {
            checkQueue.add(new CheckQueueEntry(System.currentTimeMillis(), gs.encode()));

            // restrict queue size
            while (checkQueue.size() > maxCheckQueueSize)
            {
                checkQueue.remove(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reads the static field once, so the notify goes to the same thread whose monitor was
        // locked. Waking the worker makes it try an upload now instead of after its one-second
        // wait.
        Thread t = th;
        if (t != null) {
            synchronized (t) {
                t.notifyAll();
            }
        }
    }

    /**
     * One worker step. It removes the head under the lock, then uploads it without the lock so
     * enqueueUpload is not blocked by the network. If the upload fails, the record goes back to
     * the head and is tried first on the next pass.
     */
    private void checkQueueLoop()
    {
        CheckQueueEntry request = null;

        synchronized(this)
        {
            if (checkQueue.size() == 0) {
                return;
            } else
            {
                request = checkQueue.remove(0);
            }
        }

        if (!doUpload(request.request))
        {
            synchronized(this)
            {
                checkQueue.add(0, request);
            }
        }
    }

    /**
     * Set by onPause and cleared by onResume. The worker loop stops once it is true.
     */
    private boolean checkQueueEnd = false;


    /**
     * Writes the queue to a freshly created database file, or deletes the file when the queue is
     * empty so loadQueue finds nothing. The table has a unique index on at, so a second record
     * with the same millisecond fails its insert; that error is logged and the record is not
     * saved.
     */
    private synchronized void saveQueue()
    {

        if (checkQueue.size() == 0) {
            File dbFile = new File(getBaseCatalog() + MY_DATABASE_NAME);
            dbFile.delete();

            return;
        }

        prepareDatabase(true);

        // restrict queue size
        while (checkQueue.size() > maxCheckQueueSize)
        {
            checkQueue.remove(0);
        }


        for (int i = 0; i < checkQueue.size(); ++i)
        {
             try
             {
                CheckQueueEntry entry = checkQueue.get(i);

                getDatabase().execSQL("INSERT INTO queue (at, request) VALUES (?, ?)",
                        new Object[] { entry.at, entry.request });
             }
             catch (Exception e)
             {
                   e.printStackTrace();
             }
        }

        try
        {
            getDatabase().close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Merges the saved rows into checkQueue, skipping any row equal to an entry already held, then
     * sorts the list by time. A missing file leaves the queue unchanged, and any error is logged.
     */
    private void loadQueue()
    {
        try
        {
            File dbFile = new File(getBaseCatalog() + MY_DATABASE_NAME);

            if (!dbFile.exists()) return;

            prepareDatabase(false);

            // An empty selection with no arguments reads every row, oldest first.
            Cursor c = getDatabase().query("queue", new String[] { "at", "request" }, "", null, null, null, "at asc");

            int idx1 = c.getColumnIndex("at");
            int idx2 = c.getColumnIndex("request");

            if (c.moveToFirst()) {
                do
                {
                    CheckQueueEntry entry = new CheckQueueEntry(c.getLong(idx1), c.getString(idx2));

                    if (!findEntry(entry))
                    {
                       checkQueue.add(entry);
                    }
                }
                while (c.moveToNext());
            }

            c.close();
            c = null;

            getDatabase().close();

            Collections.sort(checkQueue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when an equal entry is present. binarySearch only gives a correct answer if
     * checkQueue is in compareTo order.
     */
    private boolean findEntry(CheckQueueEntry entry)
    {
        int idx = Collections.binarySearch(checkQueue, entry);

        if (idx >= 0) return true;

        return false;
    }

    /**
     * Sends one record as the URL-encoded m parameter and reads the reply to the end without
     * keeping it. It returns true on success, and also when HttpURLConnection throws
     * FileNotFoundException for a not-found status, so such a record is dropped. Any other error
     * returns false and the record is retried.
     */
    private boolean doUpload(String request)
    {
        try
        {
            URL url = new URL("http://stats.example/seafight/os?m=" + URLEncoder.encode(request));
            URLConnection urlConn = url.openConnection();

            InputStream is = urlConn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;

            while ((current = bis.read()) != -1)
            {
                baf.append((byte)current);
            }
            bis.close();
            return true;
        }
        catch (FileNotFoundException fnfe)
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


    public SQLiteDatabase getDatabase()
    {
        return myDB;
    }

    /**
     * With createNew, deletes the old file and creates a new one with the queue table and its
     * unique index on at. Otherwise it opens the existing file as is. On failure it logs the error
     * and myDB keeps its previous handle.
     */
    private void prepareDatabase(boolean createNew)
    {
       try
       {
            if (createNew)
            {
                File dbFile = new File(getBaseCatalog() + MY_DATABASE_NAME);

                 if (dbFile.exists())
                 {
                    dbFile.delete();
                 }

                 myDB = SQLiteDatabase.openOrCreateDatabase(getBaseCatalog() + MY_DATABASE_NAME, null);

                 myDB.execSQL("CREATE TABLE IF NOT EXISTS queue (at INTEGER NOT NULL, request VARCHAR(65536) NOT NULL)");
                 myDB.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS at_idx ON queue(at)");
             }
             else
             {
                 myDB = SQLiteDatabase.openOrCreateDatabase(getBaseCatalog() + MY_DATABASE_NAME, null);
             }
       }
       catch (Exception e)
       {
             e.printStackTrace();
       }

    }

    /**
     * Returns the binder proxy of the connection service, or null while the service is not bound.
     */
    public IConnectionServiceInterface service()
    {
        return mServiceInterface;
    }

    /**
     * Asks the service for its live status. It falls back to the last status delivered through the
     * handler when the service is not bound or the call fails.
     */
    public int connectionStatus()
    {
        if (mServiceInterface != null)
        {
            try
            {
                return mServiceInterface.status();
            }
            catch (RemoteException e)
            {
                 e.printStackTrace();
            }
        }
        return this.connectionStatus;
    }

    public int connectionXmppCode()
    {
        return this.connectionXmppCode;
    }

    /**
     * Reconnects with saved credentials, but only when the service is bound, the last login
     * succeeded and both name and password are non-empty. After connecting it posts the current
     * status through the handler, so the view and dialogs update as they would for a service
     * callback. A failed call posts a plain disconnect with code 0.
     */
    public void restoreConnection()
    {
        if (mServiceInterface == null || !settings.lastLoginOK || settings.username.equals("") || settings.password.equals(""))
        {
             return;
        }

        try
        {
            mServiceInterface.setAutoConnect(true);
            connectionId = mServiceInterface.connect(settings.username, settings.password);
            handler.sendMessage(handler.obtainMessage(SeaFight.CONNECTION_STATUS_CHANGE, mServiceInterface.status(), mServiceInterface.xmppCode()));
        }
        catch (RemoteException e)
        {
            handler.sendMessage(handler.obtainMessage(SeaFight.CONNECTION_STATUS_CHANGE, ConnectionService.STATUS_DISCONNECTED, 0));
            e.printStackTrace();
        }
    }

    /**
     * Callbacks from the service, which run on binder threads. They post to the handler instead of
     * touching the UI, except onPlay, which hands the message straight to the view.
     */
    private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub() {
        public void onStatus(String content) throws RemoteException
        {
        }

        // A 401 or 403 acknowledgement of a proxy command triggers OPPONENT_LOST_DIALOG. Any other
        // command or code is ignored.
        public void onAcknowledge(int code, String cmd, String tag) throws RemoteException
        {
            if (cmd.equals("proxy"))
            {
                if (code == 401 || code == 403) {
                     handler.sendEmptyMessage(SeaFight.OPPONENT_LOST_MESSAGE);
                }
            }
        }

        // Errors from the view are logged here, so they do not travel back into the service call.
        public void onPlay(String content) throws RemoteException
        {
              try {
                   mView.onNetPlayMessage(content);
              }
              catch (Exception e)
              {
                    e.printStackTrace();
              }
        }
        public void onStatusChange(int id, int status, int xmppcode) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(SeaFight.CONNECTION_STATUS_CHANGE, status, xmppcode));
        }

        public void onMessage(String resource, String content) throws RemoteException
        {
        }

        public void onPresenceChanged(String jid, String presence) throws RemoteException
        {
        }
    };


    { // initializer
        // Registers the callback before calling restoreConnection, so status changes caused by
        // connecting reach mCallback.
        mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mServiceInterface = IConnectionServiceInterface.Stub.asInterface(service);

                    Log.d("SeaFight","Service connected " + mServiceInterface);

                    try {
                        mServiceInterface.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    restoreConnection();
                }

                // Only clears the proxy. The callback is registered again on the next
                // onServiceConnected.
                public void onServiceDisconnected(ComponentName className) {
                    mServiceInterface = null;
                    Log.d("SeaFight","Service disconnected");
                }
            };
    }

    /**
     * Loads the three effects and stores their engine ids under the SOUND_ keys. EndAdding is
     * called once all of them have been added.
     */
    private void initSounds()
    {
        soundEngine = new SoundEngine(this, this);

        soundPoolMap = new HashMap<Integer, Integer>();

        soundPoolMap.put(SOUND_HIT, soundEngine.AddSound(R.raw.bomb02) );
        soundPoolMap.put(SOUND_MISS, soundEngine.AddSound(R.raw.bomb04) );
        soundPoolMap.put(SOUND_EXPLOSION, soundEngine.AddSound(R.raw.bomb06) );

        soundEngine.EndAdding();
    }

    /**
     * Stays silent when the stored volume percentage is 0.
     */
    private void playSound(int sound)
    {
        if (settings.soundsVolume > 0)
        {
            soundEngine.PlaySound(soundPoolMap.get(sound));
        }
    }

    /**
     * Gives a short buzz when vibration is on, then plays the miss sound.
     */
    public void vibrateMiss() {

        if (settings.vibrateOnHit) {
             vibrator.vibrate(MISS_VIBRATE_MILLIS);
        }

        playSound(SOUND_MISS);
    }

    /**
     * Gives the same buzz as a miss, with no sound.
     */
    public void vibrateTargetMove() {

        if (settings.vibrateOnHit) {
             vibrator.vibrate(MISS_VIBRATE_MILLIS);
        }
    }

    public void vibrateHit() {

        if (settings.vibrateOnHit) {
             vibrator.vibrate(HIT_VIBRATE_MILLIS);
        }

        playSound(SOUND_HIT);
    }

    /**
     * The pattern starts at once and gives three 100 ms pulses with 50 ms gaps; the -1 plays it
     * once without repeating.
     */
    public void vibrateHitShip() {

        if (settings.vibrateOnHit) {
             vibrator.vibrate(new long[] { 0, 100, 50, 100, 50, 100}, -1);
        }

        playSound(SOUND_EXPLOSION);
    }

    /**
     * Counts the screen as small when its pixel width is at most 240 or its height at most 320. A
     * 240x400 screen qualifies through its width alone.
     */
    public boolean isLDPI() {
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        return (width <= 240 || height <= 320);
    }

    /**
     * Counts the screen as large when its pixel height is at least 800, whatever the width.
     */
    public boolean isHDPI() {
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int height = d.getHeight();
        return (height >= 800);
    }

    public LinearLayout loginInfoLayout()
    {
        return loginInfo;
    }


    /**
     * Copies the spans of source that overlap start..end onto dest. Each span is clipped to that
     * range and shifted so start maps to destoff, and it keeps its flags, but it is replaced by an
     * InternalURLSpan whose click does nothing. Example: start 5, end 20, destoff 0 turns a span
     * on 3..10 into 0..5 in dest. A null kind copies spans of every type.
     */
    public void copySpansFrom(Spanned source, int start, int end, Class kind, Spannable dest, int destoff) {
        if (kind == null) {
            kind = Object.class;
        }

        Object[] spans = source.getSpans(start, end, kind);

        for (int i = 0; i < spans.length; i++) {
            int st = source.getSpanStart(spans[i]);
            int en = source.getSpanEnd(spans[i]);
            int fl = source.getSpanFlags(spans[i]);

            if (st < start)
                st = start;
            if (en > end)
                en = end;

            dest.setSpan(new InternalURLSpan(new View.OnClickListener() {
                   public void onClick(View v) {

                   }
            }),
            st - start + destoff, en - start + destoff, fl);
        }
    }

    /**
     * Clickable span that forwards each click to the listener given at construction.
     */
    static class InternalURLSpan extends ClickableSpan {
        public InternalURLSpan(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }

        View.OnClickListener mListener;
    }

    /**
     * Tears down in a set order. The view state is saved before the view is destroyed, and the
     * service is told to drop the game and the callback before unbinding, while the proxy is still
     * usable.
     */
    @Override
    protected void onDestroy() {
        Log.w("SeaFight", "Destroy thread id [" + Thread.currentThread().getId() + "]");
        if (useWakeLock)
        {
            /* Release the WakeLock. */
            if (wakeLock!=null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        /* Saving current state. */
        mView.saveStatePrefs(getPreferences(MODE_PRIVATE));

        /* Deleting our SeaFightView. */
        mView.onDestroy();
        mView = null;

        soundPoolMap.clear();

        try {
            if (mServiceInterface != null) {
                 mServiceInterface.sendUnregisterGame();
            }
        } catch (RemoteException e) {
             e.printStackTrace();
        }

        try {
            if (mServiceInterface != null) {
                 mServiceInterface.unregisterCallback(mCallback);
            }
        } catch (RemoteException e) {
             e.printStackTrace();
        }

        unbindService(mConnection);

        mServiceInterface = null;
        mConnection = null;

        /* Call the superclass's method just for correctness sake. */
        super.onDestroy();
    }

    /**
     * Clears the shown flags for the setup and your-turn hints, so showHint displays them again.
     * Other help_ keys keep their values.
     */
    private void resetHelpers()
    {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        e.putBoolean("help_setup", false);
        e.putBoolean("help_you_turn", false);
        e.commit();
    }

    /**
     * Posts the hint, so the preference check and dialog run on the main thread. id is the string
     * resource and tag names the show-once flag.
     */
    public void showHint(int id, String tag) {
        Message m = handler.obtainMessage(HINT_MESSAGE, tag);
        m.arg1 = id;
        handler.sendMessage(m);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        return;
    }

    public void onSurfaceChanged() {
    }

    /**
     * Fetches the view again and restores its saved state. Any failure is ignored, leaving the
     * view as onCreate built it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        try {
           /* Reinitialize mView with the value state */
           mView = (SeaFightView)findViewById(R.id.myview);
           mView.restoreState(savedInstanceState);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stores the current system volume as a percentage in settings before the view writes its
     * preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        settings.soundsVolume = currentVolume();

        mView.saveStatePrefs(getPreferences(MODE_PRIVATE));

        /* Save the state of mView */
        mView.saveState(outState);

        return;
    }

    /**
     * Copies returned values into settings according to the request code. Results other than OK
     * are ignored, except that WAIT_NETWORK_INTENT also accepts code 2. That code differs from
     * RESULT_OK (-1) and also brings the opponent and the ticket.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OPTIONS_INTENT && resultCode == RESULT_OK)
        {
            Bundle extras = data.getExtras();

            settings.vibrateOnHit   = extras.getBoolean("vibrate_on_hit");
            settings.schematicShips = extras.getBoolean("schematic_ships");
            settings.soundsVolume   = extras.getInt("sounds_volume");
            settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
            settings.showTurnMessages   = extras.getBoolean("show_turn_messages");
            settings.doubleTapSelection   = extras.getBoolean("double_tap_selection");
            settings.showCellsMarkers   = extras.getBoolean("show_cells_markers");
            settings.markImpossibleCells   = extras.getBoolean("mark_impossible_cells");

            if (extras.getBoolean("reset_helpers")) {
               resetHelpers();
            }

            // Pushes the new volume percentage to the music stream right away.
            applyVolume();
        }
        else if (requestCode == LOGIN_INTENT && resultCode == RESULT_OK)
        {
            Bundle extras = data.getExtras();

            settings.username = extras.getString("login");
            settings.password = extras.getString("password");
            settings.rememberMe = extras.getBoolean("remember_me");
        }
        else if (requestCode == WAIT_NETWORK_INTENT) {
            if (resultCode == RESULT_OK)
            {
                Bundle extras = data.getExtras();

                settings.username = extras.getString("login");
                settings.password = extras.getString("password");
                settings.rememberMe = extras.getBoolean("remember_me");
                settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
                applyVolume();

            }
            else
            if (resultCode == 2)
            {
                Bundle extras = data.getExtras();

                settings.username = extras.getString("login");
                settings.password = extras.getString("password");
                settings.rememberMe = extras.getBoolean("remember_me");
                settings.ticket = extras.getString("ticket");
                settings.locks = extras.getString("locks");
                settings.status = extras.getString("status");
                settings.opponent = extras.getString("opponent");
                settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
                applyVolume();

                // The ticket returned by the waiting screen starts the network game after all
                // returned fields are stored.
                mView.onStartNetworkGame(settings.ticket);

            }
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Sets the account item's title from Messages each time the menu is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.account);
        item.setTitle(Messages.get(R.string.menu_account));

        return super.onPrepareOptionsMenu(menu);
    }


    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.newgame:
            showNewGameDialog();
            break;
        case R.id.account:
            showLoginActivity(false);
            break;
        case R.id.options:
           {
              Intent myIntent = new Intent();
              // Refreshes the stored percentage from the system volume, so the options screen
              // opens at the current level.
              settings.soundsVolume = currentVolume();
              myIntent.putExtra("vibrate_on_hit", settings.vibrateOnHit);
              myIntent.putExtra("schematic_ships", settings.schematicShips);
              myIntent.putExtra("sounds_volume", settings.soundsVolume);
              myIntent.putExtra("sounds_waiting_volume", settings.soundsWaitingVolume);
              myIntent.putExtra("show_turn_messages", settings.showTurnMessages);
              myIntent.putExtra("double_tap_selection", settings.doubleTapSelection);
              myIntent.putExtra("show_cells_markers", settings.showCellsMarkers);
              myIntent.putExtra("mark_impossible_cells", settings.markImpossibleCells);
              myIntent.setClassName(getPackageName(), getPackageName()+".OptionsActivity");
              startActivityForResult(myIntent, OPTIONS_INTENT);
              break;
           }
        case R.id.about:
           {
              Intent myIntent = new Intent();
              myIntent.setClassName(getPackageName(), getPackageName()+".AboutActivity");
              startActivityForResult(myIntent, ABOUT_INTENT);
              break;
           }
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }


    /**
     * Opens the login screen prefilled with the saved credentials. doclose is passed as
     * close_after_connect, and the result comes back under LOGIN_INTENT.
     */
    public void showLoginActivity(boolean doclose)
    {
         Intent myIntent = new Intent();
         myIntent.setClassName(getPackageName(), getPackageName()+".LoginActivity");
         myIntent.putExtra("login", settings.username);
         myIntent.putExtra("password", settings.password);
         myIntent.putExtra("remember_me", settings.rememberMe);
         myIntent.putExtra("close_after_connect", doclose);
         startActivityForResult(myIntent, LOGIN_INTENT);
    }


    /**
     * Safe to call from any thread, because the toast itself is shown by the handler on the main
     * thread.
     */
    public void showToastHelper(String msg)
    {
        handler.sendMessage(handler.obtainMessage(TOAST_MESSAGE, msg));
    }

    /**
     * Shows a toast only if at least 1 s has passed since the last one, turn messages are enabled,
     * and either 3 s have passed or the text differs. Example: the same text after 2 s is dropped,
     * a different text after 1.5 s is shown, and anything within 1 s is dropped.
     */
    private void doShowToastHelper(String msg)
    {
        long delta = System.currentTimeMillis() - lastToastShow;
        if ( delta >= 1000 && (getInstance().settings().showTurnMessages &&
                              (delta >= 3000 || !lastToast.equals(msg))) ) {
            lastToast = msg;
            lastToastShow = System.currentTimeMillis();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Refreshes reused dialogs each time they open. The new-game controls come from settings, the
     * end-game texts from endGameInfo, and the info text from infoMessage.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == NEW_GAME_DIALOG)
        {
            Spinner fieldSize = (Spinner)newGameView.findViewById(R.id.field_size);

            int i = 0;

            // Any cell count other than 10, 16 or 18 selects the first entry.
            switch (settings.cells)
            {
            case 10:
                 i = 0;
                 break;
            case 16:
                 i = 1;
                 break;
            case 18:
                 i = 2;
                 break;
            }

            fieldSize.setSelection(i);

            CheckBox cb = (CheckBox)newGameView.findViewById(R.id.corners_can_touch);
            cb.setChecked(settings.cornersTouch);
        }
        else
        if (id == END_GAME_DIALOG)
        {
            try {

               // With no stored result, the view keeps the texts from its last showing.
               if (endGameInfo != null)
               {
                   TextView x;

                   x = (TextView)endGameView.findViewById(R.id.text_endcondition);
                   x.setText(Messages.get(endGameInfo.isMyWin ? R.string.win : R.string.defeat));

                   x = (TextView)endGameView.findViewById(R.id.text_score);
                   if (endGameInfo.isMyWin)
                   {
                       x.setText(String.format(Messages.get(R.string.score_format), endGameInfo.ownBreaked, endGameInfo.totalCruisers));
                   }
                   else
                   {
                       x.setText(String.format(Messages.get(R.string.score_format), endGameInfo.foeBreaked, endGameInfo.totalCruisers));
                   }


                   x = (TextView)endGameView.findViewById(R.id.text_time);
                   // roundTime is in milliseconds, so 125000 gives 125 s, shown as 2:05.
                   int tm = (int)(endGameInfo.roundTime/1000);
                   int min = tm / 60;
                   int sec = tm - min * 60;
                   x.setText(String.format("%d:%02d", min, sec));
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
        else
        if (id == INFO_DIALOG)
        {
            prepareInfoDialog(dialog);
        }
    }

    /**
     * The info dialog is created once and reused, so its message must be set again before each
     * showing.
     */
    private void prepareInfoDialog(Dialog dialog)
    {
        ((AlertDialog)dialog).setMessage(infoMessage);
    }

    /**
     * Reads the new-game controls from newGameView into settings. An unexpected spinner position
     * leaves cells unchanged.
     */
    private void getSettings(Settings settings, View view)
    {
        CheckBox cb = (CheckBox)newGameView.findViewById(R.id.corners_can_touch);
        Spinner fieldSize = (Spinner)newGameView.findViewById(R.id.field_size);

        switch (fieldSize.getSelectedItemPosition())
        {
        case 0:
             settings.cells = 10;
             break;
        case 1:
             settings.cells = 16;
             break;
        case 2:
             settings.cells = 18;
             break;
        }

        settings.cornersTouch = cb.isChecked();
    }

    public String getOpponentName()
    {
        return mView.getOpponentName();
    }

    /**
     * These accessors delegate to the view, so they need mView, which is null after onDestroy.
     */
    public SeaFightLogic logic()
    {
        return mView.logic();
    }
    public SeaFightLogic logicFoe()
    {
        return mView.logicFoe();
    }

    public long roundTime()
    {
        return mView.roundTime();
    }

    public Settings settings()
    {
        return settings;
    }

    /* Overrides the function to allow creation of modal dialogs */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds a dialog the first time each id is shown. An unknown id yields null.
        return (id == EXIT_DIALOG) ? createExitDialog() :
               (id == NEW_GAME_DIALOG) ? createNewGameDialog() :
               (id == END_GAME_DIALOG) ? createEndGameDialog() :
               (id == INFO_DIALOG) ? createInfoDialog() :
               (id == START_PLAY_DIALOG) ? createStartPlayDialog() :
               (id == WAIT_SYNC_DIALOG) ? createWaitSyncDialog() :
               (id == OPPONENT_LOST_DIALOG) ? createOpponentLostDialog() :
               (id == CONN_ERROR_DIALOG) ? createConnErrorDialog() :
               null;
    }

    public void showWaitSync()
    {
          showDialog(WAIT_SYNC_DIALOG);
    }

    /**
     * Dismisses and then removes the dialog, so the next showWaitSync builds a new one. The
     * exception thrown when it was never shown is ignored.
     */
    public void hideWaitSync()
    {
          try
          {
              dismissDialog(WAIT_SYNC_DIALOG);
              removeDialog(WAIT_SYNC_DIALOG);
          }
          catch (Exception e)
          {
          }
    }

    /**
     * Both Close and cancel send the view back to ship setup.
     */
    private Dialog createOpponentLostDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.opponent_lost).setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(Messages.get(R.string.app_name))
               .setPositiveButton(R.string.close,
                       new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  mView.startSetup();
                              }
                          })
                .setCancelable(true)
                .setOnCancelListener(new OnCancelListener() {
                     public void onCancel(DialogInterface dialog)
                     {
                        mView.startSetup();
                     }
                    });

       AlertDialog alert = builder.create();
       return alert;
    }

    /**
     * Indeterminate and not cancelable with Back. The Hide button only closes it.
     */
    private Dialog createWaitSyncDialog()
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.wait_network_reaction);
        dialog.setMessage(Messages.get(R.string.wait_network_reaction_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton(Messages.get(R.string.hide),
                         new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
              }
         );
        return dialog;
    }

    /**
     * Local play starts on the view, while network play opens the waiting screen.
     */
    private Dialog createStartPlayDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.choose_game_type).setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(Messages.get(R.string.app_name))
               .setPositiveButton(R.string.new_game_local,
                          new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                   mView.doStartPlay();
                             }
                         })
               .setNegativeButton(R.string.new_game_network,
                         new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                   startWaitNetwork();
                              }
                          });
       AlertDialog alert = builder.create();
       return alert;
    }

    /**
     * Takes infoMessage when it is created. onPrepareDialog updates the message for later
     * showings.
     */
    private Dialog createInfoDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(infoMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(Messages.get(R.string.app_name))
               .setPositiveButton(R.string.close,
                       new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
              });
       AlertDialog alert = builder.create();
       return alert;
    }

    /**
     * Retry re-enables auto-connect, which the handler turned off before showing this dialog.
     * Close leaves it off.
     */
    private Dialog createConnErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(infoMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(Messages.get(R.string.app_name))
               .setPositiveButton(R.string.retry,
                       new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    try
                    {
                       mServiceInterface.setAutoConnect(true);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
               }
              })
               .setNegativeButton(R.string.close,
                       new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
              });
       AlertDialog alert = builder.create();
       return alert;
    }

    public void showExitDialog()
    {
        showDialog(EXIT_DIALOG);
    }

    public void showNewGameDialog()
    {
        showDialog(NEW_GAME_DIALOG);
    }

    /**
     * A null info is stored but shows nothing.
     */
    public void showEndGameDialog(SeaFightView.EndGameInfo i)
    {
        this.endGameInfo = i;

        if (endGameInfo != null)
        {
          showDialog(END_GAME_DIALOG);
        }
    }

    /**
     * Close cancels the dialog, so both Close and Back go through the cancel listener, which
     * restarts ship setup.
     */
    private Dialog createEndGameDialog()
    {
        endGameView = LayoutInflater.from(this).inflate(R.layout.end_game, null);
        Dialog a = new AlertDialog.Builder(this)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(getResources().getText(R.string.app_name))
                  .setCancelable(true)
                  .setView(endGameView)
                  .setPositiveButton(R.string.close,new DialogInterface.OnClickListener()
                      {
                         public void onClick(DialogInterface dialog, int which)
                         {
                              dialog.cancel();
                         }
                      })
                  .setOnCancelListener(new OnCancelListener() {
                         public void onCancel(DialogInterface dialog)
                         {
                              mView.startSetup();
                              dialog.dismiss();
                         }
                       })
                  .create();

       return a;
    }

    /**
     * Yes stores the chosen size and corner rule in settings and then restarts setup. No only
     * closes the dialog.
     */
    private Dialog createNewGameDialog()
    {
        newGameView = LayoutInflater.from(this).inflate(R.layout.new_game, null);

        Spinner fieldSize = (Spinner)newGameView.findViewById(R.id.field_size);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, fieldSizeTypes);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        fieldSize.setAdapter(adapter);

        Dialog a = new AlertDialog.Builder(this)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(Messages.get(R.string.new_game_title))
                  .setCancelable(true)
                  .setView(newGameView)
                  .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
                      {
                         public void onClick(DialogInterface dialog, int which)
                         { getSettings(settings, newGameView); mView.startSetup(); dialog.cancel(); }
                      })
                  .setNegativeButton(R.string.no,null)
                  .create();

        return a;
    }

    /**
     * Posted through the handler, so the game-type dialog is shown on the main thread and only
     * while the activity is resumed.
     */
    public void readyToPlay()
    {
        handler.sendEmptyMessage(START_PLAY_MESSAGE);
    }

    /**
     * Hands the credentials, field size, corner rule and waiting volume to the waiting screen. Its
     * answer comes back under WAIT_NETWORK_INTENT.
     */
    private void startWaitNetwork()
    {
         Intent myIntent = new Intent();
         myIntent.setClassName(getPackageName(), getPackageName()+".WaitNetworkActivity");
         myIntent.putExtra("login", settings.username);
         myIntent.putExtra("password", settings.password);
         myIntent.putExtra("remember_me", settings.rememberMe);
         myIntent.putExtra("cells",settings.cells);
         myIntent.putExtra("can_touch_corners", settings.cornersTouch);
         myIntent.putExtra("sounds_waiting_volume",settings.soundsWaitingVolume);
         startActivityForResult(myIntent, WAIT_NETWORK_INTENT);
    }

    /**
     * Yes finishes the activity, while No and cancel do nothing.
     */
    private Dialog createExitDialog()
    {
        String msg = Messages.get(R.string.exit);
         /* Create the "Yes/No?" dialog */
         return new AlertDialog.Builder(this)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setTitle(Messages.get(R.string.app_name))
                   .setMessage(msg)
                   .setPositiveButton(Messages.get(R.string.yes),new DialogInterface.OnClickListener()
                         {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                         })
                   .setNegativeButton(Messages.get(R.string.no),new DialogInterface.OnClickListener()
                         {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                         }
                        )
                   .setOnCancelListener(new OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                        }
                       })
                   .create();

    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        return;
    }

    public void showMenu(KeyEvent event)
    {
         /* Show Menu */
         getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
    }


    /**
     * Clears isRunning first, so pending handler messages are dropped. It then stops sound and the
     * view, turns auto-connect off, saves the volume percentage and view state, gives the music
     * stream back its earlier level and asks the upload worker to finish.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        isRunning = false;
        soundEngine.onDestroy();
        mView.pause();

        try {
            if (mServiceInterface != null) {
                 mServiceInterface.setAutoConnect(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        this.settings.soundsVolume = currentVolume();
        mView.saveStatePrefs(settings);

        if (useWakeLock)
        {
            // Release the WakeLock.
            if (wakeLock!=null) {
                 wakeLock.release();
                 wakeLock = null;
            }
        }

        // oldVolume was read in onResume before applyVolume changed the stream.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);

        checkQueueEnd = true;
    }

    /** Called when the activity is resumed from it's paused state */
    @Override
    protected void onResume()
    {
        super.onResume();

        loginInfo = null;

        // Set again, so getInstance points at the activity now in front.
        instance = this;
        isRunning = true;

        mView.resume();

        if (useWakeLock)
        {
            // Make sure wakeLock isn't active before we start it.
            if (wakeLock!=null) {
              wakeLock.release();
              wakeLock = null;
            }
            // Acquire the lock
            wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK,"SeaFight");
            wakeLock.acquire();
        }

        // Reconnects here if the service is already bound; otherwise onServiceConnected does it
        // later.
        restoreConnection();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundEngine.start();

        // The old level is read before applyVolume sets the app's level, so onPause can restore
        // it.
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        applyVolume();

        // Cleared before the new worker starts, so it does not see the stop flag left by the last
        // pause.
        checkQueueEnd = false;

        // Upload worker. It loads the saved queue, tries one entry about once a second until
        // onPause sets checkQueueEnd or a later resume starts another worker, then writes what is
        // left to disk and clears th. A worker still running from an earlier resume, of this
        // activity or of one before it, ends first, so one worker at a time uses the queue file.
        final Thread previous = th;
        th = new Thread(new Runnable() {
             public void run() {
                 Thread self = Thread.currentThread();
                 try {
                     // Waits for the earlier worker, so its saveQueue finishes before this
                     // worker's loadQueue reads the file.
                     if (previous != null) previous.join();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }

                 loadQueue();

                 // Stops when the activity pauses or when a newer worker has replaced this one in
                 // th.
                 while (!checkQueueEnd && th == self) {
                     try {
                        checkQueueLoop();
                        // enqueueUpload wakes the worker through its thread.
                        synchronized (self) {
                             self.wait(1000);
                        }
                     } catch (InterruptedException e) {
                        // An interrupt ends the loop, and the queue is still saved below.
                        e.printStackTrace(); checkQueueEnd = true;
                     }
                 }

                 // Saves even when a newer worker took over; that worker's join waits for this to
                 // finish.
                 saveQueue();
                 // Clears th only if no newer worker has taken its place.
                 if (th == self) th = null;
             }
        });

        th.start();
    }

    /**
     * Converts the music stream level to a percentage, adding half a step so applyVolume maps it
     * back to the same level. Example: with max 15 and level 5, 33 + 3 gives 36, and applyVolume
     * computes 15 * 36 / 100 = 5.4, truncated to 5.
     */
    public int currentVolume() {
        int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxv = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int r = ((int)(v * 100.0f / maxv)+(int)(100.0f / maxv * 0.5f));
        return r;
    }

    /**
     * Scales the stored percentage to stream units and truncates. With max 15, the default of 30
     * gives 4.5, which is set as 4; flag 0 changes the level without showing the volume UI.
     */
    public void applyVolume() {
        int r = (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * settings.soundsVolume / 100.0f);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, r , 0);
    }

    /**
     * Returns the version name from the package manager, or the text no if it cannot be read.
     */
    public String version()
    {
        PackageInfo pInfo;
        String versionNo = "no";
        try
        {
              pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
              pInfo = null;
              e.printStackTrace();
        }

        if (pInfo != null)
        {
           versionNo = pInfo.versionName + "";
        }
        return versionNo;
    }

    /**
     * Reverses xmlEncoder, so a &lt; b becomes a < b. After a known entity, the index jumps to its
     * ';', and the loop resumes after it.
     */
    public static String xmlDecoder(String xml)
    {
       String res = "";

       for (int i = 0; i < xml.length(); i++)
       {
          char ch = xml.charAt(i);

          // Only &apos;, &lt;, &gt; and &amp; are decoded. In any other '&' sequence the '&' alone
          // is dropped and the following characters are copied.
          if (ch == '&')
          {
              // When no ';' follows the '&', e is -1 and only the '&' is dropped.
              int e = xml.indexOf(';', i);

              if (e > 0)
              {
                 String tag = xml.substring(i, e + 1);

                 if (tag.equals("&apos;"))
                 {
                    res += "'";
                    i = e;
                 }
                 else
                 if (tag.equals("&lt;"))
                 {
                    res += "<";
                    i = e;
                 }
                 else
                 if (tag.equals("&gt;"))
                 {
                    res += ">";
                    i = e;
                 }
                 else
                 if (tag.equals("&amp;"))
                 {
                    res += "&";
                    i = e;
                 }
              }
          }
          else
          {
             res += ch;
          }
       }

       return res;
    }

    /**
     * Escapes the four characters that xmlDecoder understands, so a<b becomes a&lt;b. Double
     * quotes and every other character are copied unchanged.
     */
    public static String xmlEncoder(String xml)
    {
       String res = "";

       for (int i = 0; i < xml.length(); i++)
       {
          char ch = xml.charAt(i);

          switch (ch)
          {
          case '&':
              res += "&amp;";
              break;

          case '\'':
              res += "&apos;";
              break;
          case '<':
              res += "&lt;";
              break;
          case '>':
              res += "&gt;";
              break;
          default:
              res += ch;
          }
       }

       return res;

    }

    /**
     * Returns the stored percentage, the same value playSound checks to stay silent at 0.
     */
    public int getVolume() {
          return settings.soundsVolume;
    }

    @Override
    public String keywords() {
          return null;
    }

    @Override
    public void onAdClick(MobclixAdView arg0) {
      Log.d("Solitaire","Mobclix on ad click.");
    }

    @Override
    public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
      Log.d("Solitaire","Mobclix on custom ad touch through " + arg1);
    }

    /**
     * A failed load hides the banner again.
     */
    @Override
    public void onFailedLoad(MobclixAdView arg0, int arg1) {
      Log.d("Solitaire","Mobclix failed load " + arg1);
      bannerLoaded = false;
      updateBanner();
    }

    /**
     * Returns false for every allocation.
     */
    @Override
    public boolean onOpenAllocationLoad(MobclixAdView arg0, int arg1) {
      Log.d("Solitaire","Mobclix on open allocation load " + arg1);
      return false;
    }

    /**
     * This is the only place that sets bannerLoaded to true, so it is the only path that makes the
     * banner visible.
     */
    @Override
    public void onSuccessfulLoad(MobclixAdView arg0) {
       Log.d("Solitaire","Mobclix successfull load");
       bannerLoaded = true;
       updateBanner();
    }
    @Override
    public String query() {
       return "query";
    }

    private boolean bannerLoaded = false;

    /**
     * Shows or hides the banner according to bannerLoaded. If the banner view is missing, the
     * error is only logged.
     */
    private void updateBanner()
    {
       try
       {
           adview_banner.setVisibility(bannerLoaded ? View.VISIBLE : View.GONE);
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
    }
}
