package com.sellevo.seafight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.net.ConnectionService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves out when SeaFight starts as a phone would start it: a
 * running ConnectionService behind the service intent, and a 480x800 surface for SeaFightView.
 */
public class Phone {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    /** The phones of the running test that have not been finished. */
    private static final List<Phone> LIVE = new ArrayList<Phone>();

    /** The media players that started, one entry a start. */
    public static final List<MediaPlayer> SOUNDS_PLAYED = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    public final ConnectionService service;
    public final ActivityController<SeaFight> controller;
    public final SeaFight activity;
    public final SeaFightView view;

    public Phone() {
        Application app = RuntimeEnvironment.getApplication();
        // A media player that can play the app's sounds, each for 200 ms, and notes each start.
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(200, 0);
        sound.scheduleEventAtOffset(1, (player, shadow) -> SOUNDS_PLAYED.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> sound);
        service = Robolectric.setupService(ConnectionService.class);
        Intent intent = new Intent(app.getPackageName() + ".net.IConnectionServiceInterface");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(SeaFight.class).setup();
        activity = controller.get();
        view = (SeaFightView) activity.findViewById(R.id.myview);
        // Robolectric's holder gives no canvas to draw on: this one draws into a bitmap.
        Surface surface = new Surface(shadowOf(view).getFakeSurfaceHolder());
        set(view, "surfaceHolder", surface);
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, WIDTH, HEIGHT);
        idle();
        LIVE.add(this);
    }

    /**
     * A 480x800 surface whose canvas draws into a bitmap; each frame posted becomes the screen the
     * user sees.
     */
    public static class Surface implements SurfaceHolder {
        private final SurfaceHolder holder;
        private final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        Surface(SurfaceHolder holder) {
            this.holder = holder;
        }

        public Canvas lockCanvas() {
            return new Canvas(frame);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(screen).drawBitmap(frame, 0, 0, null);
        }

        synchronized Bitmap screen() {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        }

        public void addCallback(Callback callback) {
            holder.addCallback(callback);
        }

        public void removeCallback(Callback callback) {
            holder.removeCallback(callback);
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        public android.view.Surface getSurface() {
            return holder.getSurface();
        }
    }

    /** Launches the app and closes the setup hint it shows the first time. */
    public static Phone launch() {
        Phone phone = new Phone();
        Phone.run(300);
        if (Phone.dialog() != null) {
            Phone.press(AlertDialog.BUTTON_POSITIVE);
        }
        return phone;
    }

    /** Starts a game against the phone and waits until it is the player's turn on the foe's board. */
    public static Phone playing() {
        Phone phone = launch();
        phone.tapButton("playButton");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the player's turn", 180000, () -> phone.view.logic().canFire());
        phone.waitForBoard(true);
        if (Phone.dialog() != null) {
            Phone.press(AlertDialog.BUTTON_POSITIVE); // the your-turn hint
        }
        return phone;
    }

    public static Point shipCell(SeaFightLogic bot, int size, int index) {
        for (SeaFightLogic.Cruiser c : bot.cruisers) {
            if (c.cells == size) {
                return cellOf(c, index);
            }
        }
        throw new AssertionError("no ship of " + size);
    }

    /** The index-th cell of a ship, from its start. */
    public static Point cellOf(SeaFightLogic.Cruiser c, int index) {
        return c.isVertical() ? new Point(c.x(), c.y() + index) : new Point(c.x() + index, c.y());
    }

    /** Shoots every cell of the phone's fleet, one after the other. */
    public void sinkFleet() {
        SeaFightLogic bot = view.logicFoe();
        for (SeaFightLogic.Cruiser c : new ArrayList<SeaFightLogic.Cruiser>(bot.cruisers)) {
            for (int i = 0; i < c.cells; i++) {
                Point p = cellOf(c, i);
                doubleTap(p);
                waitFor("the hit", 2000, () -> bot.at(p.x, p.y, false) == SeaFightLogic.FIELD_SHOT_HIT);
            }
        }
    }

    /** Two taps on a cell of the foe's board: the first chooses it, the second shoots. */
    public void doubleTap(Point cell) {
        tapCell(true, cell.x, cell.y);
        tapCell(true, cell.x, cell.y);
        run(100);
    }

    /**
     * Runs what is queued on the main looper (SeaFight's handler and the service's) and moves the
     * fake clock on by 20 ms, so that delayed messages of every looper come due about in real time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the app's own threads run, idling the main looper, until the condition holds. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets the app's own threads run for a while, idling the main looper. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A touch at a point of the screen: down, then up. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void touch(int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        settle();
    }

    /** Waits until the view's own thread has handled what was sent to it so far. */
    public void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Handler handler = (Handler) get(view, "handler");
        Message marker = Message.obtain(handler, done::countDown);
        marker.what = -100; // a repaint request drops every queued message of what 0, as a post is
        handler.sendMessage(marker);
        waitFor("the view's thread", 10000, () -> done.getCount() == 0);
        run(40);
    }

    /**
     * A quick drag while the view's thread is still busy: the framework takes each event back for
     * the next one once the view has it, and so does this.
     */
    public void drag(PointF from, PointF to) {
        CountDownLatch busy = new CountDownLatch(1);
        Handler handler = (Handler) get(view, "handler");
        Message hold = Message.obtain(handler, () -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        hold.what = -100;
        handler.sendMessage(hold);
        PointF[] at = {from, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], at[i].x, at[i].y, 0);
            view.onTouchEvent(event);
            event.recycle();
        }
        busy.countDown();
        settle();
    }

    /** The screen point at the middle of a cell of the own (foe false) or the foe's board. */
    public PointF cell(boolean foe, int x, int y) {
        Object field = get(view, foe ? "seaFieldF" : "seaFieldO");
        Rect rect = (Rect) get(field, "rectImage");
        int cellDX = (Integer) get(field, "cellDX");
        int cellDY = (Integer) get(field, "cellDY");
        float offset = (Float) get(view, "offset");
        return new PointF(rect.left + (Integer) get(field, "realX") + cellDX * (x + 0.5f) - offset,
                rect.top + (Integer) get(field, "realY") + cellDY * (y + 0.5f));
    }

    public void tapCell(boolean foe, int x, int y) {
        PointF p = cell(foe, x, y);
        tap(p.x, p.y);
    }

    /** Waits until the view has scrolled to the own (foe false) or the foe's board. */
    public void waitForBoard(boolean foe) {
        waitFor("the " + (foe ? "foe's" : "own") + " board", 10000, () -> view.viewType()
                == (foe ? SeaFightView.VIEW_FOE : SeaFightView.VIEW_MY) && !(Boolean) get(view, "scrolling"));
    }

    /** The middle of one of the view's buttons (play, rotate, fire) on the screen. */
    public PointF button(String name) {
        Rect rect = ((Button) get(view, name)).getRect();
        return new PointF(rect.exactCenterX() - (Float) get(view, "offset"), rect.exactCenterY());
    }

    public void tapButton(String name) {
        PointF p = button(name);
        tap(p.x, p.y);
    }

    /** Presses and releases a key, as the phone's keys or D-pad do. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** The dialog shown last, if it is still showing. */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The message a dialog shows. */
    public static String message(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        run(200);
    }

    public String text(int id) {
        return activity.getString(id);
    }

    public int mode() {
        return (Integer) get(view, "viewMode");
    }

    /** What the screen shows once the view has drawn again. */
    public Bitmap frame() {
        view.notifyRepaint();
        settle();
        return ((Surface) get(view, "surfaceHolder")).screen();
    }

    /** Writes what the surface shows to a PNG file. */
    public void screenshot(String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Reads a private field: what the screen shows, for the checks. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Ends the activity as Android would when the user leaves it for good. */
    public void finish() {
        LIVE.remove(this);
        if (!activity.isDestroyed()) {
            if (activity.isResumed()) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        idle();
    }

    /**
     * Ends the phones a test leaves running, so that their threads (the phone's play, timers,
     * uploads), which reach SeaFight through its static instance, do not act in the next test.
     */
    public static void finishAll() {
        for (Phone phone : new ArrayList<Phone>(LIVE)) {
            phone.finish();
        }
    }
}
