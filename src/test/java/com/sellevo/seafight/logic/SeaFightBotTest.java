/*
 * Checks that the phone's opponent keeps shooting along a line of hits. Two adjacent hits are
 * reported to it through onFireToFoe, and its next shot must extend that line. The same must hold
 * for a bot rebuilt from the string saved at that moment. The bot's shot arrives on another thread
 * through onFireToMe, so nextShot polls the Recorder under its lock.
 */
package com.sellevo.seafight.logic;

import static org.junit.Assert.assertTrue;

import com.sellevo.seafight.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone as opponent: it follows its hits along a ship, and keeps doing so through a save. */
@RunWith(RobolectricTestRunner.class)
public class SeaFightBotTest {

    @After
    public void finish() {
        Phone.finishAll();
    }

    private static int[] nextShot(SeaFightLogicTest.Recorder recorder) {
        Phone.waitFor("the phone's shot", 10000, () -> {
            synchronized (recorder) {
                return !recorder.shotsAtMe.isEmpty();
            }
        });
        synchronized (recorder) {
            // Only the first shot is checked, the bot's first move after the two hits.
            return recorder.shotsAtMe.get(0);
        }
    }

    @Test
    public void botFollowsItsHitsAlongTheShipAndKeepsTheHuntThroughSave() throws Exception {
        // The Phone is built only for its effect on the app; the object is not kept.
        new Phone();
        SeaFightLogicTest.Recorder recorder = new SeaFightLogicTest.Recorder();
        SeaFightBot bot = new SeaFightBot(recorder);
        bot.createField(10);
        bot.randomize();
        // two hits side by side at (4,4) and (5,4), the last one reported just now
        bot.onFireToFoe(4, 4, SeaFightLogic.TURN_HIT_SECTION, null);
        bot.onFireToFoe(5, 4, SeaFightLogic.TURN_HIT_SECTION, null);
        String saved = bot.asString();

        int[] shot = nextShot(recorder);
        // The hits cover (4,4) and (5,4), so continuing the line means row 4 at x = 6 or x = 3,
        // just past either end.
        assertTrue(shot[1] == 4 && (shot[0] == 6 || shot[0] == 3));
        bot.destroy();

        SeaFightLogicTest.Recorder recorder2 = new SeaFightLogicTest.Recorder();
        SeaFightBot restored = new SeaFightBot(recorder2);
        restored.fromString(saved);
        // After fromString, resume(null) restarts the bot, which must fire from the saved hunt
        // state alone.
        restored.resume(null);
        int[] again = nextShot(recorder2);
        assertTrue(again[1] == 4 && (again[0] == 6 || again[0] == 3));
        restored.destroy();
    }
}
