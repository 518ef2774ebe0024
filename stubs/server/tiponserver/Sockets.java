/*
 * Wires the app's socket.io events onto the in-memory server: each connection joins a room named
 * by its user's uid, and online clears only when the last client in that room leaves. Text
 * messages go only between Friends and are stored, so msgReceived and msgSeen can route back to
 * the sender. Stream tokens move in two steps: a proposal opens a transfer, and the payer's commit
 * moves the tokens and notifies both users.
 */
package tiponserver;

import com.corundumstudio.socketio.SocketIOServer;

import java.util.Map;

import static tiponserver.TiponServer.map;

/**
 * Part of the backend stand-in (see TiponServer): the socket.io events the app emits. Each client
 * joins a room named by its user's uid; events for a user who is not connected are kept until the
 * user asks with sendMeEvents.
 */
final class Sockets {

    private Sockets() {
    }

    static void listen(final TiponServer s, SocketIOServer io) {
        io.addConnectListener(client -> {
            TiponServer.User u = s.socketUser(client);
            if (u != null) client.joinRoom(u.uid);
        });
        io.addDisconnectListener(client -> {
            synchronized (s) {
                TiponServer.User u = s.socketUser(client);
                if (u != null && io.getRoomOperations(u.uid).getClients().size() <= 1) u.online = false;
            }
        });
        s.on("setOnline", (u, d) -> u.online = true);
        s.on("setOffline", (u, d) -> u.online = false);
        s.on("imNew", (u, d) -> {
            for (TiponServer.User friend : s.friendsOf(u)) s.pushEvent(friend, "getContacts", u);
        });
        s.on("sendMeEvents", (u, d) -> s.sendPending(u, number(d.get("after"))));

        s.on("msgText", (u, d) -> {
            TiponServer.User to = s.users.get(String.valueOf(d.get("to")));
            if (to == null || !"Friends".equals(s.rel(u, to))) return;
            TiponServer.Message m = message(s, u, to, "msgText");
            s.push(to, "msgText", map("uid", m.uid, "from", u.uid, "to", to.uid, "text", d.get("text")), true);
            s.push(u, "msgSend", map("id_check", d.get("id"), "uid", m.uid, "to", to.uid), true);
        });
        receipt(s, "msgReceived");
        receipt(s, "msgSeen");
        relay(s, "isOnAction");
        relay(s, "onActionStop");
        s.on("acceptStream", (u, d) -> {
            TiponServer.User to = s.users.get(String.valueOf(d.get("to")));
            if (to != null) s.push(to, "pushEvent", map("service", "acceptStream", "from", u.uid, "uid", d.get("uid"),
                    "accept", d.get("accept"), "reason", d.get("reason")), true);
        });

        s.on("proposeStreamTokens", (u, d) -> {
            TiponServer.Stream stream = s.streams.get(String.valueOf(d.get("to")));
            long amount = number(d.get("amount"));
            boolean ok = stream != null && amount > 0 && u.amount >= amount;
            String uid = ok ? s.open("stream", u, s.users.get(stream.owner), amount, stream.uid, "stream").uid : "";
            s.push(u, "tokensStreamProposed", map("success", ok, "uid", uid, "id_check", d.get("id")), false);
        });
        s.on("commitStreamTokens", (u, d) -> {
            TiponServer.Tx tx = s.transactions.get(String.valueOf(d.get("trans_uid")));
            if (tx == null || !tx.from.equals(u.uid)) return;
            if (!s.commit(tx)) {
                s.push(u, "tokensStreamCommitConflict", map("id_check", d.get("id_check"), "uid", tx.uid), false);
                return;
            }
            s.push(u, "tokensStreamCommited", map("id_check", d.get("id_check"), "uid", tx.uid, "transferred", tx.amount), false);
            s.push(s.users.get(tx.to), "tokensStreamTransferred", map("uid", tx.uid, "from", u.uid, "received", String.valueOf(tx.amount)), false);
        });
    }

    static TiponServer.Message message(TiponServer s, TiponServer.User from, TiponServer.User to, String event) {
        TiponServer.Message m = new TiponServer.Message();
        m.from = from.uid;
        m.to = to.uid;
        m.event = event;
        s.messages.put(m.uid, m);
        return m;
    }

    /** msgReceived and msgSeen {uid} from a message's receiver go back to its sender. */
    private static void receipt(final TiponServer s, final String event) {
        s.on(event, (u, d) -> {
            TiponServer.Message m = s.messages.get(String.valueOf(d.get("uid")));
            if (m != null && m.to.equals(u.uid)) s.push(s.users.get(m.from), event, map("uid", m.uid, "from", u.uid), true);
        });
    }

    /** Typing and recording states {to, event} reach the other user while connected. */
    private static void relay(final TiponServer s, final String event) {
        s.on(event, (u, d) -> {
            TiponServer.User to = s.users.get(String.valueOf(d.get("to")));
            if (to != null && "Friends".equals(s.rel(u, to))) s.push(to, event, map("from", u.uid, "event", d.get("event")), false);
        });
    }

    static long number(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
