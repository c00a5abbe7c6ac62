/*
 * Stand-in for the SeaFight game server, ztlabs.seafight@gmail.com, which cannot be had here.
 * It logs in to the chat server (prosody on 127.0.0.1:5222, see stubs/prosody.cfg.lua) and answers
 * the clients' net_command messages as ../shared/protocol.md reads them off the client code:
 * presence, lobby, player_stat, invites and the proxy of a game. All state is in memory.
 *
 *     java -cp smack-3.2.1.jar stubs/GameServer.java PASSWORD
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class GameServer {
    private static final String USER = "ztlabs.seafight";
    private static final String DOMAIN = "gmail.com";

    /** A player waiting in the lobby for a board. */
    static class Waiting {
        String board; // cells:corners
        boolean autoAccept;
        long since;
    }

    /** A game agreed between two players: the server keeps what each learned of the other's fleet. */
    static class Game {
        String ticket;
        String[] players = new String[2];
        int cells;
        String turn;
        Map<String, int[][]> shots = new HashMap<>(); // a player's shots on the other's board
        Map<String, List<String>> sunk = new HashMap<>(); // a player's sunk ships
        Map<String, Integer> moves = new HashMap<>();
        boolean over;

        String other(String player) {
            return players[0].equals(player) ? players[1] : players[0];
        }
    }

    private final XMPPConnection connection;
    private final Map<String, Waiting> lobby = new LinkedHashMap<>();
    private final Map<String, String> requests = new HashMap<>(); // asker -> asked
    private final Map<String, Boolean> busy = new HashMap<>();
    private final Map<String, Integer> boardOf = new HashMap<>();
    private final Map<String, Game> games = new HashMap<>();
    private final Map<String, int[]> stats = new HashMap<>(); // games, wins, defeats
    private final Map<String, Boolean> online = new HashMap<>();
    private final Random random = new Random();

    GameServer(XMPPConnection connection) {
        this.connection = connection;
    }

    public static void main(String[] args) throws Exception {
        SmackConfiguration.setPacketReplyTimeout(10000);
        while (true) {
            try {
                ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
                config.setSASLAuthenticationEnabled(false);
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                config.setNotMatchingDomainCheckEnabled(false); // one certificate, CN=localhost, serves both hosts
                config.setReconnectionAllowed(false);
                XMPPConnection connection = new XMPPConnection(config);
                connection.connect();
                connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
                GameServer server = new GameServer(connection);
                connection.addPacketListener(server::onPresence, new PacketTypeFilter(Presence.class));
                connection.addPacketListener(server::onMessage, new MessageTypeFilter(Message.Type.chat));
                connection.login(USER, args[0], "server");
                connection.sendPacket(new Presence(Presence.Type.available));
                System.out.println("game server ready");
                while (connection.isConnected()) {
                    Thread.sleep(500);
                }
                System.out.println("connection lost");
            } catch (Exception e) {
                System.out.println("cannot connect: " + e);
            }
            Thread.sleep(1000);
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    private void send(String to, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setBody("net_command " + body);
        connection.sendPacket(m);
    }

    /** Accepts every subscription and subscribes back, so that it sees players come and go. */
    private synchronized void onPresence(Packet packet) {
        Presence p = (Presence) packet;
        String from = StringUtils.parseBareAddress(p.getFrom()).toLowerCase();
        if (p.getType() == Presence.Type.subscribe) {
            Presence ok = new Presence(Presence.Type.subscribed);
            ok.setTo(from);
            connection.sendPacket(ok);
            Presence back = new Presence(Presence.Type.subscribe);
            back.setTo(from);
            connection.sendPacket(back);
        } else if (p.getType() == Presence.Type.available) {
            online.put(from, true);
        } else if (p.getType() == Presence.Type.unavailable) {
            online.put(from, false);
            leave(from);
        }
    }

    private synchronized void onMessage(Packet packet) {
        Message m = (Message) packet;
        String body = m.getBody();
        if (body == null || !body.startsWith("net_command ")) {
            return;
        }
        String from = StringUtils.parseBareAddress(m.getFrom()).toLowerCase();
        online.put(from, true);
        String[] words = body.split(" ");
        if (words.length < 3 || !words[2].equals("cmd")) {
            return;
        }
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 3; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            args.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
        }
        try {
            switch (words[1]) {
                case "register": register(from, args.get("info")); break;
                case "unregister": leave(from); send(from, "unregister ack 0 ok"); break;
                case "player_stat": playerStat(from, args.get("list")); break;
                case "invite": invite(from, args.get("action"), args.get("to")); break;
                case "proxy": proxy(from, args); break;
                default: send(from, words[1] + " ack 400 unknown command");
            }
        } catch (RuntimeException e) {
            send(from, words[1] + " ack 400 bad command");
        }
    }

    /** info=1:cells:corners:autoaccept */
    private void register(String from, String info) {
        String[] f = info.split(":");
        Waiting w = lobby.get(from);
        if (w == null) {
            w = new Waiting();
            w.since = System.currentTimeMillis();
            lobby.put(from, w);
        }
        w.board = f[1] + ":" + f[2];
        w.autoAccept = f[3].equals("1");
        boardOf.put(from, Integer.parseInt(f[1]));
        send(from, "register ack 0 ok");
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Waiting> e : lobby.entrySet()) {
            String jid = e.getKey();
            if (!jid.equals(from) && e.getValue().board.equals(w.board) && !busy.getOrDefault(jid, false)) {
                long secs = (System.currentTimeMillis() - e.getValue().since) / 1000;
                list.add(jid + " " + secs + " " + (e.getValue().autoAccept ? 1 : 0));
            }
        }
        send(from, "status cmd list=" + b64(String.join(",", list)));
    }

    private void playerStat(String from, String list) {
        List<String> out = new ArrayList<>();
        for (String jid : unb64(list).split("[\\s,]+")) {
            if (!jid.isEmpty()) {
                int[] s = stats.getOrDefault(StringUtils.parseBareAddress(jid).toLowerCase(), new int[3]);
                out.add(jid + ":" + s[0] + ":" + s[1] + ":" + s[2]);
            }
        }
        send(from, "player_stat ack 0 stats=" + b64(String.join(" ", out)));
    }

    private void status(String to, String peer, String status, String ticket) {
        send(to, "status cmd locks=" + b64(peer) + " status=" + status + " ticket=" + ticket);
    }

    private void invite(String from, String action, String to) {
        String peer = to == null ? "" : StringUtils.parseBareAddress(unb64(to)).toLowerCase();
        switch (action) {
            case "lock": busy.put(from, true); break;
            case "unlock": busy.put(from, false); break;
            case "request":
                if (from.equals(requests.get(peer))) {
                    requests.remove(peer);
                    requests.remove(from);
                    Game g = new Game();
                    g.ticket = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    g.players[0] = peer; // the one who asked first moves first
                    g.players[1] = from;
                    g.turn = peer;
                    g.cells = boardOf.getOrDefault(peer, 10);
                    for (String p : g.players) {
                        g.shots.put(p, new int[g.cells][g.cells]);
                        g.sunk.put(p, new ArrayList<>());
                        g.moves.put(p, 0);
                        lobby.remove(p);
                        busy.put(p, false);
                    }
                    games.put(g.ticket, g);
                    status(peer, from, "req-approved", g.ticket);
                    status(from, peer, "req-approved", g.ticket);
                } else {
                    requests.put(from, peer);
                    status(peer, from, "req-received", "");
                    status(from, peer, "req-sent", "");
                }
                break;
            case "reject":
                requests.remove(from);
                if (from.equals(requests.get(peer))) {
                    requests.remove(peer);
                }
                status(peer, from, "req-rejected", "");
                break;
            default:
                send(from, "invite ack 400 unknown action");
                return;
        }
        send(from, "invite ack 0 ok");
    }

    /** A player leaves the lobby: whoever had a pending invitation with it hears it is gone. */
    private void leave(String player) {
        lobby.remove(player);
        busy.remove(player);
        String asked = requests.remove(player);
        if (asked != null) {
            status(asked, player, "gone", "");
        }
        for (String asker : new ArrayList<>(requests.keySet())) {
            if (player.equals(requests.get(asker))) {
                requests.remove(asker);
                status(asker, player, "gone", "");
            }
        }
    }

    /** moves/ships/rows: what one player's board holds of the other's shots. */
    private String field(Game g, String owner) {
        int[][] shots = g.shots.get(g.other(owner));
        StringBuilder f = new StringBuilder(g.moves.get(owner) + "/" + String.join("-", g.sunk.get(owner)));
        for (int y = 0; y < g.cells; y++) {
            f.append('/');
            for (int x = 0; x < g.cells; x++) {
                f.append(shots[x][y]);
            }
        }
        return f.toString();
    }

    private void proxy(String from, Map<String, String> args) {
        Game g = games.get(args.get("ticket"));
        if (g == null || !(g.players[0].equals(from) || g.players[1].equals(from))
                || !online.getOrDefault(g.other(from), false)) {
            send(from, "proxy ack 403 gone");
            return;
        }
        String other = g.other(from);
        if (args.containsKey("sync")) {
            send(from, "play cmd turn=" + b64(g.turn) + " field_o2m=" + field(g, from) + " field_m2o=" + field(g, other));
        } else if (args.containsKey("ready")) {
            send(from, "play cmd turn=" + b64(g.turn));
        } else if (args.containsKey("request")) {
            String[] xy = args.get("request").split(",");
            g.shots.get(from)[Integer.parseInt(xy[0])][Integer.parseInt(xy[1])] = 7;
            send(other, "play cmd turn=" + b64(from) + " request=" + args.get("request"));
        } else if (args.containsKey("answer")) {
            // the target's verdict on the other's shot: code,x,y,value
            String[] a = args.get("answer").split(",");
            int code = Integer.parseInt(a[0]), x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]);
            int[][] shots = g.shots.get(other);
            shots[x][y] = Integer.parseInt(a[3]);
            if (code != 4 && code != 5 && code != 6) {
                g.moves.merge(other, 1, Integer::sum);
            }
            if (code == 3) {
                g.sunk.get(from).add(ship(shots, g.cells, x, y));
            }
            if (code == 7) {
                g.turn = from;
            }
            send(other, "play cmd turn=" + b64(g.turn) + " answer=" + args.get("answer"));
            if (!g.over && g.sunk.get(from).size() == 10) {
                g.over = true;
                count(other, 1);
                count(from, 2);
            }
        }
    }

    private void count(String player, int winOrDefeat) {
        int[] s = stats.computeIfAbsent(player, k -> new int[3]);
        s[0]++;
        s[winOrDefeat]++;
    }

    /** The sunk ship through (x,y): the run of hits along the row or the column. */
    private static String ship(int[][] shots, int cells, int x, int y) {
        int x1 = x, x2 = x, y1 = y, y2 = y;
        while (x1 > 0 && shots[x1 - 1][y] == 3) x1--;
        while (x2 < cells - 1 && shots[x2 + 1][y] == 3) x2++;
        while (y1 > 0 && shots[x][y1 - 1] == 3) y1--;
        while (y2 < cells - 1 && shots[x][y2 + 1] == 3) y2++;
        boolean vertical = y2 - y1 > x2 - x1;
        int size = vertical ? y2 - y1 + 1 : x2 - x1 + 1;
        return (vertical ? 1 : 0) + ",0," + size + "," + (vertical ? x : x1) + "," + (vertical ? y1 : y);
    }
}
