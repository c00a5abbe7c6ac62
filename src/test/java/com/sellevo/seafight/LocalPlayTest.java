/*
 * Plays SeaFight on one device through the Phone helper, the way a user would: fleet setup by
 * touch and buttons, the new-game dialog, a local game against the phone's player, firing by tap,
 * double tap and D-pad, the end dialog, Options, About, one-time hints, restoring state after
 * leaving, and the exit, wait and XML helpers. Where the screen gives no handle, checks read
 * private fields through Phone.get, such as the sound engine's players and the current hint text.
 * Each test starts its own Phone, and finish() hands clean-up to Phone.finishAll after every test.
 */
package com.sellevo.seafight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevo.seafight.logic.SeaFightLogic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Playing against the phone, driven as a user would: touches, keys, menu items and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so activities launched by one
     * test do not carry into the next.
     */
    @After
    public void finish() {
        Phone.finishAll();
    }

    /**
     * The hint showing. Robolectric prepares a dialog only when it first shows it, so the text of
     * a hint shown again in the same dialog is read where SeaFight keeps it.
     */
    private static String hint(Phone phone) {
        // With no dialog showing, this gives null even if infoMessage still holds text, so a test
        // can assert that a hint is gone.
        return Phone.dialog() == null ? null : (String) Phone.get(phone.activity, "infoMessage");
    }

    /**
     * Counts the shot cells on the board the logic owns (the false flag), both hits and misses.
     * Two counts taken around a wait show whether a shot landed in between.
     */
    private static int shotsAt(SeaFightLogic logic) {
        int n = 0;
        for (int x = 0; x < logic.cells(); x++) {
            for (int y = 0; y < logic.cells(); y++) {
                int v = logic.at(x, y, false);
                n += v == SeaFightLogic.FIELD_SHOT_HIT || v == SeaFightLogic.FIELD_SHOT_MISS ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Forgets the sounds played so far. Robolectric's player keeps its position at the end after
     * stop and prepare, where a phone's goes back to the start: it is put back here.
     */
    private static void rewindSounds(Phone phone) {
        // Each player's position goes back to zero before the record is cleared. This lets
        // played() see a sound that already ran to its end start once more.
        Object engine = Phone.get(phone.activity, "soundEngine");
        for (Object sound : (Object[]) Phone.get(engine, "mSounds")) {
            shadowOf((MediaPlayer) Phone.get(sound, "mediaPlayer")).setCurrentPosition(0);
        }
        Phone.SOUNDS_PLAYED.clear();
    }

    /** Has one of the two players of a sound (SeaFight adds hit, miss, explosion) started? */
    private static boolean played(Phone phone, int sound) {
        // Each sound owns two consecutive slots in mSounds, so sound s sits in slots 2s and 2s+1.
        // The explosion, sound 2, is found in slots 4 and 5. The result is true if either slot's
        // player is in SOUNDS_PLAYED.
        Object engine = Phone.get(phone.activity, "soundEngine");
        Object[] players = (Object[]) Phone.get(engine, "mSounds");
        for (int slot = sound * 2; slot < sound * 2 + 2; slot++) {
            if (Phone.SOUNDS_PLAYED.contains(Phone.get(players[slot], "mediaPlayer"))) {
                return true;
            }
        }
        return false;
    }

    /** Colours that differ only by the smoothing of an edge drawn at another place. */
    private static boolean near(int a, int b) {
        // Compares the four bytes of two ARGB ints one at a time, at shifts 0, 8, 16 and 24,
        // allowing a difference of up to 8 in each. The & 0xff drops the sign bits that >> pulls
        // down from the alpha byte. For example, 0xFF102030 and 0xFF142A30 differ by 4 in one
        // channel but by 10 in another, so they are not near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Robolectric's shadow of the vibrator service records the last duration and pattern asked
     * for, which the firing test reads.
     */
    private static ShadowVibrator vibrator(Phone phone) {
        return shadowOf((android.os.Vibrator) phone.activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void fleetSetupMovesTurnsShipsAndRefusesTouchingFleet() {
        Phone phone = Phone.launch();
        SeaFightLogic logic = phone.view.logic();

        // a drag puts a one-cell ship onto another ship
        SeaFightLogic.Cruiser small = logic.cruisers.get(9);
        // The drag ends on this ship's origin cell, so the moved ship overlaps it.
        SeaFightLogic.Cruiser other = logic.cruisers.get(1);
        int x0 = small.x(), y0 = small.y();
        // The tap selects the small ship, and the down, move and up that follow then carry it.
        phone.tapCell(false, x0, y0);
        PointF from = phone.cell(false, x0, y0);
        PointF to = phone.cell(false, other.x(), other.y());
        phone.touch(MotionEvent.ACTION_DOWN, from.x, from.y);
        phone.touch(MotionEvent.ACTION_MOVE, to.x, to.y);
        phone.touch(MotionEvent.ACTION_UP, to.x, to.y);
        // Both ships now share an origin, so the fleet overlaps and canPlay turns false.
        assertEquals(new Point(other.x(), other.y()), new Point(small.x(), small.y()));
        assertFalse(logic.canPlay());
        Button play = (Button) Phone.get(phone.view, "playButton");
        // The play button hides some time after the fleet becomes invalid, so its state is polled
        // for up to five seconds instead of read at once.
        Phone.waitFor("the play button hidden", 5000, () -> !play.isVisible());

        // With the button hidden, a tap on its place opens no game-type dialog.
        phone.tapButton("playButton");
        assertNull(Phone.dialog());

        // dragged back quickly, the fleet may play
        phone.drag(to, from);
        assertEquals(new Point(x0, y0), new Point(small.x(), small.y()));
        assertTrue(logic.canPlay());
        Phone.waitFor("the play button shown", 5000, play::isVisible);
        phone.tapButton("playButton");
        // A valid fleet's play button asks for the game type. The dialog is cancelled and the
        // looper idled, so the next steps start on the setup screen with no dialog showing.
        assertEquals(phone.text(R.string.choose_game_type), Phone.message(Phone.dialog()));
        Phone.dialog().cancel();
        Phone.idle();

        // a tap selects the four-cell ship, the rotate button turns it
        SeaFightLogic.Cruiser big = logic.cruisers.get(0);
        // The orientation is checked both ways. One press flips it and a second press restores it,
        // so the fleet is left as it was found.
        boolean vertical = big.isVertical();
        phone.tapCell(false, big.x(), big.y());
        phone.tapButton("rotateButton");
        assertNotEquals(vertical, big.isVertical());
        phone.tapButton("rotateButton");
        assertEquals(vertical, big.isVertical());

        // mid-scroll, the chosen ship's marks move with the board (a shape cut by the screen's left
        // edge is smoothed otherwise, so the first 16 px of the moved frame are left out)
        Bitmap still = phone.frame();
        // A scroll is made by setting the view's private offset to 100 px and drawing a second
        // frame. The offset goes back to 0 straight after, so nothing later sees a scrolled board.
        Phone.set(phone.view, "offset", 100f);
        Bitmap moved = phone.frame();
        Phone.set(phone.view, "offset", 0f);
        // Every third pixel from x = 116 onward is sampled. Still pixel (x, y) must match moved
        // pixel (x - 100, y), so still (200, 50) is compared with moved (100, 50), and near()
        // allows the small drift of smoothed edges.
        for (int x = 116; x < Phone.WIDTH; x += 3) {
            for (int y = 0; y < Phone.HEIGHT; y += 3) {
                assertTrue(x + "," + y, near(still.getPixel(x, y), moved.getPixel(x - 100, y)));
            }
        }
    }

    @Test
    public void newGameDialogStartsSetupOnChosenBoard() {
        Phone phone = Phone.launch();
        // The menu item opens the new-game dialog. The short run lets it show before ShadowDialog
        // hands back the latest dialog.
        shadowOf(phone.activity).clickMenuItem(R.id.newgame);
        Phone.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.field_size)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.corners_can_touch)).setChecked(true);
        // Spinner position 1 is the board the wait below expects, 16x16, and corners may touch.
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // The new board is built after the dialog closes, so its size is polled. The foe's board
        // must follow to 16 as well.
        Phone.waitFor("a 16x16 board", 5000, () -> phone.view.logic().cells() == 16);
        assertTrue(phone.activity.settings().cornersTouch);
        assertEquals(SeaFightView.MODE_SETUP, phone.mode());
        assertEquals(10, phone.view.logic().cruisers.size());
        assertEquals(16, phone.view.logicFoe().cells());
    }

    @Test
    public void localGameStartsWithRandomTurn() {
        Phone phone = Phone.launch();
        phone.tapButton("playButton");
        AlertDialog choose = Phone.dialog();
        assertEquals(phone.text(R.string.choose_game_type), Phone.message(choose));
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        Phone.waitFor("play mode", 5000, () -> phone.mode() == SeaFightView.MODE_PLAY);
        SeaFightLogic own = phone.view.logic();
        SeaFightLogic bot = phone.view.logicFoe();
        // Exactly one side may act. Either the player can fire, or the bot can fire or is holding
        // a shot awaiting confirmation (shotWaitCfm), which counts as the bot's turn.
        assertNotEquals(own.canFire(), bot.canFire() || (Boolean) Phone.get(bot, "shotWaitCfm"));
        // Only when the player moves first does the test also wait for the board the player fires
        // at.
        if (own.canFire()) {
            phone.waitForBoard(true);
        }
    }

    @Test
    public void firingShowsResultsAndPhoneFiresBack() {
        Phone phone = Phone.playing();
        SeaFightLogic bot = phone.view.logicFoe();
        ShadowVibrator vibrator = vibrator(phone);

        // leaving the app frees the sounds' players, coming back makes new ones
        Object hitSound = ((Object[]) Phone.get(Phone.get(phone.activity, "soundEngine"), "mSounds"))[0];
        // Slot 0 of mSounds is one of the hit sound's two players. After pause, its MediaPlayer
        // must be in END, the state Robolectric gives a released player.
        MediaPlayer before = (MediaPlayer) Phone.get(hitSound, "mediaPlayer");
        phone.controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        phone.controller.resume();
        // Idling runs what the resume posted, so the new players exist before the sounds are
        // rewound.
        Phone.idle();

        // a tap chooses the target, the fire button shoots: a hit on the four-cell ship
        Point first = Phone.shipCell(bot, 4, 0);
        // Rewinding just before the shot means played() sees only this shot's sound.
        rewindSounds(phone);
        phone.tapCell(true, first.x, first.y);
        phone.tapButton("fireButton");
        assertEquals(SeaFightLogic.FIELD_SHOT_HIT, bot.at(first.x, first.y, false));
        // 200 ms gives the toast time to appear. It names the cell through SeaField.cellNameByXY.
        Phone.run(200);
        assertEquals(String.format(phone.text(R.string.you_hit_section_msg), SeaField.cellNameByXY(first.x, first.y)),
                ShadowToast.getTextOfLatestToast());
        // A hit section asks the vibrator for 100 ms. Later checks show a miss asks for 40 ms and
        // a sinking asks for a pattern of six entries.
        assertEquals(100, vibrator.getMilliseconds());
        Phone.waitFor("the hit sound", 2000, () -> played(phone, 0));

        // a second tap on the chosen cell shoots
        Point second = Phone.shipCell(bot, 4, 1);
        // Each later shot waits a second first. The double tap then selects and fires at the same
        // cell.
        Phone.run(1000);
        phone.doubleTap(second);
        assertEquals(SeaFightLogic.FIELD_SHOT_HIT, bot.at(second.x, second.y, false));

        // the D-pad moves the target along the ship and its centre key shoots
        Point third = Phone.shipCell(bot, 4, 2);
        // The target is still on the second cell. One step right, for a ship lying across, or
        // down, for an upright one, reaches the third; comparing x tells which way the ship lies.
        phone.key(third.x > second.x ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN);
        phone.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(SeaFightLogic.FIELD_SHOT_HIT, bot.at(third.x, third.y, false));

        // a one-cell ship sinks
        Point single = Phone.shipCell(bot, 1, 0);
        Phone.run(1000);
        rewindSounds(phone);
        phone.doubleTap(single);
        Phone.run(200);
        assertEquals(String.format(phone.text(R.string.you_hit_ship_msg), SeaField.cellNameByXY(single.x, single.y)),
                ShadowToast.getTextOfLatestToast());
        // A sinking vibrates with a pattern of six entries rather than a single duration.
        assertEquals(6, vibrator.getPattern().length);
        Phone.waitFor("the explosion sound", 2000, () -> played(phone, 2));

        // a miss passes the turn, and the phone fires back on its own
        Point water = null;
        for (int x = 0; x < 10 && water == null; x++) {
            for (int y = 0; y < 10 && water == null; y++) {
                if (bot.at(x, y, false) == SeaFightLogic.FIELD_UNKNOWN) {
                    water = new Point(x, y);
                }
            }
        }
        // Shots on the player's own board are counted before the miss. The wait at the end can
        // then see the phone's reply as one more hit or miss.
        int shotsAtMe = shotsAt(phone.view.logic());
        Phone.run(1000);
        rewindSounds(phone);
        phone.doubleTap(water);
        Phone.run(200);
        assertEquals(String.format(phone.text(R.string.you_miss_msg), SeaField.cellNameByXY(water.x, water.y)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(40, vibrator.getMilliseconds());
        Phone.waitFor("the miss sound", 2000, () -> played(phone, 1));
        // After a miss the player may no longer fire, and the test waits for the player's own
        // board to come on screen.
        assertFalse(phone.view.logic().canFire());
        phone.waitForBoard(false);
        Phone.waitFor("the phone's shot", 10000, () -> shotsAt(phone.view.logic()) > shotsAtMe);
    }

    @Test
    public void sinkingTheLastShipShowsEndDialogAndCloseStartsSetup() {
        Phone phone = Phone.playing();
        phone.sinkFleet();
        Phone.waitFor("the end dialog", 5000, () -> Phone.dialog() != null);
        Dialog end = Phone.dialog();
        assertEquals(phone.text(R.string.win), ((TextView) end.findViewById(R.id.text_endcondition)).getText().toString());
        // the score names the ships the loser sank
        assertEquals(String.format(phone.text(R.string.score_format), phone.view.logic().getBreakedCruisers(), 10),
                ((TextView) end.findViewById(R.id.text_score)).getText().toString());
        // The playing time must read as minutes, a colon and two-digit seconds, for example 0:07
        // or 12:30.
        assertTrue(((TextView) end.findViewById(R.id.text_time)).getText().toString().matches("\\d+:\\d\\d"));
        assertEquals(SeaFightView.MODE_END, phone.mode());

        // The positive button closes the dialog and a new setup follows. The mode is polled
        // because the change comes after the click.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("a new setup", 5000, () -> phone.mode() == SeaFightView.MODE_SETUP);
        assertFalse(end.isShowing());
    }

    /** Opens Options from the menu, lets the user change it, and goes Back to the game. */
    private static OptionsActivity options(Phone phone, java.util.function.Consumer<OptionsActivity> user) {
        // Robolectric does not start the requested activity by itself. The started intent is
        // taken, and Options is built and set up from it by hand.
        shadowOf(phone.activity).clickMenuItem(R.id.options);
        ShadowActivity.IntentForResult started = shadowOf(phone.activity).getNextStartedActivityForResult();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, started.intent).setup().get();
        user.accept(options);
        options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must finish Options; its result code and intent are read from the finished
        // activity.
        assertTrue(options.isFinishing());
        // receiveResult hands that result to the main activity, as the system does on return, and
        // this is where the new settings take effect.
        shadowOf(phone.activity).receiveResult(started.intent, shadowOf(options).getResultCode(),
                shadowOf(options).getResultIntent());
        return options;
    }

    private static void resetHints(OptionsActivity options) {
        // The reset is confirmed in a dialog, so its positive button is pressed as well.
        options.findViewById(R.id.button_reset_helpers).performClick();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void optionsAreShownAndApplied() {
        Phone phone = Phone.launch();
        options(phone, options -> {
            // The defaults are checked before anything changes: vibration on, schematic ships off.
            assertTrue(((CheckBox) options.findViewById(R.id.vibrate_on_hit)).isChecked());
            assertFalse(((CheckBox) options.findViewById(R.id.schematic_ships)).isChecked());
            ((CheckBox) options.findViewById(R.id.vibrate_on_hit)).setChecked(false);
            ((CheckBox) options.findViewById(R.id.schematic_ships)).setChecked(true);
            ((CheckBox) options.findViewById(R.id.show_messages)).setChecked(false);
            ((CheckBox) options.findViewById(R.id.double_tap_selection)).setChecked(false);
            ((CheckBox) options.findViewById(R.id.show_cells_markers)).setChecked(false);
            ((CheckBox) options.findViewById(R.id.mark_impossible_cells)).setChecked(false);
            ((SeekBar) options.findViewById(R.id.sound_fx_volume)).setProgress(60);
            ((SeekBar) options.findViewById(R.id.sound_fx_waiting_volume)).setProgress(10);
            // The hints are reset inside the same Options visit, so the stored flags change with
            // the other settings.
            resetHints(options);
        });

        SeaFight.Settings settings = phone.activity.settings();
        assertFalse(settings.vibrateOnHit);
        assertTrue(settings.schematicShips);
        assertFalse(settings.showTurnMessages);
        assertFalse(settings.doubleTapSelection);
        assertFalse(settings.showCellsMarkers);
        assertFalse(settings.markImpossibleCells);
        assertEquals(60, settings.soundsVolume);
        assertEquals(10, settings.soundsWaitingVolume);
        AudioManager audio = (AudioManager) phone.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 60 is set on the music stream as 0.6 of its maximum, truncated. For a maximum of
        // 15 that is (int) 9.0, which is 9.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SharedPreferences prefs = phone.activity.getPreferences(Activity.MODE_PRIVATE);
        // The reset writes help_setup as false. The true fallback makes the assert fail if the key
        // was never written.
        assertFalse(prefs.getBoolean("help_setup", true));
    }

    @Test
    public void aboutShowsVersionAndOpensOtherApps() {
        Phone phone = Phone.launch();
        shadowOf(phone.activity).clickMenuItem(R.id.about);
        // About is built from the intent that the menu started, the same way as Options.
        Intent intent = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.button_other_apps).performClick();
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The other-apps button fires an ACTION_VIEW intent whose URI has the market scheme.
        assertEquals("market", market.getData().getScheme());

        // on a phone without an app store the button opens nothing, and the screen stays
        shadowOf(about.getApplication()).checkActivities(true);
        about.findViewById(R.id.button_other_apps).performClick();
        assertFalse(about.isFinishing());
    }

    @Test
    public void hintsShowOnceUntilReset() {
        // A new Phone shows the first setup hint, which is read after 300 ms of running.
        Phone phone = new Phone();
        Phone.run(300);
        assertEquals(phone.text(R.string.hint_setup), Phone.message(Phone.dialog()));
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // A second setup through the new-game dialog shows no hint, since that hint has already
        // been seen.
        phone.activity.showNewGameDialog();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.run(300);
        assertNull(Phone.dialog());

        phone.tapButton("playButton");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Up to three minutes are allowed for the player's turn, since the phone may move first
        // and keeps firing while it hits.
        Phone.waitFor("the player's turn", 180000, () -> phone.view.logic().canFire());
        Phone.waitFor("the your-turn hint", 5000, () -> Phone.dialog() != null);
        assertEquals(phone.text(R.string.hint_field_foe_you_turn), hint(phone));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Going back to the foe's view does not bring the your-turn hint up again.
        phone.view.moveTo(SeaFightView.VIEW_FOE);
        Phone.run(300);
        assertNull(Phone.dialog());

        // After a reset in Options, the next new game shows the setup hint once more.
        options(phone, LocalPlayTest::resetHints);
        phone.activity.showNewGameDialog();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the setup hint again", 5000, () -> Phone.dialog() != null);
        assertEquals(phone.text(R.string.hint_setup), hint(phone));
    }

    @Test
    public void stateComesBackAfterLeavingTheApp() {
        Phone phone = Phone.launch();
        // A setting changed only in memory must survive leaving the app.
        phone.activity.settings().vibrateOnHit = false;
        // asString gives the logic's saved text, so equal strings mean an unchanged board after a
        // restart.
        String setup = phone.view.logic().asString();
        phone.finish();

        Phone again = new Phone();
        Phone.run(300);
        assertEquals(setup, again.view.logic().asString());
        assertEquals(SeaFightView.MODE_SETUP, again.mode());
        assertFalse(again.activity.settings().vibrateOnHit);
        again.finish();

        // A game in play, with one shot fired, must come back in play mode with both boards
        // exactly as left.
        Phone player = Phone.playing();
        player.doubleTap(Phone.shipCell(player.view.logicFoe(), 4, 0));
        String own = player.view.logic().asString();
        String bot = player.view.logicFoe().asString();
        player.finish();

        Phone last = new Phone();
        Phone.run(300);
        assertEquals(SeaFightView.MODE_PLAY, last.mode());
        assertEquals(own, last.view.logic().asString());
        assertEquals(bot, last.view.logicFoe().asString());
        last.finish();

        // a saved game that cannot be read gives a new setup
        last.activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("logic-own", "10/broken").commit();
        // The saved own board now holds text that cannot be read. The next start must fall back to
        // a new setup that can play, instead of failing.
        Phone fresh = new Phone();
        Phone.run(300);
        assertEquals(SeaFightView.MODE_SETUP, fresh.mode());
        assertTrue(fresh.view.logic().canPlay());
    }

    @Test
    public void exitWaitSyncAndXmlCalls() {
        Phone phone = Phone.launch();
        phone.activity.showExitDialog();
        assertEquals(phone.text(R.string.exit), Phone.message(Phone.dialog()));
        // Confirming exit finishes the activity. Robolectric keeps the finishing activity usable,
        // so the calls below still run on it.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.activity.isFinishing());

        // The wait dialog shows on the first call and hides on the next. The extra hideWaitSync
        // must pass without error when nothing is showing.
        phone.activity.showWaitSync();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        phone.activity.hideWaitSync();
        assertFalse(wait.isShowing());
        phone.activity.hideWaitSync();

        String text = "a<b>&'c\"";
        // Encoding turns <, >, & and ' into entities but leaves the double quote as it is, and
        // decoding gives the text back.
        assertEquals("a&lt;b&gt;&amp;&apos;c\"", SeaFight.xmlEncoder(text));
        assertEquals(text, SeaFight.xmlDecoder(SeaFight.xmlEncoder(text)));
        // An & followed by no known entity is dropped and the rest kept, so "&x;y" decodes to
        // "x;y".
        assertEquals("x;y", SeaFight.xmlDecoder("&x;y"));
    }
}
