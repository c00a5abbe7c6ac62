/*
 * Runs whole online flows against the chat and game servers that a shell script starts: signing
 * in, making an account, reconnecting, the lobby list, invitations, auto-accept, a full game, and
 * an opponent who leaves. The app is driven through Phone and Robolectric activity controllers.
 * The other players are Peer objects, each with its own service, that send commands and await the
 * servers' replies as text. Activities started for a result are opened and answered by hand
 * through open(), give() and back(). Every service a test uses is kept in services so that
 * disconnect() can stop it after the test.
 */
package com.sellevo.seafight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.logic.SeaFightLogicTest;
import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionCBInterface;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Playing over the network, through the chat server and the game server stand-ins that
 * stubs/servers.sh starts. The other phone is a second ConnectionService the test drives.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static int status(Phone phone) {
        return phone.activity.connectionStatus();
    }

    /** The chat connections open here: Smack reads each on a thread of its own. */
    private static Set<String> connections() {
        Set<String> names = new HashSet<String>();
        // Thread.getAllStackTraces lists every live thread of the JVM, and only the reader threads
        // are kept by name. Comparing two snapshots shows which connections opened or closed
        // between them.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("Smack Packet Reader")) {
                names.add(t.getName());
            }
        }
        return names;
    }

    private static void servers(String action, String which) throws Exception {
        // Runs the script with the action and the server's name on this process's console. The
        // test fails unless the script exits with 0.
        Process p = new ProcessBuilder("bash", "stubs/servers.sh", action, which).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Opens the account screen from the menu. */
    private static LoginActivity account(Phone phone) {
        shadowOf(phone.activity).clickMenuItem(R.id.account);
        return login(phone.controller);
    }

    /** Starts the activity that another asked for, on top of it: the one below pauses. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // getNextStartedActivityForResult takes the intent off Robolectric's record, so each
        // request is opened once.
        Intent intent = shadowOf(from.get()).getNextStartedActivityForResult().intent;
        // The asking activity is paused before the new one is built and set up.
        from.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static LoginActivity login(ActivityController<?> from) {
        LoginActivity login = open(from, LoginActivity.class).get();
        // The login screen may show another view first, so the form is awaited by its sign-in
        // button.
        Phone.waitFor("the sign-in form", 5000, () -> login.findViewById(R.id.button_signinuser) != null);
        return login;
    }

    private static void signIn(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button_signinuser).performClick();
    }

    /** Goes Back from an activity started for a result and hands the result to the one that asked. */
    private static void back(Activity activity, ActivityController<?> to) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        give(activity, to);
    }

    /** A finished activity's result goes to the one below, which then resumes. */
    static void give(Activity activity, ActivityController<?> to) {
        // A result is only taken from an activity that has finished.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        // The result code and data go to the lower activity as the system would deliver them;
        // resume and idle then let it act on them.
        shadowOf(to.get()).receiveResult(new Intent().setClass(to.get(), activity.getClass()),
                shadow.getResultCode(), shadow.getResultIntent());
        to.resume();
        Phone.idle();
    }

    /**
     * Every service interface a test opens, so that disconnect() can close each one after the
     * test.
     */
    private final List<IConnectionServiceInterface> services = new ArrayList<IConnectionServiceInterface>();

    /** Ends the test's connections, so that no old session stands in the next test's way. */
    @After
    public void disconnect() throws Exception {
        Phone.finishAll();
        for (IConnectionServiceInterface s : services) {
            // Auto-connect is turned off before disconnecting, so no service signs in again on its
            // own.
            s.setAutoConnect(false);
            s.disconnect();
        }
        // The short run lets the disconnects go through before the next test starts.
        Phone.run(300);
    }

    private Peer peer(String user) throws Exception {
        // The new peer's service is kept for the clean-up.
        Peer peer = new Peer(user);
        services.add(peer.service);
        return peer;
    }

    private Phone phone() {
        Phone phone = Phone.launch();
        // Binds to the phone's service through onBind and keeps its interface for the clean-up.
        services.add(IConnectionServiceInterface.Stub.asInterface(phone.service.onBind(null)));
        return phone;
    }

    /** A player waiting in the lobby for a 10x10 board. */
    private Peer waiting(String user) throws Exception {
        Peer peer = peer(user);
        // The peer asks for a 10x10 game, then waits for the register acknowledgement with code 0
        // and for a first player list, so it is already listed when the test goes on.
        peer.service.sendRegisterGame(10, false, false);
        peer.await("ack register 0");
        peer.await("status list");
        return peer;
    }

    /** Play, then Network: the lobby, which has alice sign in first. */
    private static ActivityController<WaitNetworkActivity> lobby(Phone phone) {
        return lobby(phone, "alice@localhost");
    }

    private static ActivityController<WaitNetworkActivity> lobby(Phone phone, String me) {
        phone.tapButton("playButton");
        // The negative button of the game-type dialog picks the network game.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        ActivityController<WaitNetworkActivity> lobby = open(phone.controller, WaitNetworkActivity.class);
        Phone.idle();
        // The lobby first sends the user to the login screen. Once signed in, that screen finishes
        // and its result goes back to the lobby.
        LoginActivity login = login(lobby);
        signIn(login, me, Peer.PASSWORD);
        Phone.waitFor("the login screen to close", 20000, login::isFinishing);
        give(login, lobby);
        // isRegistered is read from the lobby itself and must turn true before any player can be
        // tapped.
        Phone.waitFor("registering", 20000, () -> (Boolean) Phone.get(lobby.get(), "isRegistered"));
        return lobby;
    }

    /** Waits until the lobby lists the player, and taps it. */
    private static void tap(WaitNetworkActivity lobby, Peer peer) {
        // The list fills from server status messages, so it is polled for up to 20 s.
        Phone.waitFor("the lobby to list " + peer.jid, 20000, () -> {
            for (PlayerInfoItem p : lobby.playersList) {
                if (p.jid.equals(peer.jid)) {
                    return true;
                }
            }
            return false;
        });
        ListView list = (ListView) lobby.findViewById(R.id.ListView01);
        // The list's last row is clicked, whichever row matched.
        list.performItemClick(list, lobby.playersList.size() - 1, 0);
        Phone.idle();
    }

    /** The game server's word to the peer that it and the player agreed on a game: its ticket. */
    private static String approved(Peer peer, String player) {
        // Waits for a status to the peer whose locks name the player and whose status is
        // req-approved, and returns its ticket argument.
        return peer.awaitArgs("status locks=" + Peer.b64(player) + " status=req-approved").get("ticket");
    }

    private static String approved(Peer peer) {
        return approved(peer, "alice@localhost");
    }

    /** The player asks the peer, who agrees: the lobby hands SeaFight the ticket. Returns it. */
    private static String agreed(Phone phone, String me, Peer peer) throws Exception {
        ActivityController<WaitNetworkActivity> lobby = lobby(phone, me);
        // The player taps the peer and confirms. The peer first hears the request as req-received,
        // then sends a request back, which ends the lobby with an agreed game.
        tap(lobby.get(), peer);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("req-received", peer.awaitArgs("status locks").get("status"));
        peer.service.sendInviteTo(me, "request", "");
        Phone.waitFor("the lobby to close", 20000, lobby.get()::isFinishing);
        give(lobby.get(), phone.controller);
        String ticket = phone.activity.settings().ticket;
        // The ticket in the main activity's settings must be the one the server gave the peer.
        assertEquals(ticket, approved(peer, me));
        // The view's readyStatus must reach 1 before either side plays.
        Phone.waitFor("the game to sync", 20000, () -> phone.view.readyStatus() == 1);
        return ticket;
    }

    /** The peer answers the player's next shot from its own fleet. */
    private static void answer(Peer peer, String ticket, String shooter, SeaFightLogic fleet) throws Exception {
        // The peer computes its answers from a local fleet, since no phone runs for it. The
        // request arrives as x,y after request=.
        String[] xy = peer.awaitArgs("play turn=" + Peer.b64(shooter) + " request=").get("request").split(",");
        int x = Integer.parseInt(xy[0]);
        int y = Integer.parseInt(xy[1]);
        fleet.startGame(false);
        int code = fleet.fire(x, y);
        // The value sent with the answer is 4 for a miss or a repeated miss and 3 for anything
        // else.
        int value = code == SeaFightLogic.TURN_MISS || code == SeaFightLogic.TURN_ALREADY_MISS ? 4 : 3;
        peer.service.sendMessage(ticket, "answer=" + code + "," + x + "," + y + "," + value);
    }

    /** The peer shoots at a cell of the player's board: the player's phone answers. */
    private static String[] shoot(Peer peer, String ticket, int x, int y) throws Exception {
        peer.service.sendMessage(ticket, "request=" + x + "," + y);
        // The player's phone answers in the same comma-separated form, code first.
        return peer.awaitArgs("play ").get("answer").split(",");
    }

    /** A player's games, wins and defeats as the game server counts them. */
    private static String stats(Peer peer, String player) throws Exception {
        peer.service.sendRequestStat(10, false, Peer.b64(player));
        // The reply starts with "ack player_stat 0 ", which is 18 characters, so substring(18)
        // leaves the arguments, whose stats value is then decoded.
        return Peer.unb64(Peer.args(peer.await("ack player_stat 0 ").substring(18)).get("stats"));
    }

    /** Signs the app in as alice through the account screen. */
    private Phone signedIn() {
        Phone phone = phone();
        LoginActivity login = account(phone);
        signIn(login, "alice@localhost", Peer.PASSWORD);
        // The sign-in is awaited before going Back, so callers start from a signed-in app.
        Phone.waitFor("alice signed in", 20000, () -> status(phone) == ConnectionService.STATUS_CONNECTED);
        back(login, phone.controller);
        return phone;
    }

    @Test
    public void accountSignsInShowsStatsAndSignsOut() {
        Phone phone = phone();
        LoginActivity login = account(phone);

        // These are the connections open before the sign-in. After the refused login the set must
        // shrink back to them, so the failed attempt left none open.
        Set<String> open = connections();
        signIn(login, "alice@localhost", "wrong");
        Phone.waitFor("the error dialog", 20000, () -> Phone.dialog() != null);
        assertEquals(String.format(phone.text(R.string.login_error), "alice@localhost"), Phone.message(Phone.dialog()));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the refused connection closed", 5000, () -> open.containsAll(connections()));

        signIn(login, "alice@localhost", Peer.PASSWORD);
        Phone.idle();
        // Right after the click, the screen shows its waiting view with a disconnect button,
        // before any stats arrive.
        assertNotNull("the waiting view", login.findViewById(R.id.button_disconnect));
        Phone.waitFor("the signed-in view with the stats", 20000, () -> login.findViewById(R.id.wins) != null
                && ((TextView) login.findViewById(R.id.wins)).getText().length() > 0);
        assertEquals("alice@localhost", ((TextView) login.findViewById(R.id.username)).getText().toString());
        assertEquals(String.format(phone.text(R.string.wins_fmt), 0),
                ((TextView) login.findViewById(R.id.wins)).getText().toString());
        assertEquals(String.format(phone.text(R.string.looses_fmt), 0),
                ((TextView) login.findViewById(R.id.looses)).getText().toString());

        // The stats button opens an ACTION_VIEW intent on the score site's host.
        login.findViewById(R.id.button_stats).performClick();
        Intent scores = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scores.getAction());
        assertEquals("scores.example", scores.getData().getHost());

        // Disconnecting returns to the sign-in form, and the service reports the disconnected
        // status.
        login.findViewById(R.id.button_disconnect).performClick();
        Phone.waitFor("the sign-in form again", 10000, () -> login.findViewById(R.id.button_signinuser) != null);
        assertEquals(ConnectionService.STATUS_DISCONNECTED, status(phone));

        back(login, phone.controller);
        // Back hands the credentials to the main activity's settings. Pausing then writes the
        // username to its private preferences.
        assertEquals("alice@localhost", phone.activity.settings().username);
        assertEquals(Peer.PASSWORD, phone.activity.settings().password);
        phone.controller.pause();
        assertEquals("alice@localhost",
                phone.activity.getPreferences(Activity.MODE_PRIVATE).getString("username", ""));
    }

    @Test
    public void registerMakesAnAccountOnceAndAStoppedServiceSignsOut() throws Exception {
        ServiceController<ConnectionService> controller = Robolectric.buildService(ConnectionService.class).create();
        ConnectionService service = controller.get();
        // Built from the clock, the name differs on each run, so the first register can succeed.
        String jid = "erin" + System.currentTimeMillis() + "@localhost"; // a name not taken yet
        Peer peer = new Peer(jid, service);
        IConnectionServiceInterface erin = peer.service;
        services.add(erin);
        Set<String> open = connections();
        // Before any sign-in, the game bot is not reported available.
        assertFalse(erin.isAvailable(ConnectionService.SFBOT_JID));

        // The first register makes the account and signs it in.
        erin.register(jid, Peer.PASSWORD);
        Phone.waitFor("erin's new account signed in", 20000, () -> peer.status() == ConnectionService.STATUS_CONNECTED);
        erin.disconnect();
        // A second register of the same name is refused. The service ends up disconnected with a
        // non-zero currentXmppCode.
        erin.register(jid, Peer.PASSWORD);
        Phone.waitFor("the taken name refused", 20000, () -> peer.status() == ConnectionService.STATUS_DISCONNECTED
                && (Integer) Phone.get(service, "currentXmppCode") != 0);
        // A plain connect with the same password still works after the refused register.
        erin.connect(jid, Peer.PASSWORD);
        Phone.waitFor("erin signed in", 20000, () -> peer.status() == ConnectionService.STATUS_CONNECTED);

        // Destroying the service must close its chat connections, so the reader threads shrink
        // back to the set from before.
        controller.destroy();
        Phone.waitFor("the connections closed", 5000, () -> open.containsAll(connections()));
    }

    @Test
    public void savedCredentialsSignInAgainAndRetryReconnects() throws Exception {
        // The first run signs in and leaves. The next Phone must sign in by itself from the saved
        // credentials.
        signedIn().finish();

        Phone phone = new Phone();
        services.add(phone.activity.service());
        Phone.waitFor("signing in on start", 20000, () -> status(phone) == ConnectionService.STATUS_CONNECTED);
        // The disconnect happens while paused, so the resume that follows has to sign in again.
        phone.controller.pause();
        phone.activity.service().disconnect();
        Phone.idle();
        phone.controller.resume();
        Phone.waitFor("signing in on resume", 20000, () -> status(phone) == ConnectionService.STATUS_CONNECTED);

        // Stopping the chat server must bring up the login-error dialog. The finally restarts the
        // server even when the wait fails, so later tests still have one.
        servers("stop", "chat");
        try {
            Phone.waitFor("the connection error dialog", 30000, () -> Phone.dialog() != null);
            assertEquals(String.format(phone.text(R.string.login_error), "alice@localhost"),
                    Phone.message(Phone.dialog()));
        } finally {
            servers("start", "chat");
        }
        // Pressing the dialog's button makes the app retry, which succeeds now that the server is
        // back.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("signing in again", 30000, () -> status(phone) == ConnectionService.STATUS_CONNECTED);
    }

    @Test
    public void lobbyListsPlayersWithStatsAndRegistersAgain() throws Exception {
        Peer bob = waiting("bob");
        Phone phone = phone();
        // A second Peer on the phone's own service records what that service hears, here the
        // register acknowledgements.
        Peer heard = new Peer("alice@localhost", phone.service);
        WaitNetworkActivity lobby = lobby(phone).get();
        int registered = heard.count("ack register 0");
        assertTrue(registered > 0);

        // the row of a listed player shows how long it waits, and its wins and defeats once known
        ListView list = (ListView) lobby.findViewById(R.id.ListView01);
        // Tapping a player and answering no leaves the invitation unsent but starts loading that
        // player's stats.
        tap(lobby, bob);
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        // total_games reaching 0 or more marks the stats as loaded.
        Phone.waitFor("bob's stats", 20000, () -> lobby.playersList.get(0).total_games >= 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.username)).getText().toString());
        // A row shows how long the player has waited as "waiting m:ss".
        assertTrue(((TextView) row.findViewById(R.id.waiting)).getText().toString().matches("waiting \\d+:\\d\\d"));
        assertEquals(String.format(phone.text(R.string.total_games_fmt), 0),
                ((TextView) row.findViewById(R.id.total_games)).getText().toString());
        assertEquals(String.format(phone.text(R.string.typed_games_fmt), 0),
                ((TextView) row.findViewById(R.id.typed_games)).getText().toString());
        // The lobby's own callback is given a stats acknowledgement by hand. "jid:5:3:2" then
        // shows 5 total games and 2 typed games on the row.
        IConnectionCBInterface server = (IConnectionCBInterface) Phone.get(lobby, "mCallback");
        server.onAcknowledge(0, "player_stat", "stats=" + Peer.b64(bob.jid + ":5:3:2"));
        Phone.idle();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(String.format(phone.text(R.string.total_games_fmt), 5),
                ((TextView) row.findViewById(R.id.total_games)).getText().toString());
        assertEquals(String.format(phone.text(R.string.typed_games_fmt), 2),
                ((TextView) row.findViewById(R.id.typed_games)).getText().toString());

        // The lobby registers again by itself after about 10 s, so a new acknowledgement is
        // awaited within 15 s.
        Phone.waitFor("registering again after 10 s", 15000, () -> heard.count("ack register 0") > registered);
        int again = heard.count("ack register 0");
        ((CheckBox) lobby.findViewById(R.id.auto_accept)).performClick();
        // Ticking auto-accept registers again at once.
        Phone.waitFor("registering again with auto-accept", 5000, () -> heard.count("ack register 0") > again);
        bob.service.sendRegisterGame(10, false, false);
        // Registering again makes the server send a fresh list, which now shows alice with 1 as
        // her last field, the auto-accept flag.
        String players = Peer.unb64(bob.awaitArgs("status list").get("list"));
        assertTrue(players, players.matches("alice@localhost \\d+ 1"));
    }

    @Test
    public void invitationsAreRejectedWithdrawnAndAgreed() throws Exception {
        Peer bob = waiting("bob");
        Phone phone = phone();
        ActivityController<WaitNetworkActivity> controller = lobby(phone);
        WaitNetworkActivity lobby = controller.get();
        String alice = Peer.b64("alice@localhost");

        // the game server tells of alice's invitation to bob from before this lobby: it is sent
        // again, and alice waits until she cancels
        Peer heard = new Peer("alice@localhost", phone.service);
        // The server's status is passed straight to the lobby's callback, as if the server had
        // sent it.
        IConnectionCBInterface server = (IConnectionCBInterface) Phone.get(lobby, "mCallback");
        server.onStatus("locks=" + Peer.b64(bob.jid) + " status=req-sent ticket=");
        Phone.idle();
        assertEquals(String.format(phone.text(R.string.wait_accept_invite_fmt), bob.jid), Phone.message(Phone.dialog()));
        assertEquals("req-received", bob.awaitArgs("status locks").get("status"));
        // The phone's service must also hear the req-sent status before Cancel is pressed.
        heard.await("status locks=" + Peer.b64(bob.jid) + " status=req-sent");
        Phone.idle();
        // Pressing the positive button of the waiting dialog cancels the invitation, which bob
        // sees as req-rejected.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("req-rejected", bob.awaitArgs("status locks").get("status"));

        // asked, bob rejects
        tap(lobby, bob);
        assertEquals(String.format(phone.text(R.string.ask_invite_player), bob.jid), Phone.message(Phone.dialog()));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // While the question is out, the lobby shows a ProgressDialog.
        assertTrue(Phone.dialog() instanceof ProgressDialog);
        Map<String, String> asked = bob.awaitArgs("status locks");
        assertEquals("req-received", asked.get("status"));
        assertEquals(alice, asked.get("locks"));
        bob.service.sendInviteTo("alice@localhost", "reject", "");
        // Waits for the progress dialog to give way to the rejection message.
        Phone.waitFor("the rejection", 20000, () -> !(Phone.dialog() instanceof ProgressDialog) && Phone.dialog() != null);
        assertEquals(String.format(phone.text(R.string.rejected_invite_from), bob.jid), Phone.message(Phone.dialog()));
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // asked again, alice cancels
        tap(lobby, bob);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("req-received", bob.awaitArgs("status locks").get("status"));
        // This second press lands on the progress dialog and withdraws the invitation.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("req-rejected", bob.awaitArgs("status locks").get("status"));

        // bob asks: alice hears the ring, is asked and agrees
        Phone.SOUNDS_PLAYED.clear();
        // The sound record was cleared just before, so the ring seen below belongs to this
        // invitation.
        bob.service.sendInviteTo("alice@localhost", "request", "");
        Phone.waitFor("the invitation", 20000, () -> Phone.dialog() != null);
        assertEquals(String.format(phone.text(R.string.invite_from), bob.jid), Phone.message(Phone.dialog()));
        // Slot 0 of the lobby's sound engine holds a player of the ring.
        Object ring = ((Object[]) Phone.get(Phone.get(lobby, "soundEngine"), "mSounds"))[0];
        Phone.waitFor("the ring", 5000, () -> Phone.SOUNDS_PLAYED.contains(Phone.get(ring, "mediaPlayer")));

        // carol asks too: the ring for bob stops, and alice agrees with carol
        Timer bobsRing = (Timer) Phone.get(lobby, "timerRepeatAlrm");
        Peer carol = peer("carol");
        carol.service.sendInviteTo("alice@localhost", "request", "");
        // A new invitation replaces timerRepeatAlrm with a new Timer.
        Phone.waitFor("carol's invitation", 20000, () -> Phone.get(lobby, "timerRepeatAlrm") != bobsRing);
        // The old Timer must have been cancelled, since java.util.Timer throws
        // IllegalStateException when a cancelled timer is given a task.
        assertThrows(IllegalStateException.class, () -> bobsRing.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));
        // Agreeing answers the newest invitation, so the opponent becomes carol rather than bob.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the lobby to close", 20000, lobby::isFinishing);
        // The lobby finishes with result code 2, which the main activity then receives.
        assertEquals(2, shadowOf(lobby).getResultCode());
        give(lobby, phone.controller);
        assertEquals(carol.jid, phone.activity.settings().opponent);
        assertEquals(phone.activity.settings().ticket, approved(carol));
        assertTrue(phone.view.isNetworkRequired());
    }

    @Test
    public void autoAcceptAgreesAtOnce() throws Exception {
        Peer bob = peer("bob");
        Phone phone = phone();
        WaitNetworkActivity lobby = lobby(phone).get();
        ((CheckBox) lobby.findViewById(R.id.auto_accept)).performClick();
        // With auto-accept ticked, an invitation closes the lobby with no dialog.
        bob.service.sendInviteTo("alice@localhost", "request", "");
        Phone.waitFor("the lobby to close", 20000, lobby::isFinishing);
        assertEquals(2, shadowOf(lobby).getResultCode());
        assertNull(Phone.dialog());
        give(lobby, phone.controller);
        assertEquals(phone.activity.settings().ticket, approved(bob));

        // ticked on a lobby that has not reached the service yet (here it never does), the box
        // just changes
        shadowOf(phone.activity.getApplication()).declareActionUnbindable(
                phone.activity.getPackageName() + ".net.IConnectionServiceInterface");
        // This lobby is built after binding to the service action was made to fail, so it never
        // gets the service.
        WaitNetworkActivity opening = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        CheckBox box = (CheckBox) opening.findViewById(R.id.auto_accept);
        // The click must still tick the box, and it must do so without error.
        box.performClick();
        assertTrue(box.isChecked());
    }

    @Test
    public void networkGameIsPlayedToItsEndOnBothPhones() throws Exception {
        String carol = "carol@localhost";
        Peer dave = waiting("dave");
        // The stats of both players are read before the game, so the counts can be compared after
        // it.
        String before = stats(dave, carol + " " + dave.jid);
        Phone phone = phone();
        String ticket = agreed(phone, carol, dave);
        SeaFightLogic own = phone.view.logic();
        // The peer's fleet is kept here as a randomised 10x10 logic of its own. Every answer the
        // peer sends is computed from it.
        SeaFightLogic fleet = new SeaFightLogic(new SeaFightLogicTest.Recorder());
        fleet.createField(10);
        fleet.randomize();

        // carol asked first, so she moves first: a hit, then a miss
        assertTrue(own.canFire());
        phone.waitForBoard(true);
        // The first shot targets the four-cell ship of the peer's fleet, so it must hit.
        Point hit = Phone.shipCell(fleet, 4, 0);
        phone.doubleTap(hit);
        answer(dave, ticket, carol, fleet);
        Phone.waitFor("carol's hit", 10000, () -> own.at(hit.x, hit.y, true) == SeaFightLogic.FIELD_SHOT_HIT);
        Point water = null;
        // The miss target is the first cell from the right in row 9 that is still FIELD_UNKNOWN on
        // the peer's board.
        for (int x = 9; x >= 0 && water == null; x--) {
            if (fleet.at(x, 9, false) == SeaFightLogic.FIELD_UNKNOWN) {
                water = new Point(x, 9);
            }
        }
        Point miss = water;
        Phone.run(1000);
        phone.doubleTap(miss);
        answer(dave, ticket, carol, fleet);
        Phone.waitFor("carol's miss", 10000, () -> own.at(miss.x, miss.y, true) == SeaFightLogic.FIELD_SHOT_MISS);
        // After the miss, the opponent's side may fire.
        assertTrue(phone.view.logicFoe().canFire());
        phone.waitForBoard(false);

        // dave hits carol's ship, then misses: her phone answers from her fleet
        Point mine = Phone.shipCell(own, 4, 0);
        String[] answer = shoot(dave, ticket, mine.x, mine.y);
        assertEquals(Integer.toString(SeaFightLogic.TURN_HIT_SECTION), answer[0]);
        assertEquals(SeaFightLogic.FIELD_SHOT_HIT, own.at(mine.x, mine.y, false));
        Point dry = null;
        // Row 0 is scanned for a cell still FIELD_UNKNOWN, so the peer's second shot misses.
        for (int x = 0; x < 10 && dry == null; x++) {
            if (own.at(x, 0, false) == SeaFightLogic.FIELD_UNKNOWN) {
                dry = new Point(x, 0);
            }
        }
        answer = shoot(dave, ticket, dry.x, dry.y);
        assertEquals(Integer.toString(SeaFightLogic.TURN_MISS), answer[0]);
        Phone.waitFor("carol's turn again", 10000, own::canFire);
        phone.waitForBoard(true);

        // carol sinks dave's fleet
        for (SeaFightLogic.Cruiser c : fleet.cruisers) {
            for (int i = 0; i < c.cells; i++) {
                Point p = Phone.cellOf(c, i);
                if (own.at(p.x, p.y, true) == SeaFightLogic.FIELD_UNKNOWN) {
                    phone.doubleTap(p);
                    answer(dave, ticket, carol, fleet);
                    Phone.waitFor("carol's hit", 10000, () -> own.at(p.x, p.y, true) == SeaFightLogic.FIELD_SHOT_HIT);
                }
            }
        }
        Phone.waitFor("the end dialog", 10000,
                () -> Phone.dialog() != null && Phone.dialog().findViewById(R.id.text_endcondition) != null);
        assertEquals(phone.text(R.string.win),
                ((TextView) Phone.dialog().findViewById(R.id.text_endcondition)).getText().toString());
        // The player's 21 moves include her single miss, and the peer's two moves are its hit and
        // its miss.
        assertEquals(21, own.moves);
        assertEquals(2, phone.view.logicFoe().moves);

        // dave's phone sees the same boards, and the game server counts the game
        dave.service.sendMessage(ticket, "sync");
        Map<String, String> boards = dave.awaitArgs("play ");
        String[] davesBoard = boards.get("field_o2m").split("/");
        assertEquals("2", davesBoard[0]);
        // The second part of the peer's board splits into 10 pieces on '-'.
        assertEquals(10, davesBoard[1].split("-").length);
        String[] carolsBoard = boards.get("field_m2o").split("/");
        assertEquals("21", carolsBoard[0]);
        // Row y of the player's board is part 2 + y, so for y = 3 it is part 5; 3 marks the hit
        // and 4 the miss.
        assertEquals('3', carolsBoard[2 + mine.y].charAt(mine.x));
        assertEquals('4', carolsBoard[2 + dry.y].charAt(dry.x));
        // Split on spaces and colons, "a:1:2:0 b:3:4:1" gives eight pieces. Index 2 is then the
        // first player's second number and index 7 the second player's third.
        String[] was = before.split("[ :]");
        String[] now = stats(dave, carol + " " + dave.jid).split("[ :]");
        assertEquals(Integer.parseInt(was[2]) + 1, Integer.parseInt(now[2])); // carol's wins
        assertEquals(Integer.parseInt(was[7]) + 1, Integer.parseInt(now[7])); // dave's defeats
    }

    @Test
    public void opponentGoneShowsOpponentLost() throws Exception {
        Peer bob = waiting("bob");
        Phone phone = phone();
        agreed(phone, "alice@localhost", bob);
        // The peer leaves right after the game is agreed, so the player's next shot finds no
        // opponent.
        bob.service.disconnect();
        Phone.run(1000);
        phone.waitForBoard(true);
        phone.doubleTap(new Point(0, 0));
        Phone.waitFor("the opponent-lost dialog", 20000, () -> Phone.dialog() != null);
        assertEquals(phone.text(R.string.opponent_lost), Phone.message(Phone.dialog()));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Closing the dialog leads to a new setup.
        Phone.waitFor("a new setup", 5000, () -> phone.mode() == SeaFightView.MODE_SETUP);
    }
}
