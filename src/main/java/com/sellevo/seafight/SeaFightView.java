/*
 * Runs a two-field sea battle game on a SurfaceView: the own fleet and the foe fleet sit side by
 * side on one background bitmap, and the view scrolls between them. A looper thread named
 * seafight-main owns handler. Touches, keys, logic callbacks and surface changes are posted to it
 * as message codes, so most game state and drawing change on that thread. A Mover runnable eases
 * offset toward finalOffset and asks for repaints. The game moves through the waiting, setup, play
 * and end modes against a bot or a network opponent. resume() must run first, because it starts
 * the thread and spins until handler exists.
 */
package com.sellevo.seafight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sellevo.seafight.logic.SeaFightBot;
import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.logic.SeaFightLogicCB;
import com.sellevo.seafight.logic.SeaFightNetLogic;
import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback to follow the surface lifecycle, Runnable as the body of
 * mainThread, and SeaFightLogicCB so both logics can report shots and game results back here.
 */
public class SeaFightView extends SurfaceView implements SurfaceHolder.Callback, Runnable, SeaFightLogicCB {
  /**
   * Message codes posted to handler and switched on in SeaFightViewHandler. They must stay
   * distinct from one another, or two actions would share one case.
   */
  public static final int MSG_REPAINT = 0;
  public static final int MSG_REORDER = 2;
  public static final int MSG_MOVE_OWN = 3;
  public static final int MSG_MOVE_FOE = 4;
  public static final int MSG_QUIT = 1000;
  public static final int MSG_START_SETUP = 21;
  public static final int MSG_START_PLAY = 22;
  public static final int MSG_WAIT = 23;
  public static final int MSG_FIRE_TO_ME = 24;
  public static final int MSG_END_GAME = 25;
  public static final int MSG_START_NET_PLAY = 26;
  public static final int MSG_ON_READY = 27;
  public static final int MSG_NOTIFY_NETWORK = 28;
  public static final int MSG_CHECK_NETWORK = 29;
  public static final int TEST_VISIBILITY = 30;
  
  public static final int MSG_FOE_MOUSE_EVENT = 18;
  public static final int MSG_OWN_MOUSE_EVENT = 17;
  public static final int MSG_MOUSE_EVENT = 19;

  public static final int MSG_KEY_DOWN_EVENT = 51;
  public static final int MSG_KEY_UP_EVENT = 50;

  public static final int MSG_TICKER_UPDATE = 1;
  public static final int MSG_NONE = -1;

  /**
   * Values that hittest stores in Message.what. Those messages are only inspected in
   * onTouchEventSyncParam and never sent, so these values may overlap the MSG_ codes.
   */
  private static final int HITTEST_NOWHERE = 1;
  private static final int HITTEST_FIELD_OWN = 2;
  private static final int HITTEST_FIELD_FOE = 3;
  private static final int HITTEST_FIRE_BUTTON = 4;
  private static final int HITTEST_TO_OWN_BUTTON = 5;
  private static final int HITTEST_TO_FOE_BUTTON = 6;
  private static final int HITTEST_ROTATE_BUTTON = 8;
  private static final int HITTEST_PLAY_BUTTON = 9;

  /**
   * Which field is shown. VIEW_MY sits at offset 0, and VIEW_FOE sits one screen extent plus
   * between further along the scroll axis.
   */
  public static final int VIEW_MY = 1;
  public static final int VIEW_FOE = 2;

  /**
   * Values of viewMode. run() starts a setup only while the mode is still MODE_WAITING, and
   * onEndGame uses MODE_END to ignore a second end report.
   */
  public static final int MODE_WAITING = 0;
  public static final int MODE_SETUP = 1;
  public static final int MODE_PLAY = 2;
  public static final int MODE_END = 3;

  /**
   * Milliseconds Mover sleeps between scroll steps.
   */
  private static int SCROLL_SLEEP_TIME = 3;

  /**
   * Animates offset. moveTo sets scrolling and then calls startServiceThread on it.
   */
  private Mover thread = new Mover();
  /**
   * Message codes replayed to handler in surfaceCreated and cleared afterwards, whether or not
   * they could be sent.
   */
  private ArrayList<Integer> delayedMessages = new ArrayList<Integer>();

  private Paint paint = new Paint();
  /**
   * Current scroll position in bitmap pixels, along x in portrait and along y in landscape.
   * finalOffset is the target Mover steps toward and is -1 until first set. deltaOffset holds the
   * size of the last step.
   */
  private float offset = 0;
  private int finalOffset = -1;
  private float deltaOffset = 0;

  /**
   * Volatile because moveTo sets it on the handler thread while the Mover thread reads and clears
   * it.
   */
  private volatile boolean scrolling = false;

  private int viewType = VIEW_MY;

  private Rect rectSrc = new Rect();
  private Rect rectDst = new Rect();
  private Handler handler;
  private Timer timerNetCheck;

  /**
   * Hit result captured at ACTION_DOWN. It is kept until ACTION_UP, so the release and any moves
   * go to the same button or field that was pressed.
   */
  private Message hitCode = null;

  /**
   * Surface size from surfaceChanged. It is static, so layout and offset code read it as
   * SeaFightView.width and height. A value of 0 means not yet laid out, and then doDraw and
   * renderBack draw nothing.
   */
  private static int width = 0;
  private static int height = 0;
  /**
   * Gap in pixels between the two fields inside the background bitmap.
   */
  private int between = 20;
  private int viewMode = MODE_WAITING;

  private SeaField seaFieldO, seaFieldF;
  private Button fireButton;
  private Button toOwnButton;
  private Button toFoeButton;
  private Button rotateButton;
  private Button playButton;

  private SeaFightLogic logic;
  private SeaFightLogic logicFoe;

  private boolean isMyWin = false;

  /**
   * Background bitmap holding both fields and the gap. It is built lazily by renderBack from
   * doDraw, and discarded by clearBitmap whenever ships or layout change.
   */
  private Bitmap bmEmpty;
  
  /**
   * Edges returned by the get*Pad accessors.
   */
  private Rect rectHint = new Rect();

  private boolean touched = false;

  /**
   * Start time in milliseconds of the current timing segment. pause() adds the time elapsed since
   * then into settings.roundTime and restarts the segment.
   */
  private long startPlayTime = 0;
  
  /**
   * Radius in pixels for a 65 dp circle; at density 2.0 it is 130.
   */
  private float pickCircleRadius;
  /**
   * Offset of the foe view, one screen plus between. Mover uses it to shape the speed of a scroll.
   */
  private int rightOffset = 0;

  private Rect rectTmp = new Rect();

  /**
   * readySent is set after an own miss, so the periodic check does not send "ready" until
   * notifyNetwork clears it. prevNetwork is the time of the last notifyNetwork.
   * prevVisibleWaitToggle and visibleWait blink the wait text. readyStatus is the last sync
   * status, where 1 means synced. readySigRetries counts "ready" sends since the last reset.
   */
  private boolean readySent = false;
  private long prevNetwork = 0;
  private long prevVisibleWaitToggle = 0;
  private boolean visibleWait = true;
  private volatile int readyStatus = 0;
  private int readySigRetries = 0;

  /**
   * Looper thread that runs run(). It is started by the first resume().
   */
  private final Thread mainThread = new Thread(this, "seafight-main");
  /**
   * Set in surfaceChanged from the surface's aspect ratio, not from the device configuration.
   */
  public static int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
  public static float density = 1.0f;
  /**
   * notifyRepaint posts only while paused is false and running is true. running becomes true on
   * the first surfaceCreated and false on MSG_QUIT.
   */
  public volatile boolean paused = true;
  public volatile boolean running = false;
  /**
   * Starts true so doRepaint only reschedules itself until surfaceCreated clears it.
   */
  private volatile boolean surfaceDestroyed = true; 
  private final SurfaceHolder surfaceHolder;
  
  public SeaFightView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusableInTouchMode(true);
    setFocusable(true);
  
    // Static size is zeroed so this instance does not lay out with dimensions left by an earlier
    // view before its own surfaceChanged arrives.
    height = width = 0;

    density = getResources().getDisplayMetrics().density;
    this.pickCircleRadius = Math.round(65.0f * density); 

    this.surfaceHolder = getHolder();
    this.surfaceHolder.addCallback(this);

    // fill panel
    seaFieldO = new SeaField(this, false);
    seaFieldF = new SeaField(this, true);
    fireButton = new Button(this, R.id.fire);
    toOwnButton = new Button(this, R.id.toOwn);
    toFoeButton = new Button(this, R.id.toFoe);

    rotateButton = new Button(this, R.id.rotate);
    playButton = new Button(this, R.id.play);

    logic = new SeaFightLogic(this);
    // The default opponent is a bot. restoreState, onStartSetup and onStartNetPlay replace it.
    logicFoe = new SeaFightBot(this);
  }

  public int viewType() {
    return viewType;
  }

  public void onMoveTarget() {
  }

  /**
   * Sets the scroll target and starts the animation. For example, in portrait with width 480 and
   * between 20, VIEW_FOE gives finalOffset 500 and VIEW_MY gives 0. rightOffset is the foe
   * position whichever view is chosen, because Mover's easing is measured over the full span 0 to
   * rightOffset.
   */
  public void moveTo(int type) {
    viewType = type;

    if (viewType == VIEW_MY) {
      finalOffset = 0;
    } else if (viewType == VIEW_FOE) {
      if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
        finalOffset = (SeaFightView.width + between);
      } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        finalOffset = (SeaFightView.height + between);
      }
    }

    // right offset
    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      rightOffset = (SeaFightView.width + between);
    } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      rightOffset = (SeaFightView.height + between);
    }

    // scrolling must be true before Mover runs, or its loop would go back to waiting.
    scrolling = true;

    thread.startServiceThread();

    // The turn hint appears only when arriving at the foe field while the own side may fire.
    if (viewType == VIEW_FOE && logic.canFire()) {
      SeaFight.getInstance().showHint(R.string.hint_field_foe_you_turn, "you_turn");
    }
  }

  public void onDestroy() {
    // Input is detached before the parts are destroyed, so no new touch or key events are posted
    // for them.
    setFocusable(false);
    setFocusableInTouchMode(false);
    setOnClickListener(null);
    setOnTouchListener(null);
    seaFieldO.destroy();
    seaFieldF.destroy();
    fireButton.destroy();
    toOwnButton.destroy();
    toFoeButton.destroy();
    rotateButton.destroy();
    playButton.destroy();
    logicFoe.destroy();
    thread.destroy();
    
    // Stops the looper of mainThread, which drops the bitmap it draws from; run() then clears
    // handler.
    if (handler != null) {
      try {
        handler.sendEmptyMessage(MSG_QUIT);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Folds the time played since startPlayTime into settings.roundTime and restarts the segment, so
   * roundTime() does not count the paused interval.
   */
  public void pause() {
    SeaFight.Settings settings = SeaFight.getInstance().settings();
    long now = System.currentTimeMillis();
    settings.roundTime += (now - startPlayTime);
    startPlayTime = now;
    paused = true;
    logic.pause();
    logicFoe.pause();
    
    // A cancelled java.util.Timer cannot schedule new tasks, so the field is dropped and resume()
    // creates a new one.
    if (null != timerNetCheck) {
      timerNetCheck.cancel();
      timerNetCheck = null;
    }
  }

  /**
   * The first call starts mainThread. The spin then waits until run() has created handler, so that
   * the handler calls made by resume and by later callbacks find one.
   */
  public void resume() {
    if (!mainThread.isAlive()) {
      mainThread.start();
    }

    while (null == handler) {
      Thread.yield();
    }
    
    if (surfaceDestroyed) {
      setFocusable(true);
      setFocusableInTouchMode(true);
    }
    
    // The timing segment restarts here, pairing with the fold done in pause().
    startPlayTime = System.currentTimeMillis();
    logic.resume(this);
    logicFoe.resume(this);
    
    if (null == timerNetCheck) {
      timerNetCheck = new Timer();
    }
    
    // Runs checkNotifyNetwork (code MSG_CHECK_NETWORK) on the timer's thread every 200 ms, starting
    // at once.
    timerNetCheck.scheduleAtFixedRate(
        new TimerMessageUpdater(this, MSG_CHECK_NETWORK), 
        0, 200);
    
    // paused is cleared before notifyRepaint, because notifyRepaint drops requests while paused.
    paused = false;
    notifyRepaint();
  }
  
  public SeaFightLogic logic() {
    return logic;
  }

  public float getPickCircleRadius() {
    return pickCircleRadius;
  }

  private void showToastHelper(String msg) {
    SeaFight.getInstance().showToastHelper(msg);
  }

  /**
   * Loads every setting with a default, then restores the game. The defaults are a bot game in
   * VIEW_MY and MODE_SETUP.
   */
  public void restoreStatePrefs(SharedPreferences prefs) {
    SeaFight.Settings settings = SeaFight.getInstance().settings();
    // A stored "cells" key marks an earlier save. doubleTapSelection therefore defaults to true
    // only on a fresh install and to false for an existing one.
    boolean existingInstall = prefs.contains("cells");

    settings.cells = prefs.getInt("cells", 10);
    settings.cornersTouch = prefs.getBoolean("corners-touch", false);
    settings.username = prefs.getString("username", "");
    settings.password = prefs.getString("password", "");
    settings.rememberMe = prefs.getBoolean("remember_me", false);
    settings.opponent = prefs.getString("opponent", "");
    settings.lastLoginOK = prefs.getBoolean("login_ok", true);
    settings.roundTime = prefs.getInt("round_time", 0);

    settings.vibrateOnHit = prefs.getBoolean("vibrate_on_hit", true);
    settings.schematicShips = prefs.getBoolean("schematic_ships", false);
    settings.showTurnMessages = prefs.getBoolean("show_turn_messages", true);
    settings.doubleTapSelection = prefs.getBoolean("double_tap_selection", !existingInstall);
    settings.showCellsMarkers = prefs.getBoolean("show_cells_markers", true);

    // sounds
    settings.soundsVolume = prefs.getInt("sounds_volume", 20);
    settings.soundsWaitingVolume = prefs.getInt("sounds_waiting_volume", 50);

    settings.markImpossibleCells = prefs.getBoolean("mark_impossible_cells", true);

    settings.ticket = prefs.getString("ticket", "");

    // Time before the restore is not counted into the stored roundTime.
    startPlayTime = System.currentTimeMillis();

    // restore instance state
    restoreState(prefs.getInt("game-type", 1), prefs.getInt("view-type", VIEW_MY), prefs.getInt("view-mode", MODE_SETUP), prefs
        .getString("logic-own", ""), prefs.getString("logic-foe", ""));

    SeaFight.getInstance().restoreConnection();
  }

  public void restoreState(Bundle savedInstanceState) {
  }

  /**
   * True only when the opponent is the network logic.
   */
  public boolean isNetworkRequired() {
    return null != logicFoe && logicFoe instanceof SeaFightNetLogic;
  }

  /**
   * Rebuilds a saved game. Game type 1 is a bot and type 2 is a network game; any other value is
   * logged and ignored. The view jumps to the saved field with no animation.
   */
  private void restoreState(int gameType, int viewType, int viewMode, String logicInfo, String logicFoeInfo) {
    if (gameType != 1 && gameType != 2) {
      Log.e("SeaFight", "Invalid game type");
      return;
    }

    this.viewType = viewType;
    // setOffsetByView reads the static size, which may still be 0 here. MSG_REORDER calls it again
    // through calcWindowRect once the surface has a size.
    setOffsetByView();

    try {
      if (gameType == 1) {
        logicFoe = new SeaFightBot(this);
        logic.fromString(logicInfo);
        logicFoe.fromString(logicFoeInfo);
      } else {
        // Own logic is parsed first because the network opponent's field is created from
        // logic.cells().
        logic.fromString(logicInfo);
        logicFoe = new SeaFightNetLogic(this, SeaFight.getInstance().settings().ticket);
        logicFoe.fromString(logicFoeInfo);
        logicFoe.createField(logic.cells());

        syncNetwork();

        SeaFight.getInstance().showLoginActivity(true);
      }
    } catch (Exception e) {
      // A saved field that fails to parse falls back to a fresh setup, whatever the saved mode.
      e.printStackTrace();
      onStartSetup();
      return;
    }
    
    // Only the setup and play modes are resumed. A saved waiting or end mode starts a fresh setup
    // instead.
    switch(viewMode) {
      case MODE_SETUP:
        setSetupMode();
        break;
        
      case MODE_PLAY:
        setPlayMode();
        break;
      
      default:
        onStartSetup();
        return;
    }
    
    // force repaint
    seaFieldO.invalidate();
    seaFieldF.invalidate();
    clearBitmap();
  }
  
  /**
   * Content is forwarded only to a network opponent; with a bot it is ignored.
   */
  public void onNetPlayMessage(String content) throws Exception {
    if (null != logicFoe && logicFoe instanceof SeaFightNetLogic) {
      ((SeaFightNetLogic)logicFoe).onNetPlayMessage(content);
    }
  }

  public int onlineStatus() {
    return SeaFight.getInstance().connectionStatus();
  }

  /**
   * A bot game is always playable. Otherwise, including when logicFoe is null, play needs a
   * connected service and readyStatus 1.
   */
  public boolean isCanPlayState() {
    if (null != logicFoe && !(logicFoe instanceof SeaFightNetLogic)) {
      return true;
    } else {
      return onlineStatus() == ConnectionService.STATUS_CONNECTED && readyStatus() == 1;
    }
  }

  /**
   * Reaching STATUS_CONNECTED with a network opponent triggers a resync. The method posts to
   * handler directly, so it relies on mainThread already running.
   */
  public void setOnlineStatus(int code) {
    Log.d("SeaFight", "Change online status " + code + "/" + onlineStatus());
    
    // Reaching STATUS_CONNECTED with a network opponent triggers a resync.
    if (code == ConnectionService.STATUS_CONNECTED && null != logicFoe && logicFoe instanceof SeaFightNetLogic) {
      syncNetwork();
    }
    
    notifyRepaint();
    handler.sendEmptyMessage(TEST_VISIBILITY);
  }

  private void onOffsetEnd() {
  }

  /**
   * Jumps to the field for viewType by setting offset and finalOffset to the same value, so a
   * running Mover stops on its next step.
   */
  private void setOffsetByView() {
    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      offset = (viewType == VIEW_MY) ? 0 : (SeaFightView.width + between);
      finalOffset = (int) offset;
    } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      offset = (viewType == VIEW_MY) ? 0 : (SeaFightView.height + between);
      finalOffset = (int) offset;
    }
  }

  /**
   * Stored time plus the current segment. For example, a stored 60000 with a segment started 5000
   * ms ago gives 65000.
   */
  public int roundTime() {
    SeaFight.Settings settings = SeaFight.getInstance().settings();
    return (int) (settings.roundTime + (System.currentTimeMillis() - startPlayTime));
  }

  /**
   * Writes the same keys restoreStatePrefs reads. game-type is 2 for a network opponent and 1
   * otherwise, and round_time includes the current segment. commit() writes synchronously.
   */
  public void saveStatePrefs(SharedPreferences prefs) {
    SharedPreferences.Editor edit = prefs.edit();

    SeaFight.Settings settings = SeaFight.getInstance().settings();
    edit.putInt("cells", settings.cells);
    edit.putBoolean("corners-touch", settings.cornersTouch);
    edit.putInt("game-type", logicFoe instanceof SeaFightNetLogic ? 2 : 1);
    edit.putInt("view-type", viewType);
    edit.putInt("view-mode", viewMode);
    edit.putString("logic-own", logic.asString());
    edit.putString("logic-foe", logicFoe.asString());
    edit.putString("username", settings.username);
    edit.putString("opponent", settings.opponent);
    edit.putString("password", settings.password);
    edit.putBoolean("remember_me", settings.rememberMe);
    edit.putBoolean("login_ok", settings.lastLoginOK);
    edit.putInt("round_time", roundTime());
    edit.putBoolean("vibrate_on_hit", settings.vibrateOnHit);
    edit.putBoolean("schematic_ships", settings.schematicShips);
    edit.putBoolean("show_turn_messages", settings.showTurnMessages);
    edit.putBoolean("double_tap_selection", settings.doubleTapSelection);
    edit.putBoolean("show_cells_markers", settings.showCellsMarkers);
    edit.putBoolean("mark_impossible_cells", settings.markImpossibleCells);
    edit.putInt("sounds_volume", settings.soundsVolume);
    edit.putInt("sounds_waiting_volume", settings.soundsWaitingVolume);
    edit.putString("ticket", settings.ticket);

    edit.commit();
  }

  public void saveState(Bundle outInstanceState) {
  }

  /**
   * Looper.prepare must come before the handler is created so the handler binds to this thread's
   * looper. resume() and surfaceCreated spin until handler is non-null.
   */
  public void run() {
    Looper.prepare();    
    handler = new SeaFightViewHandler(this);
    
    // The setup message is only queued here; it runs once Looper.loop starts.
    if (viewMode == MODE_WAITING) {
      startSetup();
    }
    
    Looper.loop();
    // Reached after MSG_QUIT quits the looper.
    handler = null;
  }

  /**
   * Removing any pending MSG_REPAINT before sending merges a burst of requests into one redraw.
   * The method is synchronized because Mover, the timer and the handler thread all call it.
   */
  public synchronized void notifyRepaint() {
    if (!paused && null != handler && running) {
      try {
        handler.removeMessages(MSG_REPAINT);
        handler.sendEmptyMessage(MSG_REPAINT);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Idles in one-second waits while nothing scrolls. While scrolling, it steps offset every
   * SCROLL_SLEEP_TIME ms by 1 px plus an easing term that peaks midway, and snaps to finalOffset
   * when a step reaches or passes it. With rightOffset 500, the step is 11 px at offset 250 and
   * about 1.36 px at offset 10.
   */
  class Mover extends BaseRunnable {
    public void run() {
      try {
        while (!destroyed) {

          if (!destroyed && !scrolling) {
            try {
              synchronized (this) {
                // wait() requires holding the monitor. The 1 s timeout lets the loop check
                // scrolling again even if no notify arrives.
                wait(1000);
              }
              continue;
            } catch (Exception e) {
              continue;
            }
          }

          while (scrolling && !destroyed) {
            try {
              synchronized (this) {
                Thread.sleep(SCROLL_SLEEP_TIME);
              }
            } catch (Exception e) {
            }
            if (scrolling) {
              if (offset != finalOffset) {
                float delta1 = finalOffset - offset;
                deltaOffset = (delta1 > 0 ? 1 : -1);

                // Near either end, when offset is at most 1 or within 1 px of rightOffset, the
                // easing is skipped and the step stays at 1 px.
                if (Math.abs(rightOffset - offset) > 1 && offset > 1) {
                  // middle is half of the span. x grows linearly from about 0 at an end to middle
                  // - 1 at the centre, so the extra speed goes from 0 to 10 px per step.
                  // deltaOffset / |deltaOffset| is just the direction, +1 or -1.
                  float middle = (rightOffset / 2.0f);
                  float x = middle - Math.abs(offset - middle) - 1;
                  deltaOffset += 10 * deltaOffset / Math.abs(deltaOffset) * x / (middle - 1);
                }

                offset += deltaOffset;
                float delta2 = finalOffset - offset;

                // The step crossed or landed on the target when the sign of the remaining distance
                // flipped or the distance reached zero. The view is then snapped to the target.
                if (delta1 > 0 && delta2 < 0 || delta1 < 0 && delta2 > 0 || delta2 == 0) {
                  offset = finalOffset;
                  notifyRepaint();
                  scrolling = false;
                  onOffsetEnd();
                } else {
                  notifyRepaint();
                }

              } else {
                // Already at the target, so scrolling stops after one repaint.
                notifyRepaint();
                scrolling = false;
                onOffsetEnd();
              }
            }
          }
        }
      } catch (Throwable e) {
      }

      // Clears the outer thread field once the loop ends.
      thread = null;
    }
  }

  /**
   * Stores the new size statically and derives the orientation. A square surface counts as
   * portrait. The layout is rebuilt on the handler thread through MSG_REORDER.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    SeaFightView.width = width;
    SeaFightView.height = height;
    
    if (width > height) {
      screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
    } else {
      screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    }
    
    SeaFight.getInstance().onSurfaceChanged();
    handler.sendEmptyMessage(MSG_REORDER);
  }

  /**
   * On the first creation, running is set and the method spins until run() has created handler.
   * The spin ends only after mainThread has been started.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    if (!running) {
      running = true;
      
      while (null == handler) {
        Thread.yield();
      }
    }
    
    surfaceDestroyed = false;
    
    notifyRepaint();
    
    // Queued codes are replayed after at most a 250 ms extra wait for handler. If handler is still
    // missing, they are lost, because the list is cleared either way.
    if (!delayedMessages.isEmpty()) {
      if (null == handler) {
        try {
          Thread.sleep(250);
        } catch (Exception e) {
        }
      }
      
      if (null != handler) {
        for (Integer msg : delayedMessages) {
          handler.sendEmptyMessage(msg);
        }
      }
      
      delayedMessages.clear();
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceDestroyed = true;
  }

  /**
   * Coordinates are in bitmap space, with offset already added by the caller. Fields are tested
   * before buttons, so where a button overlaps a field rectangle the field wins. A button counts
   * only while visible. A miss returns HITTEST_NOWHERE with a null obj. The Message is a container
   * only and is never sent.
   */
  protected Message hittest(int x, int y) {
    Message m = handler.obtainMessage();
    m.what = HITTEST_NOWHERE;

    if (seaFieldO.getRect().contains(x, y)) {
      m.what = HITTEST_FIELD_OWN;
      m.obj = seaFieldO;
    } else if (seaFieldF.getRect().contains(x, y)) {
      m.what = HITTEST_FIELD_FOE;
      m.obj = seaFieldF;
    } else if (fireButton.getRect().contains(x, y) && fireButton.isVisible()) {
      m.what = HITTEST_FIRE_BUTTON;
      m.obj = fireButton;
    } else if (toOwnButton.getRect().contains(x, y) && toOwnButton.isVisible()) {
      m.what = HITTEST_TO_OWN_BUTTON;
      m.obj = toOwnButton;
    } else if (toFoeButton.getRect().contains(x, y) && toFoeButton.isVisible()) {
      m.what = HITTEST_TO_FOE_BUTTON;
      m.obj = toFoeButton;
    } else if (rotateButton.getRect().contains(x, y) && rotateButton.isVisible()) {
      m.what = HITTEST_ROTATE_BUTTON;
      m.obj = rotateButton;
    } else if (playButton.getRect().contains(x, y) && playButton.isVisible()) {
      m.what = HITTEST_PLAY_BUTTON;
      m.obj = playButton;
    }

    return m;
  }

  public boolean onTouchEvent(MotionEvent event) {
    if (null != handler) {
      // A copy is handled on the handler thread, as the framework reuses the event once this
      // returns. Returning true keeps the move and up events of the gesture coming here.
      handler.sendMessage(handler.obtainMessage(MSG_MOUSE_EVENT, MotionEvent.obtain(event)));
    }
    return true;
  }

  /**
   * Does nothing unless connected. It resets the ready retry count and sends "sync" with the
   * session ticket. Any failure is reported as status 3 through onReady, which the handler turns
   * into onReadySync.
   */
  public void syncNetwork() {
    if (onlineStatus() == ConnectionService.STATUS_CONNECTED) {
      try {
        SeaFight inst = SeaFight.getInstance();
        IConnectionServiceInterface serv = inst.service();

        if (serv != null) {
          readySigRetries = 0;
          serv.sendMessage(SeaFight.getInstance().settings().ticket, "sync");
        }
      } catch (Exception e) {
        e.printStackTrace();
        onReady(3);
      }
    }
  }

  /**
   * Ignored unless the own field is in a valid state. The own logic starts first from a random
   * flag. The foe is then started with the negation of own canFire, so the two starts are
   * complementary, which is why this order is needed.
   */
  private void startPlay() {
    if (!logic.canPlay()) {
      return;
    }
    
    setPlayMode();

    SeaFight.getInstance().settings().roundTime = 0;
    startPlayTime = System.currentTimeMillis();
    logic.startGame(SeaFightLogic.randomBi());
    logicFoe.startGame(!logic.canFire());

    // When the own side moves first, the view scrolls to the foe field.
    if (logic.canFire()) {
      moveTo(VIEW_FOE);
    }

    clearBitmap();
    
    // A statistics failure is only logged and never stops the game from starting.
    try {
      GameStat gs = new GameStat(SeaFight.getInstance());
      gs.addEntry("netplay", isNetworkRequired() ? "1" : "0");
      gs.addEntry("action", "startgame");
      gs.addEntry("game", SeaFight.getInstance().settings().asJSON());
      SeaFight.getInstance().enqueueUpload(gs);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Both methods post to handler and may be called from any thread once handler exists.
   */
  public void doStartPlay() {
    handler.sendEmptyMessage(MSG_START_PLAY);
  }

  public void startSetup() {
    handler.sendEmptyMessage(MSG_START_SETUP);
  }

  /**
   * Scrolls after delay milliseconds through MSG_MOVE_OWN.
   */
  private void showOwnField(int delay) {
    handler.sendEmptyMessageDelayed(MSG_MOVE_OWN, delay);
  }

  private void showFoeField(int delay) {
    handler.sendEmptyMessageDelayed(MSG_MOVE_FOE, delay);
    // Selection on the foe field follows canFire at once, before the delayed scroll.
    seaFieldF.enableSelection(logic.canFire());
  }

  public boolean onTrackballEvent(MotionEvent event) {
    return super.onTrackballEvent(event);
  }

  /**
   * While the surface is gone or gives no canvas, or before SeaFight exists, the repaint is
   * retried after 700 ms, replacing any pending repaint.
   */
  public void doRepaint() {
    boolean done = false;
    
    if (surfaceDestroyed || SeaFight.getInstance() == null) {
      done = true;
    }
    
    Canvas c = null;

    if (!done) {
      try {
        c = surfaceHolder.lockCanvas(null);
        
        if (c == null) {
          // The surface is not ready yet: retried as for a missing surface.
          if (null != handler) {
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessageDelayed(MSG_REPAINT, 700);
          }
          return;
        }
        
        // unlockCanvasAndPost runs in finally, so a throw inside doDraw still releases the locked
        // canvas.
        doDraw(c);
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        if (c != null) {
          surfaceHolder.unlockCanvasAndPost(c);
        }
      }
    } else {
      if (null != handler) {
        handler.removeMessages(MSG_REPAINT);
        handler.sendEmptyMessageDelayed(MSG_REPAINT, 700);
      }
    }
  }

  /**
   * Recycling frees the pixel memory, and the null forces doDraw to rebuild the bitmap through
   * renderBack.
   */
  private void clearBitmap() {
    if (null != bmEmpty) {
      bmEmpty.recycle();
    }
    
    bmEmpty = null;
  }

  /**
   * Lays out both fields and all buttons in bitmap coordinates, then re-derives offset. In
   * portrait with w 480 and between 20, the fields are 480 px squares, the foe field starts at x
   * 500, and the buttons sit below the own field's bottom. The fire button is right-aligned to the
   * foe half, at x 980 - fireWidth - extent. Landscape mirrors this vertically.
   */
  private void calcWindowRect() {
    clearBitmap();
    
    float coeff = 1.0f;

    // A 5 dp margin; at density 1.5 it is 7 px.
    int extent = (int)(5.0f * density);
    int w = width, h = height;

    fireButton.calcWindowRect();
    toOwnButton.calcWindowRect((int) (w * coeff - fireButton.getRect().width() - extent * 3), 0);
    toFoeButton.calcWindowRect(toOwnButton.getRect().width(), 0);
    rotateButton.calcWindowRect();
    playButton.calcWindowRect();
    
   if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      seaFieldO.setSize(w * coeff, w * coeff);
      seaFieldF.setSize(w * coeff, w * coeff);
      
      seaFieldO.setXY((w - seaFieldO.DX()) / 2, 0);
      seaFieldF.setXY(between + w + (w - seaFieldO.DX()) / 2, 0);

      final int y0 = seaFieldO.getRect().bottom;
      toFoeButton.setXY(w - toFoeButton.getRect().width() - extent, y0);
      toOwnButton.setXY(between + w + extent, y0);
      
      fireButton.setXY(w * 2 + between - fireButton.getRect().width() - extent, y0);
      rotateButton.setXY(extent, y0);
      playButton.setXY(rotateButton.getRect().width() + extent + extent, y0);
    } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      seaFieldO.setSize(h * coeff, h * coeff);
      seaFieldF.setSize(h * coeff, h * coeff);
      
      seaFieldO.setXY(0, (h - seaFieldO.DY()) / 2);
      seaFieldF.setXY(0, between + h + (h - seaFieldF.DY()) / 2);

      final int x0 = seaFieldO.getRect().right + extent;
      toFoeButton.setXY(x0, h - toFoeButton.getRect().height() - extent);
      toOwnButton.setXY(x0, between + h + extent);
      
      fireButton.setXY(x0, h * 2 + between - fireButton.getRect().height() - extent);
      rotateButton.setXY(x0, extent);
      playButton.setXY(x0, rotateButton.getRect().height() + extent + extent);
    }
    
    // The offset is recomputed because the pixel distance between the fields changes with the
    // size.
    setOffsetByView();
    
    seaFieldO.reset();
    seaFieldF.reset();
  }

  public int getLeftPad() {
    return rectHint.left;
  }

  public int getTopPad() {
    return rectHint.top;
  }

  public int getRightPad() {
    return rectHint.right;
  }

  public int getBottomPad() {
    return rectHint.bottom;
  }

  /**
   * Builds the background: a bitmap of both fields plus the gap, for example 980x800 for a 480x800
   * portrait surface. It is tiled with a texture and has the ship cells of both logics painted
   * over it. The existing bitmap is reused when its size still matches.
   */
  private void renderBack() {
    int w = 0;
    int h = 0;

    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      w = width * 2 + between;
      h = height;
    } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      w = width;
      h = height * 2 + between;
    }
    
    // Before the first surfaceChanged the size is 0, and no bitmap is made.
    if (0 == w || 0 == h) {
      return;
    }
    
    if (null != bmEmpty) {
      if (bmEmpty.getWidth() != w || bmEmpty.getHeight() != h) {
        clearBitmap();
      }
    }

    if (null == bmEmpty) {
      // RGB_565 has no alpha channel, which suits an opaque background.
      bmEmpty = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    }

    Canvas c = new Canvas(bmEmpty);
    
    Resources res = SeaFight.getInstance().getResources();
    Bitmap texture = BitmapFactory.decodeResource(res, 
        SeaFight.getInstance().settings().schematicShips ? R.drawable.gtex05 : R.drawable.tex_v1);
    Shader shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

    paint.setARGB(255, 0, 0, 0);
    paint.setShader(shader);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    c.drawPaint(paint);
    // The shader is detached from the shared paint before the texture is recycled, so later draws
    // do not reference a recycled bitmap.
    paint.setShader(null);
    texture.recycle();

    // ship cells
    if (SeaFight.getInstance().settings().schematicShips) {
      seaFieldO.renderField(c, logic.cells(), 0xa0ffffff);
      seaFieldF.renderField(c, logicFoe.cells(), 0xa0ffffff);
    } else {
      seaFieldO.renderField(c, logic.cells(), Color.argb(20, 0, 180, 0));
      seaFieldF.renderField(c, logicFoe.cells(), Color.argb(20, 0, 0, 180));
    }
  }

  /**
   * True for densities below 1.0.
   */
  public static boolean isLowres() {
    return density < 1.0f;
  }

  /**
   * No opponent, a network opponent's short name, or the phone-opponent label.
   */
  public String getOpponentName() {
    return logicFoe == null 
        ? Messages.get(R.string.no_opponent) 
        : ((logicFoe instanceof SeaFightNetLogic) 
            ? SeaFight.getInstance().settings().opponentShort() 
            : Messages.get(R.string.opponent_is_phone));
  }

  /**
   * Draws nothing while waiting or before the size is known. When play is not possible, it draws a
   * black screen with a connection status line that blinks through visibleWait. Otherwise it
   * copies the visible window of the background and draws the fields and buttons over it.
   */
  private void doDraw(Canvas c) {
    if (viewMode != MODE_WAITING && width > 0 && height > 0) {
      if (!isCanPlayState()) {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(0, 0, width, height, paint);
        
        if (visibleWait) {
          Resources res = SeaFight.getInstance().getResources();
          float dens = res.getDisplayMetrics().density;
          
          paint.setColor(Color.WHITE);
          paint.setTextSize(isLowres() ? (20 * dens) : (30 * dens));
          paint.setAntiAlias(true);
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          paint.setStrokeWidth(0);
          paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

          String msg = Messages.get(R.string.dots_title);

          // Later checks override earlier ones. For example, connected but not yet synced shows
          // the syncing title, and the dots title remains only when no case matches.
          if (onlineStatus() == ConnectionService.STATUS_CONNECTING) {
            msg = Messages.get(R.string.connecting_title);
          }

          if (onlineStatus() == ConnectionService.STATUS_DISCONNECTED) {
            msg = Messages.get(R.string.noconnection_title);
          }

          if (onlineStatus() == ConnectionService.STATUS_CONNECTED && readyStatus() != 1) {
            msg = Messages.get(R.string.syncing_title);
          }

          paint.getTextBounds(msg, 0, msg.length(), rectTmp);
          int h = rectTmp.height();
          int w = rectTmp.width();
          // drawText takes a baseline y, so (height - h) / 2 places the text roughly centred.
          c.drawText(msg, (width - w) / 2, (height - h) / 2, paint);
        }
      } else {
        if (null == bmEmpty) {
          renderBack();
          
          // renderBack leaves the bitmap null while the size is zero, and the frame is skipped
          // then.
          if (null == bmEmpty) {
            return;
          }
        }
        
        int dx = 0, dy = 0;

        rectSrc.set(0, 0, width, height);
        rectDst.set(0, 0, width, height);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
          // The source window is shifted by offset. For example, offset 500 in portrait copies
          // bitmap x 500 to 980 onto screen x 0 to 480. The same dx and dy are passed to each draw
          // call.
          rectSrc.offset((int) offset, 0);
          dx = (int) offset;
        } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
          rectSrc.offset(0, (int) offset);
          dy = (int) offset;
        }
        c.drawBitmap(bmEmpty, rectSrc, rectDst, paint);

        // Button visibility is recomputed every frame from the mode and the logic state, so it
        // follows turns without explicit updates.
        fireButton.changeVisibility(
            logic.canFire() && 
            viewMode == MODE_PLAY && 
            !seaFieldF.isWaiting() && 
            isCanPlayState());
        
        rotateButton.changeVisibility(
            viewMode == MODE_SETUP && 
            seaFieldO.isShipSelected());
        
        playButton.changeVisibility(
            viewMode == MODE_SETUP && 
            logic.canPlay());
        
        toOwnButton.changeVisibility(viewMode == MODE_PLAY && isVisibleWaitMove());
        toFoeButton.changeVisibility(viewMode == MODE_PLAY && isVisibleWaitMove());

        seaFieldF.enableSelection(logic.canFire() && 
            viewMode == MODE_PLAY && 
            !seaFieldF.isWaiting() && 
            isCanPlayState());

        // Both fields are drawn only during a scroll, when parts of both can be on screen.
        if (!scrolling) {
          if (viewType == VIEW_MY) {
            seaFieldO.onDraw(c, dx, dy, bmEmpty, Color.rgb(0, 0, 0));
          } else if (viewType == VIEW_FOE) {
            seaFieldF.onDraw(c, dx, dy, bmEmpty, Color.rgb(0, 0, 0));
          }
        } else {
          seaFieldO.onDraw(c, dx, dy, bmEmpty, Color.rgb(0, 0, 0));
          seaFieldF.onDraw(c, dx, dy, bmEmpty, Color.rgb(0, 0, 0));
        }

        fireButton.onDraw(c, dx, dy, bmEmpty);
        toOwnButton.onDraw(c, dx, dy, bmEmpty);
        toFoeButton.onDraw(c, dx, dy, bmEmpty);

        rotateButton.onDraw(c, dx, dy, bmEmpty);
        playButton.onDraw(c, dx, dy, bmEmpty);
      }
    }
  }

  private void onTouchEventSync(MotionEvent event) {
    onTouchEventSyncParam(event.getX(), event.getY(), event.getAction());
  }
  
  /**
   * Screen coordinates are shifted by offset into bitmap coordinates. For example, in portrait
   * with offset 500, a touch at x 100 maps to 600, which is inside the foe field.
   */
  private void onTouchEventSyncParam(float x0, float y0, int action) {
    float x = x0;
    float y = y0;
    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      x += offset;
    } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      y += offset;
    }
    
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // While play is impossible, a press opens the login screen and touched stays false, so the
        // matching release is ignored.
        if (!isCanPlayState()) {
          SeaFight.getInstance().showLoginActivity(false);
          break;
        }
        
        touched = true;
        hitCode = hittest((int) x, (int) y);
        
        if (hitCode.obj != null) {
          if (hitCode.obj instanceof Button) {
            ((Button) hitCode.obj).onButtonDown();
          } else if (hitCode.obj instanceof SeaField) {
            ((SeaField) hitCode.obj).onMouseEvent(action, x, y);
          }
        }
        break;
        
      case MotionEvent.ACTION_UP:
        if (touched) {
          touched = false;
          
          if (hitCode != null) {
            Message hitUp = hittest((int) x, (int) y);
            
            // A button acts only if it is released over the same button it was pressed on. Sliding
            // off cancels the press but still calls onButtonUp. Fields receive every release.
            if (hitCode.obj instanceof Button) {
              ((Button) hitCode.obj).onButtonUp();
              
              if (hitCode.obj == hitUp.obj) {
                switch (hitCode.what) {
                  case HITTEST_FIRE_BUTTON:
                    onFireAction();
                    break;

                  case HITTEST_ROTATE_BUTTON:
                    seaFieldO.rotate();
                    break;

                  case HITTEST_PLAY_BUTTON:
                    onStartPlay();
                    break;

                  case HITTEST_TO_OWN_BUTTON:
                    showOwnField(0);
                    break;

                  case HITTEST_TO_FOE_BUTTON:
                    showFoeField(0);
                    break;
                }
              }
              
            } else if (hitCode.obj instanceof SeaField) {
              ((SeaField) hitCode.obj).onMouseEvent(action, x, y);
            }
          }
          hitCode = null;
        }
        break;
        
      case MotionEvent.ACTION_MOVE:
        // A move with no recorded press is turned into a press first. The raw x0 and y0 are passed
        // because the recursive call adds offset again.
        if (!touched) {
          onTouchEventSyncParam(x0, y0, MotionEvent.ACTION_DOWN);
        }
        
        if (hitCode != null) {
          if (hitCode.obj instanceof SeaField) {
            ((SeaField) hitCode.obj).onMouseEvent(action, x, y);
          }
        }
        break;
    }
  }

  /**
   * Acts only in play mode. The own logic records a shot at the foe-field selection, and the foe
   * logic is asked to resolve the same cell.
   */
  public void onFireAction() {
    if (viewMode == MODE_PLAY) {
      logic.fireTo(seaFieldF.getSelection().x, seaFieldF.getSelection().y);
      logicFoe.fire(seaFieldF.getSelection().x, seaFieldF.getSelection().y);
      seaFieldO.invalidate();
      seaFieldF.invalidate();
    }
  }

  public SeaFightLogic logicFoe() {
    return logicFoe;
  }

  /**
   * caller == logicFoe means the result of the own shot at the foe; caller == logic means the
   * foe's shot at the own fleet. A shot at a cell already fired at does not count as an own move,
   * while every foe shot counts.
   */
  public void onFireToFoe(SeaFightLogic caller, int x, int y, int code, SeaFightLogic.Cruiser c) throws RemoteException {
    if (caller == logicFoe) {
      logic.onFireToFoe(x, y, code, c);
      // A result from the foe resets the ready retry count, because the network answered.
      readySigRetries = 0;
      // TURN_WAIT turns off selection on the foe field.
      if (code == SeaFightLogic.TURN_WAIT) {
        seaFieldF.enableSelection(false);
      } else if (code == SeaFightLogic.TURN_ALREADY_HIT || code == SeaFightLogic.TURN_ALREADY_HIT_SHIP
          || code == SeaFightLogic.TURN_ALREADY_MISS) {
        ;// do nothing 
      } else {
        logic.moves++;
      }
  
      // After a hit, selection on the foe field is re-enabled.
      if (code == SeaFightLogic.TURN_HIT_SECTION) {
        seaFieldF.enableSelection(true);
        SeaFight.getInstance().vibrateHit();
        showToastHelper(String.format(Messages.get(R.string.you_hit_section_msg), SeaField.cellNameByXY(x, y)));
      } else if (code == SeaFightLogic.TURN_HIT_SHIP) {
        seaFieldF.enableSelection(true);
        SeaFight.getInstance().vibrateHitShip();
        showToastHelper(String.format(Messages.get(R.string.you_hit_ship_msg), SeaField.cellNameByXY(x, y)));
      } else if (code == SeaFightLogic.TURN_MISS) {
        SeaFight.getInstance().vibrateMiss();
        showToastHelper(String.format(Messages.get(R.string.you_miss_msg), SeaField.cellNameByXY(x, y)));
        // After an own miss, readySent stops checkNotifyNetwork from sending "ready" for now.
        // MSG_NOTIFY_NETWORK follows after 1 s and clears the flag.
        readySent = true;
        handler.sendEmptyMessageDelayed(MSG_NOTIFY_NETWORK, 1000);
      } 
    } else if (caller == logic) {
      logicFoe.moves++;
      logicFoe.onFireToFoe(x, y, code, c);
      if (code == SeaFightLogic.TURN_HIT_SECTION) {
        SeaFight.getInstance().vibrateHit();
        showToastHelper(String.format(Messages.get(R.string.foe_hit_section_msg), SeaField.cellNameByXY(x, y)));
        // After a foe hit, notifyNetwork sends "ready" when the foe may fire again.
        notifyNetwork();
      } else if (code == SeaFightLogic.TURN_HIT_SHIP) {
        SeaFight.getInstance().vibrateHitShip();
        showToastHelper(String.format(Messages.get(R.string.foe_hit_ship_msg), SeaField.cellNameByXY(x, y)));
        notifyNetwork();
      } else if (code == SeaFightLogic.TURN_MISS){
        SeaFight.getInstance().vibrateMiss();
        showToastHelper(String.format(Messages.get(R.string.foe_miss_msg), SeaField.cellNameByXY(x, y)));
      }
    }

    // The view then scrolls, after 1 s, to whichever side may fire, with the own side checked
    // first. This method repaints directly on the calling thread.
    if (logic.canFire()) {
      showFoeField(1000);
    } else if (logicFoe.canFire()) {
      seaFieldF.enableSelection(false);
      showOwnField(1000);
    }
    seaFieldO.invalidate();
    seaFieldF.invalidate();
    doRepaint();
  }

  /**
   * Coordinates go in arg1 and arg2. The handler applies the shot only in play mode, after
   * scrolling to the own field.
   */
  public void onFireToMe(SeaFightLogic caller, int x, int y) {
    handler.sendMessage(handler.obtainMessage(MSG_FIRE_TO_ME, x, y));
  }

  /**
   * Summary passed to the end-game dialog and serialized by asJSON for the statistics upload.
   */
  public class EndGameInfo {
    public boolean isMyWin = false;
    public int ownBreaked = 0;
    public int ownDamaged = 0;
    public int foeBreaked = 0;
    public int foeDamaged = 0;
    public long roundTime = 0;
    public int totalCruisers = 0;
    
    public JSONObject asJSON() throws JSONException {
      JSONObject data = new JSONObject();

      data.put("ismywin", isMyWin);
      data.put("ownbreaked", ownBreaked);
      data.put("owndamaged", ownDamaged);
      data.put("foebreaked", foeBreaked);
      data.put("foedamaged", foeDamaged);
      data.put("roundtime", roundTime);
      data.put("totalcruisers", totalCruisers);
      
      return data;
    }
  }

  public void onDefeat(SeaFightLogic caller) {
    // arg1 is 1 for a defeat and 2 for a win. arg2 is 1 when the own logic reports and 0 when the
    // foe does.
    handler.sendMessage(handler.obtainMessage(MSG_END_GAME, 1, caller == logic ? 1 : 0));
  }

  public void onWin(SeaFightLogic caller) {
    handler.sendMessage(handler.obtainMessage(MSG_END_GAME, 2, caller == logic ? 1 : 0));
  }

  public void onStartNetworkGame(String ticket) {
    handler.sendMessage(handler.obtainMessage(MSG_START_NET_PLAY, ticket));
  }

  /**
   * Replaces the opponent with a network logic whose field size comes from settings. It goes
   * straight to play mode, restarts the round time and asks the server to sync.
   */
  private void onStartNetPlay(String ticket) {
    logicFoe = new SeaFightNetLogic(this, ticket);
    logicFoe.createField(SeaFight.getInstance().settings().cells);
    
    setPlayMode();
    SeaFight.getInstance().settings().roundTime = 0;
    startPlayTime = System.currentTimeMillis();

    clearBitmap();
    
    syncNetwork();
  }

  /**
   * Starts a new local game. A new bot is created each time, both fields are randomized, and the
   * view returns to the own field.
   */
  private void onStartSetup() {
    setSetupMode();
    
    logic.createField(SeaFight.getInstance().settings().cells);
    logicFoe = new SeaFightBot(this);
    logicFoe.createField(SeaFight.getInstance().settings().cells);

    logic.randomize();
    logicFoe.randomize();
    
    seaFieldO.reset();
    seaFieldF.reset();
    
    clearBitmap();

    moveTo(VIEW_MY);
  }

  /**
   * Setup enables play and rotate and disables the scroll buttons. Ships can be picked on the own
   * field, and both fields render on the fly.
   */
  private void setSetupMode() {
    viewMode = MODE_SETUP;
    
    playButton.onButtonEnable();
    rotateButton.onButtonEnable();
    toOwnButton.onButtonDisable();
    toFoeButton.onButtonDisable();
    
    seaFieldO.enableCruiserSelection(true);
    
    seaFieldO.renderOnFly = true;
    seaFieldF.renderOnFly = true;
    
    seaFieldO.invalidate();
    seaFieldF.invalidate();
    
    SeaFight.getInstance().showHint(R.string.hint_setup, "setup");
  }
  
  /**
   * Play mode is the reverse of setup: only the scroll buttons work, the own ships are fixed, and
   * selection is enabled on the foe field.
   */
  private void setPlayMode() {
    viewMode = MODE_PLAY;
    
    playButton.onButtonDisable();
    rotateButton.onButtonDisable();
    toOwnButton.onButtonEnable();
    toFoeButton.onButtonEnable();
    
    seaFieldO.enableCruiserSelection(false);
    seaFieldF.enableSelection(true);
    
    seaFieldO.renderOnFly = false;
    seaFieldF.renderOnFly = false;
    
    seaFieldO.invalidate();
    seaFieldF.invalidate();
  }

  private void onStartPlay() {
    // Play begins only from a valid layout; otherwise a toast explains the field state.
    if (logic.canPlay()) {
      SeaFight.getInstance().readyToPlay();
    } else {
      showToastHelper(Messages.get(R.string.wrong_field_state));
    }
  }

  /**
   * An own win is an own-logic win or a foe-logic defeat. Both logics report the end of a game, so
   * once the game has ended, any later report is ignored: the upload and the dialog happen once.
   */
  private void onEndGame(int type, int who) {
    if (viewMode == MODE_END) {
      return;
    }
    
    viewMode = MODE_END;
  
    // An own win is reported as type 2 by the own logic (who 1), or as type 1, a defeat, by the
    // foe logic (who 0).
    if (who == 1) {
      isMyWin = type == 2;
    } else {
      isMyWin = type == 1;
    }
    
    notifyRepaint();

    // stat
    EndGameInfo i = new EndGameInfo();
    i.roundTime = roundTime();
    i.isMyWin = isMyWin;
    i.ownBreaked = logic.getBreakedCruisers();
    i.ownDamaged = logic.getDamagedCruisers();
    // Foe losses come from the own logic's record of its shots. Foe damage comes from the foe
    // logic itself.
    i.foeBreaked = logic.getFoeBreakedCruisers();
    i.foeDamaged = logicFoe.getDamagedCruisers();
    i.totalCruisers = logic.getTotalCruisers();
    
    try {
          GameStat gs = new GameStat(SeaFight.getInstance());
          gs.addEntry("netplay", isNetworkRequired() ? "1" : "0");
          gs.addEntry("action", "endgame");
          gs.addEntry("game", SeaFight.getInstance().settings().asJSON());
          gs.addEntry("result", i.asJSON());
          SeaFight.getInstance().enqueueUpload(gs);
    } catch (Exception ex) {
          ex.printStackTrace();
    }
    
    SeaFight.getInstance().showEndGameDialog(i);
  }

  private void onWaitSelection() {
    viewMode = MODE_WAITING;
  }

  private void testVisibility() {
    
  }

  private boolean isVisibleWaitMove() {
    if (null != logicFoe && logicFoe instanceof SeaFightNetLogic) {
      return true;
    } else {
      return true;
    }
  }

  /**
   * Runs on the timer thread every 200 ms, and only against a network opponent. The wait text
   * toggles when more than 300 ms have passed, so with 200 ms ticks it flips about every 400 ms.
   * It also resends "ready" every 2 s or so while the foe may fire and readySent is false.
   */
  public void checkNotifyNetwork() {
    if (null != logicFoe) {
      if (logicFoe instanceof SeaFightNetLogic) {
        long now = System.currentTimeMillis();
        
        if (now - prevVisibleWaitToggle > 300) {
          prevVisibleWaitToggle = now;
          visibleWait = !visibleWait;
          notifyRepaint();
        }
        
        logicFoe.check();
        
        if (logicFoe.canFire() && !readySent && now - prevNetwork > 2000) {
          notifyNetwork();
        }
      }
    }
  }

  /**
   * Clears readySent and records the time. It sends "ready" only in play mode while the foe may
   * fire. A count above 10 sends "sync" instead, so 11 "ready" messages go out before a resync.
   * syncNetwork and foe results reset the count.
   */
  public void notifyNetwork() {
    if (null != logicFoe) {
      if (logicFoe instanceof SeaFightNetLogic) {
        readySent = false;

        prevNetwork = System.currentTimeMillis();
        
        try {
          if (logicFoe.canFire() && viewMode == MODE_PLAY) {
            if (readySigRetries > 10) {
              syncNetwork();
            } else {
              readySigRetries++;
              SeaFight.getInstance().service().sendMessage(SeaFight.getInstance().settings().ticket, "ready");
            }
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          // The failure is applied directly on the calling thread, not posted to handler.
          onReadySync(3);
        }
      }
    }
  }

  /**
   * Posts the status so onReadySync runs on the handler thread.
   */
  public void onReady(int status) {
    handler.sendMessage(handler.obtainMessage(MSG_ON_READY, status, 0));
  }

  public int readyStatus() {
    return readyStatus;
  }

  /**
   * Status 1 marks a completed sync. It aligns the own logic with the remote state, rebuilds the
   * background and scrolls to the side that may fire. Status 2 requests another sync. Any other
   * status hides the wait notice, while readyStatus stays below 1 and keeps a network game on the
   * wait screen.
   */
  private void onReadySync(int status) {
    Log.d("SeaFight", "sync=" + status);
    readySent = false;
    readyStatus = status;
    
    if (status == 1) {
      SeaFight.getInstance().hideWaitSync();
      logic.syncWithRemote(logicFoe);
      clearBitmap();
      
      if (logic.canFire()) {                    
        seaFieldF.enableSelection(true);
        showFoeField(0);
      } else if (logicFoe.canFire()) {
        seaFieldF.enableSelection(false);
        showOwnField(0);
      }
      
      seaFieldO.invalidate();
      seaFieldF.invalidate();
      doRepaint();
      
      // Once synced, the peer is told at once if the foe holds the turn.
      notifyNetwork();
    } else if (status == 2) {
      syncNetwork();
    } else {
      SeaFight.getInstance().hideWaitSync();
    }
    
    handler.sendEmptyMessage(TEST_VISIBILITY);
  }

  /**
   * The key is posted to the handler thread for the foe field. Returning false reports it
   * unhandled, so the event also reaches other handlers.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    super.onKeyDown(keyCode, event);
    
    handler.sendMessage(handler.obtainMessage(MSG_KEY_DOWN_EVENT, keyCode, 0, event));
    
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    super.onKeyUp(keyCode, event);
    
    handler.sendMessage(handler.obtainMessage(MSG_KEY_UP_EVENT, keyCode, 0, event));
    
    return false;
  }

  private void onKeyDownEventSync(int keyCode, KeyEvent event) {
    seaFieldF.onKeyDownEvent(keyCode, event);
  }

  private void onKeyUpEventSync(int keyCode, KeyEvent event) {
    seaFieldF.onKeyUpEvent(keyCode, event);
  }
 
  /**
   * Runs on mainThread's looper. Every exception is printed and swallowed, so one failing message
   * does not end Looper.loop and with it the whole thread.
   */
  final class SeaFightViewHandler extends Handler {
    private final SeaFightView view;
    
    SeaFightViewHandler(SeaFightView view) {
      this.view = view;
    }
    
    public void handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case MSG_REPAINT:
            view.doRepaint();
            break;

          case MSG_FIRE_TO_ME:
            // A shot arriving outside play mode is dropped.
            if (viewMode == MODE_PLAY) {
              moveTo(VIEW_MY);
              logic.fire(msg.arg1, msg.arg2);
              seaFieldO.invalidate();
              seaFieldF.invalidate();
            }
            break;

          case MSG_REORDER: 
            calcWindowRect();
            view.doRepaint();
            break;

          case MSG_END_GAME:
            onEndGame(msg.arg1, msg.arg2);
            testVisibility();
            break;
            
          case MSG_START_PLAY:
            startPlay();
            break;
            
          case MSG_MOVE_OWN:
            moveTo(VIEW_MY);
            break;

          case MSG_MOVE_FOE:
            moveTo(VIEW_FOE);
            break;

          case MSG_WAIT:
            onWaitSelection();
            testVisibility();
            break;
            
          case MSG_QUIT:
            // running is cleared first so notifyRepaint posts nothing to a quitting looper.
            running = false;
            clearBitmap();
            Looper.myLooper().quit();
            break;

          case MSG_MOUSE_EVENT:
            // The event is the copy made in onTouchEvent.
            onTouchEventSync((MotionEvent)msg.obj);
            break;
            
          case MSG_START_SETUP:
            // The repaint shows the new random layout.
            onStartSetup();
            notifyRepaint();
            break;

          case MSG_START_NET_PLAY:
            onStartNetPlay((String)msg.obj);
            testVisibility();
            break;

          case MSG_ON_READY:
            onReadySync(msg.arg1);
            testVisibility();
            break;

          case MSG_NOTIFY_NETWORK:
            notifyNetwork();
            testVisibility();
            break;

          case TEST_VISIBILITY:
            testVisibility();
            break;

          case MSG_KEY_DOWN_EVENT:
            onKeyDownEventSync(msg.arg1, (KeyEvent)msg.obj);
            break;
            
          case MSG_KEY_UP_EVENT:
            onKeyUpEventSync(msg.arg1, (KeyEvent)msg.obj);
            break;
        }
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    }
  };
}
