package com.sellevo.seafight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.sellevo.seafight.net.ConnectionService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric leaves out when SeaFight starts as a phone would start it: a
 * running ConnectionService behind the service intent, and a 480x800 surface for SeaFightView.
 */
public class Phone {
    public final ConnectionService service;
    public final ActivityController<SeaFight> controller;
    public final SeaFight activity;
    public final SeaFightView view;

    public Phone() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(ConnectionService.class);
        Intent intent = new Intent(app.getPackageName() + ".net.IConnectionServiceInterface");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(SeaFight.class).setup();
        activity = controller.get();
        view = (SeaFightView) activity.findViewById(R.id.myview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 800);
        }
        idle();
    }

    /** Runs what is queued on the main looper: SeaFight's handler and the service's. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Lets delayed messages on the main looper come due. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public int mode() {
        return (Integer) get(view, "viewMode");
    }

    /** Draws the screen as the surface would show it and writes it to a PNG file. */
    public Bitmap screenshot(String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Method doDraw = SeaFightView.class.getDeclaredMethod("doDraw", Canvas.class);
        doDraw.setAccessible(true);
        doDraw.invoke(view, new Canvas(bitmap));
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    public static Object get(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the activity as Android would when the user leaves it for good. */
    public void finish() {
        controller.pause().stop().destroy();
        idle();
    }
}
