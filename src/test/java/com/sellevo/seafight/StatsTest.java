/*
 * Checks that the app's statistics uploads each reach the server once and survive failures. It
 * counts lines in the records file and copies the app's upload queue out of the activity's
 * checkQueue list. Each test first calls settled(), so records still arriving from earlier phones
 * do not shift its baseline. Pointing http.proxyPort at port 1 makes every upload fail. After each
 * test, serverUp restores the saved port and finishAll ends every phone, so no worker keeps
 * uploading into the next test.
 */
package com.sellevo.seafight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Game statistics reach the statistics server stand-in (stubs/stats_server.py, started by
 * stubs/servers.sh), which writes each record it gets to target/servers/stats.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private static final File RECORDS = new File("target/servers/stats.txt");
    /**
     * Read once when the class loads and written back after every test. System.setProperty refuses
     * a null value, so the run must set http.proxyPort before this class loads.
     */
    private static final String PORT = System.getProperty("http.proxyPort");

    private static int records() {
        try {
            // A missing file counts as zero records, so a count taken before the server's first
            // record is 0.
            return RECORDS.exists() ? Files.readAllLines(RECORDS.toPath()).size() : 0;
        } catch (Exception e) {
            // Wrapping the checked IOException lets records() be called inside the waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Points the app's uploads at a port where nothing answers. */
    private static void serverDown() {
        System.setProperty("http.proxyPort", "1");
    }

    @After
    public void serverUp() {
        System.setProperty("http.proxyPort", PORT);
    }

    @After
    public void finish() {
        Phone.finishAll();
    }

    /** Waits until records from earlier tests' phones have stopped coming. */
    private static int settled() {
        // Single-element arrays, because the lambda may only capture effectively final locals but
        // must update both values.
        int[] last = {records()};
        long[] since = {System.currentTimeMillis()};
        Phone.waitFor("quiet on the statistics server", 20000, () -> {
            int now = records();
            if (now != last[0]) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // Any change in the count restarts the clock, so quiet means 2000 ms with no new line.
            // For example, counts of 40, then 41 at 500 ms, then no change end the wait just after
            // 2500 ms with 41.
            return System.currentTimeMillis() - since[0] > 2000;
        });
        // The last count seen becomes the test's baseline.
        return last[0];
    }

    @SuppressWarnings("unchecked")
    private static List<String> queue(Phone phone) {
        List<String> requests = new ArrayList<String>();
        // The copy is taken while holding the activity's monitor, and only the request strings are
        // kept, so callers get a list no other thread changes.
        synchronized (phone.activity) {
            for (Object entry : (List<Object>) Phone.get(phone.activity, "checkQueue")) {
                requests.add((String) Phone.get(entry, "request"));
            }
        }
        return requests;
    }

    /**
     * The queue once it holds n entries: an upload that is being tried takes its entry out of the
     * queue for a moment, and a failed one puts it back.
     */
    private static List<String> queue(Phone phone, int n) {
        Phone.waitFor(n + " queued records", 5000, () -> queue(phone).size() == n);
        return queue(phone);
    }

    /** Pauses the app and waits until its upload worker has written the queue and ended. */
    private static void pause(Phone phone) {
        phone.controller.pause();
        Phone.waitFor("the upload worker to end", 5000, () -> Phone.get(phone.activity, "th") == null);
    }

    @Test
    public void startGameAndEndEachArriveAsOneRecord() {
        int before = settled();
        Phone phone = Phone.playing();
        // Launching into a game gives exactly two records: the start and the game start.
        Phone.waitFor("the start and game start records", 10000, () -> records() == before + 2);
        phone.sinkFleet();
        Phone.waitFor("the end of game record", 10000, () -> records() == before + 3);
        // The extra 1.5 s lets a duplicate upload show up, so the equality also proves nothing was
        // sent twice.
        Phone.run(1500);
        assertEquals(before + 3, records());
        assertTrue(queue(phone).isEmpty());
    }

    @Test
    public void failedUploadStaysQueuedUntilServerAnswers() {
        int before = settled();
        serverDown();
        Phone phone = Phone.launch();
        // The 2.5 s give the worker time to try the start record and fail. queue(phone, 1) then
        // waits for that record to be back in the queue.
        Phone.run(2500);
        queue(phone, 1);
        assertEquals(before, records());

        serverUp();
        // The same phone retries once the port answers, with no relaunch.
        Phone.waitFor("the queued record", 5000, () -> records() == before + 1);
        Phone.run(500);
        assertTrue(queue(phone).isEmpty());
    }

    @Test
    public void queueSurvivesPauseAndResumeWithoutDoubling() throws Exception {
        int before = settled();
        serverDown();
        Phone phone = Phone.launch();
        // One extra stat on top of the start record makes the two entries the test follows.
        phone.activity.enqueueUpload(new GameStat(phone.activity));
        List<String> queued = queue(phone, 2);
        pause(phone);
        // Pausing writes the queue to queue.db under the base catalog.
        assertTrue(new File(phone.activity.getBaseCatalog() + "queue.db").exists());

        phone.controller.resume();
        Phone.run(1500);
        // After resume, the same two entries in the same order, so reloading queue.db did not add
        // them on top of the ones in memory.
        assertEquals(queued, queue(phone, 2));

        // paused and resumed at once: the first worker ends, the second goes on with the queue
        Thread first = (Thread) Phone.get(phone.activity, "th");
        phone.controller.pause();
        phone.controller.resume();
        Phone.run(1500);
        assertFalse(first.isAlive());
        assertEquals(queued, queue(phone, 2));

        phone.finish();
        // A fresh phone reads queue.db back and adds its own start record. That gives three
        // entries, the first two being the saved ones.
        Phone next = new Phone();
        Phone.run(1500);
        List<String> restored = queue(next, 3);
        assertEquals(queued, restored.subList(0, 2));

        serverUp();
        // All three, the restored two and the new start record, arrive once each.
        Phone.waitFor("the restored records", 10000, () -> records() == before + 3);
        Phone.run(1500);
        assertEquals(before + 3, records());
        assertTrue(queue(next).isEmpty());
    }

    @Test
    public void queueKeepsTheNewestHundred() throws Exception {
        serverDown();
        Phone phone = Phone.launch();
        // Pausing first ends the worker, so no upload attempt takes entries out while the 105 are
        // added.
        pause(phone);
        List<String> sent = new ArrayList<String>();
        for (int i = 0; i < 105; i++) {
            GameStat gs = new GameStat(phone.activity);
            gs.addEntry("n", Integer.toString(i));
            sent.add(gs.encode());
            phone.activity.enqueueUpload(gs);
        }
        // The queue held the start record plus 105 stats, 106 in all. Keeping the newest 100 drops
        // the start record and stats 0 to 4, leaving sent[5] to sent[104].
        assertEquals(sent.subList(5, 105), queue(phone));
    }
}
