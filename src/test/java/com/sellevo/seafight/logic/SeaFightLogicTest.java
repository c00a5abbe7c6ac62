/*
 * Checks the board rules of SeaFightLogic on a 10-cell field built before each test, with a
 * Recorder collecting the callbacks. The tests cover placement, the result code of each shot,
 * marking around a sunk ship, the end of a game and the saved game. Ships are placed by hand with
 * ship(). Corner rules come from settings.cornersTouch on the activity's settings, which is why a
 * Phone is created before each test and ended after. One logic acts as the owner of a fleet
 * through fire, and a second as the shooter through onFireToFoe.
 */
package com.sellevo.seafight.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellevo.seafight.Phone;
import com.sellevo.seafight.SeaFight;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the board: placement, shots, sinking, the end of a game and the saved game. */
@RunWith(RobolectricTestRunner.class)
public class SeaFightLogicTest {

    /** Records what a logic reports. */
    public static class Recorder implements SeaFightLogicCB {
        public final List<int[]> results = new ArrayList<int[]>();
        /**
         * Filled from the bot's thread, so adds and the readers in the bot test synchronize on the
         * Recorder.
         */
        public final List<int[]> shotsAtMe = new ArrayList<int[]>();
        public final List<SeaFightLogic.Cruiser> sunk = new ArrayList<SeaFightLogic.Cruiser>();
        int wins;
        int defeats;

        public synchronized void onFireToMe(SeaFightLogic logic, int x, int y) {
            shotsAtMe.add(new int[] {x, y});
        }

        public void onFireToFoe(SeaFightLogic logic, int x, int y, int r, SeaFightLogic.Cruiser cr) {
            results.add(new int[] {x, y, r});
            // A cruiser is passed only with a shot that sank it, so sunk lists just the sunk
            // ships.
            if (cr != null) {
                sunk.add(cr);
            }
        }

        public void onWin(SeaFightLogic logic) {
            wins++;
        }

        public void onDefeat(SeaFightLogic logic) {
            defeats++;
        }

        public void onReady(int flags) {
        }

        public int last() {
            // The result code of the latest reported shot. It throws if nothing has been reported
            // yet.
            return results.get(results.size() - 1)[2];
        }
    }

    private SeaFight.Settings settings;
    private Recorder recorder;
    private SeaFightLogic logic;

    @Before
    public void start() {
        settings = new Phone().activity.settings();
        recorder = new Recorder();
        logic = new SeaFightLogic(recorder);
        logic.createField(10);
    }

    @After
    public void finish() {
        Phone.finishAll();
    }

    static SeaFightLogic.Cruiser ship(SeaFightLogic logic, int cells, boolean vertical, int x, int y) {
        // Cruiser is an inner class, so each ship is bound to the logic that creates it. It is
        // added to the list the placement checks scan.
        SeaFightLogic.Cruiser c = logic.new Cruiser(cells, vertical);
        logic.cruisers.add(c);
        c.setXY(x, y);
        return c;
    }

    @Test
    public void shipsMayNotOverlapOrTouchAndCornersCountUnlessAllowed() {
        settings.cornersTouch = false;
        ship(logic, 2, false, 0, 0);
        SeaFightLogic.Cruiser other = ship(logic, 1, false, 5, 5);
        assertTrue(logic.canPlay());

        // The first ship covers (0,0) and (1,0), so (2,0) shares an edge with its end.
        other.setXY(2, 0); // beside the end of the first ship
        assertFalse(logic.canPlay());
        other.setXY(1, 0); // on it
        assertFalse(logic.canPlay());
        // The overlapped cell reads as a collision on the own board.
        assertEquals(SeaFightLogic.FIELD_COLLISION, logic.at(1, 0, false));
        other.setXY(2, 1); // at its corner
        assertFalse(logic.canPlay());

        settings.cornersTouch = true;
        // The field map is rebuilt after the setting changes, so the new corner rule takes effect.
        logic.updateFieldMap();
        // The other ship is still at (2,1), which now only touches a corner and is allowed.
        assertTrue(logic.canPlay());
        other.setXY(1, 1); // below it
        assertFalse(logic.canPlay());
    }

    @Test
    public void randomFleetIsValidAndUsesTheWholeBoard() {
        boolean lastColumn = false;
        boolean lastRow = false;
        for (int i = 0; i < 50; i++) {
            // Alternates 10-cell and 16-cell boards over 50 rounds, each with a full fleet of 10
            // ships.
            logic.createField(i % 2 == 0 ? 10 : 16);
            logic.randomize();
            logic.updateFieldMap();
            assertTrue(logic.canPlay());
            assertEquals(10, logic.cruisers.size());
            for (SeaFightLogic.Cruiser c : logic.cruisers) {
                // Some ship must end on index cells() - 1 in both directions, proving placement
                // reaches the far edge.
                lastColumn |= c.xEnd() == logic.cells() - 1;
                lastRow |= c.yEnd() == logic.cells() - 1;
            }
        }
        assertTrue(lastColumn && lastRow);
    }

    @Test
    public void eachShotGetsItsResultCode() {
        settings.cornersTouch = false;
        SeaFightLogic.Cruiser two = ship(logic, 2, false, 3, 3);
        ship(logic, 1, false, 8, 8);
        logic.startGame(false);

        assertEquals(SeaFightLogic.TURN_HIT_SECTION, logic.fire(3, 3));
        assertEquals(SeaFightLogic.TURN_ALREADY_HIT, logic.fire(3, 3));
        // The second cell of the two-cell ship sinks it.
        assertEquals(SeaFightLogic.TURN_HIT_SHIP, logic.fire(4, 3));
        assertTrue(two.breaked);
        assertEquals(SeaFightLogic.TURN_ALREADY_HIT_SHIP, logic.fire(4, 3));
        assertEquals(SeaFightLogic.TURN_MISS, logic.fire(0, 0));
        assertTrue(logic.canFire()); // a miss passes the turn
        assertEquals(SeaFightLogic.TURN_WRONG_TURN, logic.fire(0, 1));
        // Starting again gives this side the turn back, so the repeated shot at (0,0) can report
        // that it was already a miss.
        logic.startGame(false);
        assertEquals(SeaFightLogic.TURN_ALREADY_MISS, logic.fire(0, 0));
        // x = 10 is off a 10-cell board (0 to 9). It gets the wrong-turn code, and that code is
        // also reported to the recorder.
        assertEquals(SeaFightLogic.TURN_WRONG_TURN, logic.fire(10, 0));
        assertEquals(SeaFightLogic.TURN_WRONG_TURN, recorder.last());
    }

    @Test
    public void cellsAroundSunkShipAreMarkedOnBothSides() {
        settings.cornersTouch = false;
        SeaFightLogic.Cruiser two = ship(logic, 2, true, 4, 4);
        ship(logic, 1, false, 0, 0);
        logic.fire(4, 4);
        logic.fire(4, 5);
        // The ship covers (4,4) and (4,5). With corners not allowed to touch, all ten surrounding
        // cells, including the four corners, become disabled.
        int[][] ring = {{4, 3}, {4, 6}, {3, 4}, {3, 5}, {5, 4}, {5, 5}, {3, 3}, {5, 3}, {3, 6}, {5, 6}};
        for (int[] c : ring) {
            assertEquals(SeaFightLogic.FIELD_DISABLED, logic.at(c[0], c[1], false));
        }

        SeaFightLogic shooter = new SeaFightLogic(new Recorder());
        shooter.createField(10);
        ship(shooter, 1, false, 9, 9);
        settings.cornersTouch = true;
        // The shooter learns of the sinking only from the cruiser passed in. Here cornersTouch is
        // already true, so only the edge neighbours are disabled.
        shooter.onFireToFoe(4, 5, SeaFightLogic.TURN_HIT_SHIP, two);
        assertEquals(SeaFightLogic.FIELD_SHOT_HIT, shooter.at(4, 5, true));
        assertEquals(SeaFightLogic.FIELD_DISABLED, shooter.at(4, 3, true));
        assertEquals(SeaFightLogic.FIELD_DISABLED, shooter.at(3, 5, true));
        assertEquals(SeaFightLogic.FIELD_UNKNOWN, shooter.at(3, 3, true)); // corners may touch
        assertTrue(shooter.canFire()); // a sinking keeps the turn
    }

    @Test
    public void sinkingEveryShipEndsTheGame() {
        ship(logic, 1, false, 0, 0);
        ship(logic, 1, false, 5, 5);
        logic.fire(0, 0);
        assertEquals(0, recorder.defeats);
        logic.fire(5, 5);
        // The defeat comes only when the second and last ship sinks.
        assertEquals(1, recorder.defeats);

        Recorder shooterRecorder = new Recorder();
        SeaFightLogic shooter = new SeaFightLogic(shooterRecorder);
        shooter.createField(10);
        ship(shooter, 1, false, 9, 9);
        ship(shooter, 1, false, 7, 7);
        shooter.onFireToFoe(0, 0, SeaFightLogic.TURN_HIT_SHIP, logic.cruisers.get(0));
        assertEquals(0, shooterRecorder.wins);
        shooter.onFireToFoe(5, 5, SeaFightLogic.TURN_HIT_SHIP, logic.cruisers.get(1));
        // The win likewise comes only on the second sinking report, not the first.
        assertEquals(1, shooterRecorder.wins);
    }

    @Test
    public void savedGameComesBackAndBadSaveIsRefused() throws Exception {
        logic.randomize();
        logic.startGame(false);
        logic.fire(0, 0);
        // A non-default move count makes the round-trip equality also cover moves.
        logic.moves = 7;
        String saved = logic.asString();

        SeaFightLogic restored = new SeaFightLogic(new Recorder());
        restored.fromString(saved);
        assertEquals(saved, restored.asString());
        assertEquals(10, restored.cruisers.size());

        // An empty string, a truncated save and a row with a stray x must each throw.
        for (String bad : new String[] {"", "10/0/0", saved.replace("10/10/", "10/10/x")}) {
            try {
                new SeaFightLogic(new Recorder()).fromString(bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
                assertNotNull(expected);
            }
        }
        String[] parts = saved.split("/");
        // As the test reads the save, parts[1] is a count n followed by n fields, and parts[2+n]
        // is a count m followed by m fields. So 3 + n + m indexes the own board's rows.
        int own = 3 + Integer.parseInt(parts[1]) + Integer.parseInt(parts[2 + Integer.parseInt(parts[1])]);
        // An extra row of ten zeros in front makes an 11-row board, which must be refused with the
        // message below.
        parts[own] = "0.0.0.0.0.0.0.0.0.0:" + parts[own];
        String elevenRows = String.join("/", parts);
        try {
            new SeaFightLogic(new Recorder()).fromString(elevenRows);
            fail("accepted eleven rows");
        } catch (Exception expected) {
            assertEquals("Invalid save state", expected.getMessage());
        }
    }
}
