/*
 * Checks, without a network, the parsing rules the online game depends on. It covers how
 * ConnectionService routes command text from the game server to bound listeners and how it splits
 * and joins words. It also covers how the network game logic reads turn, board, request and answer
 * messages, and how the lobby reads its status messages. Private methods are reached by reflection
 * through call(), which rethrows the real exception so a test can expect it by type.
 */
package com.sellevo.seafight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.logic.SeaFightLogicTest;
import com.sellevo.seafight.logic.SeaFightNetLogic;
import com.sellevo.seafight.net.ConnectionService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the network jobs rest on: routing, splitting, the play messages and the lobby's. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    @After
    public void finish() {
        Phone.finishAll();
    }

    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Throwable {
        // getDeclaredMethod finds only methods declared on the owner's own class, not inherited
        // ones.
        Method m = owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(owner, args);
        } catch (InvocationTargetException e) {
            // The InvocationTargetException is unwrapped, so a caller catches, for example, the
            // NumberFormatException itself.
            throw e.getCause();
        }
    }

    @Test
    public void netCommandsFromTheGameServerAreRoutedAndOthersDropped() throws Throwable {
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        // A Peer built on this service records what the service passes on. Routed text comes back
        // as kind then rest, so "net_command register ack 0 ok" is heard as "ack register 0 ok".
        Peer heard = new Peer("me@localhost", service);
        Class<?>[] types = {String.class, String.class};
        String server = "ZTLabs.SeaFight@gmail.com";
        // Commands are only passed on when the sender is this server name.
        call(service, "parseCommand", types, server, "net_command register ack 0 ok");
        call(service, "parseCommand", types, server, "net_command status cmd list=YQ== x=1");
        call(service, "parseCommand", types, server, "net_command play cmd turn=YQ==");
        assertEquals("ack register 0 ok", heard.await("ack "));
        assertEquals("status list=YQ== x=1", heard.await("status "));
        assertEquals("play turn=YQ==", heard.await("play "));

        // Each of these is malformed or misdirected: an ack without its text, a status without
        // arguments, a status with an unknown word, another command name, and a play command from
        // another sender.
        call(service, "parseCommand", types, server, "net_command register ack 0");
        call(service, "parseCommand", types, server, "net_command status");
        call(service, "parseCommand", types, server, "net_command status xyz list=YQ==");
        call(service, "parseCommand", types, server, "other_command status cmd list=YQ==");
        call(service, "parseCommand", types, "someone@localhost", "net_command play cmd turn=YQ==");
        try {
            call(service, "parseCommand", types, server, "net_command register ack x ok");
            fail("a non-numeric code");
        } catch (NumberFormatException expected) {
            // the packet listener drops it
        }
        // After a short run nothing at all has been heard, so every one of them was dropped.
        Phone.run(100);
        assertEquals(0, heard.count(""));
    }

    @Test
    public void splitKeepsInnerEmptyPiecesAndMergeSkipsLeadingOnes() {
        // A trailing empty piece is dropped but an inner one is kept, so "a,,b," gives a, "", b.
        assertEquals(Arrays.asList("a", "", "b"), ConnectionService.splitStringByWS("a,,b,", ','));
        // The one-argument form splits on white space. A leading space gives a leading empty piece
        // and a double space an inner one, while the trailing space gives none.
        assertEquals(Arrays.asList("", "a", "", "b"), ConnectionService.splitStringByWS(" a  b "));
        assertEquals(Arrays.asList("x"), ConnectionService.splitStringByWS(" x ", ','));
        // mergeArray joins with single spaces. It skips leading empty pieces but keeps inner ones
        // as an extra space, so a, "", b gives "a  b".
        assertEquals("x y", ConnectionService.mergeArray(new ArrayList<String>(Arrays.asList("", "x", "y"))));
        assertEquals("a  b", ConnectionService.mergeArray(new ArrayList<String>(Arrays.asList("a", "", "b"))));
    }

    private static String board(int n, int x, int y, int value) {
        // Builds n rows, each a '/' and n digits, all 0 except value at column x of row y. For
        // example, board(2, 1, 0, 3) gives "/03/00".
        StringBuilder b = new StringBuilder();
        for (int row = 0; row < n; row++) {
            b.append('/');
            for (int col = 0; col < n; col++) {
                b.append(col == x && row == y ? value : 0);
            }
        }
        return b.toString();
    }

    @Test
    public void playMessagesSetTurnFieldsAndShots() throws Exception {
        // The settings username is what turn names are compared with. The same login in another
        // case and host leaves canFire false, while another login makes it true.
        new Phone().activity.settings().username = "carol@localhost";
        SeaFightLogicTest.Recorder recorder = new SeaFightLogicTest.Recorder();
        SeaFightNetLogic net = new SeaFightNetLogic(recorder, "t");
        net.createField(10);

        net.onNetPlayMessage("turn=" + Peer.b64("Carol@elsewhere"));
        assertFalse(net.canFire()); // the player's own turn
        net.onNetPlayMessage("turn=" + Peer.b64("dave@localhost"));
        assertTrue(net.canFire());
        try {
            // A message without turn= is refused with exactly this text.
            net.onNetPlayMessage("request=1,1");
            fail("no turn");
        } catch (Exception expected) {
            assertEquals("Not found turn in play command", expected.getMessage());
        }

        // The same message is read for sizes 10, 16 and 18. field_o2m carries move count 5 and a
        // ship list before its board, and field_m2o carries move count 7. A 3 on a board reads as
        // a hit and a 4 as a miss.
        for (int n : new int[] {10, 16, 18}) {
            net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " field_o2m=5/1,0,2,3,4" + board(n, n - 1, 2, 3)
                    + " field_m2o=7/" + board(n, 1, n - 1, 4));
            assertEquals(n, net.cells());
            assertEquals(SeaFightLogic.FIELD_SHOT_HIT, net.at(n - 1, 2, true));
            assertEquals(SeaFightLogic.FIELD_SHOT_MISS, net.at(1, n - 1, false));
            assertEquals(1, net.cruisersFoe.size());
            assertEquals(7, net.moves);
            assertEquals(5, net.movesFoe);
        }
        // Both are refused: a 12x12 board, and a 10-row board whose rows are all cut to five
        // digits, since replace changes every matching row.
        for (String bad : new String[] {board(12, 0, 0, 0), board(10, 0, 0, 0).replace("/0000000000", "/00000")}) {
            try {
                net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " field_o2m=0/" + bad + " field_m2o=0/" + bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
                assertEquals("Unsupported game type", expected.getMessage());
            }
        }

        net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " field_o2m=0/" + board(10, 0, 0, 0)
                + " field_m2o=0/" + board(10, 0, 0, 0));
        // A request at x = 10 or y = -1, and an answer for a cell at y = 10, fall outside the
        // board and are ignored, so nothing is recorded.
        net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " request=10,0");
        net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " request=0,-1");
        net.onNetPlayMessage("turn=" + Peer.b64("carol@x") + " answer=7,0,10,4");
        assertTrue(recorder.shotsAtMe.isEmpty());
        assertTrue(recorder.results.isEmpty());
        // A request inside the board reaches the recorder as a shot at the player.
        net.onNetPlayMessage("turn=" + Peer.b64("dave@x") + " request=9,9");
        assertEquals(Arrays.asList(9, 9), Arrays.asList(recorder.shotsAtMe.get(0)[0], recorder.shotsAtMe.get(0)[1]));
        // An answer for (0, 9) with value 4 records TURN_MISS and marks that cell a miss.
        net.onNetPlayMessage("turn=" + Peer.b64("carol@x") + " answer=7,0,9,4");
        assertEquals(SeaFightLogic.TURN_MISS, recorder.last());
        assertEquals(SeaFightLogic.FIELD_SHOT_MISS, net.at(0, 9, false));

        // a sunk ship is the whole run of its hits, also when another ship sank in between
        String carol = "turn=" + Peer.b64("carol@x") + " answer=";
        // Answers arrive for (2, 5), then (8, 8), then (3, 5), then (4, 5), in the form code, x,
        // y, value.
        net.onNetPlayMessage(carol + "2,2,5,3");
        net.onNetPlayMessage(carol + "3,8,8,3");
        net.onNetPlayMessage(carol + "2,3,5,3");
        net.onNetPlayMessage(carol + "3,4,5,3");
        // The second ship recorded as sunk is the three-cell run from (2, 5), lying across, so the
        // sinking at (8, 8) did not break the run.
        SeaFightLogic.Cruiser ship = recorder.sunk.get(1);
        assertEquals(Arrays.asList(3, 2, 5, false), Arrays.asList(ship.cells, ship.x(), ship.y(), ship.isVertical()));
    }

    @Test
    public void lobbyStatusAndPlayerListAreParsed() throws Throwable {
        new Phone();
        WaitNetworkActivity lobby = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        Class<?>[] types = {String.class};

        // Entries are comma-separated, each holding jid, registered and auto_accept. The blank and
        // empty entries at the end add no player, so two are listed.
        call(lobby, "processStatus", types, "list=" + Peer.b64("bob@localhost 65 1,carol@localhost/r -1 0, ,"));
        assertEquals(2, lobby.playersList.size());
        PlayerInfoItem bob = lobby.playersList.get(0);
        assertEquals("bob@localhost", bob.jid);
        assertEquals("65", bob.registered);
        assertEquals(1, bob.auto_accept);
        // login() gives the part before @, and jidNoRes cuts the /r resource from the jid.
        assertEquals("carol", lobby.playersList.get(1).login());
        assertEquals("carol@localhost", PlayerInfoItem.jidNoRes(lobby.playersList.get(1).jid));

        // a list that is not Base64 is read as it came; text after two spaces is left out
        call(lobby, "processStatus", types, "list=dave@localhost  list=" + Peer.b64("eve@x 1 0"));
        assertEquals(1, lobby.playersList.size());
        assertEquals("dave@localhost", lobby.playersList.get(0).jid);
        call(lobby, "processStatus", types, "list="); // its row would have no waiting time to show
        assertEquals(0, lobby.playersList.size());

        // a player who leaves ends the invitation that was waiting for it
        Phone.set(lobby, "inviteFromJid", "bob@localhost");
        // A locks message naming that player clears the waiting invitation to an empty string and
        // stores the new status.
        call(lobby, "processStatus", types, "locks=" + Peer.b64("bob@localhost") + " status=gone ticket=");
        assertEquals("", Phone.get(lobby, "inviteFromJid"));
        assertEquals("gone", Phone.get(lobby, "currentStatus"));
    }
}
