package com.sellevo.seafight;

import com.sellevo.seafight.net.ConnectionService;
import com.sellevo.seafight.net.IConnectionCBInterface;
import com.sellevo.seafight.net.IConnectionServiceInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The other phone of a network game: a second ConnectionService that the test drives, hearing what
 * the game server sends it.
 */
public class Peer extends IConnectionCBInterface.Stub {
    public static final String PASSWORD = "secret";

    public final String jid;
    public final IConnectionServiceInterface service;
    private final List<String> heard = new ArrayList<String>();

    /** Signs in as user@localhost and waits until the game server is there. */
    public Peer(String user) throws Exception {
        this(user + "@localhost", Robolectric.setupService(ConnectionService.class));
        service.connect(jid, PASSWORD);
        Phone.waitFor(jid + " to sign in", 20000, () -> status() == ConnectionService.STATUS_CONNECTED);
        Phone.waitFor("the game server", 20000, () -> available(ConnectionService.SFBOT_JID));
    }

    /** Listens to what a phone's own service hears. */
    public Peer(String jid, ConnectionService of) throws Exception {
        this.jid = jid;
        service = IConnectionServiceInterface.Stub.asInterface(of.onBind(null));
        service.registerCallback(this);
    }

    /** How many heard messages start with the prefix. */
    public int count(String prefix) {
        synchronized (heard) {
            int n = 0;
            for (String h : heard) {
                n += h.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }

    int status() {
        try {
            return service.status();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean available(String who) {
        try {
            return service.isAvailable(who);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String unb64(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** The key=value pairs of a message body. */
    public static Map<String, String> args(String body) {
        Map<String, String> args = new HashMap<String, String>();
        for (String pair : body.split(" ")) {
            int eq = pair.indexOf('=');
            args.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return args;
    }

    /** Waits for the next message heard that starts with the prefix, and takes it. */
    public String await(String prefix) {
        String[] found = {null};
        Phone.waitFor(jid + " to hear " + prefix, 20000, () -> {
            synchronized (heard) {
                for (String h : heard) {
                    if (h.startsWith(prefix)) {
                        heard.remove(h);
                        found[0] = h;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Takes a status or play message from the game server: its key=value pairs. */
    public Map<String, String> awaitArgs(String prefix) {
        String line = await(prefix);
        return args(line.substring(line.indexOf(' ') + 1));
    }

    public void onStatus(String content) {
        hear("status " + content);
    }

    public void onAcknowledge(int code, String cmd, String tag) {
        hear("ack " + cmd + " " + code + " " + tag);
    }

    public void onPlay(String content) {
        hear("play " + content);
    }

    public void onStatusChange(int id, int status, int xmppcode) {
    }

    public void onMessage(String resource, String content) {
    }

    public void onPresenceChanged(String who, String presence) {
    }

    private void hear(String line) {
        synchronized (heard) {
            heard.add(line);
        }
    }
}
