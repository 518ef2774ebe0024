package tiponserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * TiponServer: a small working stand-in for the app's backend, which can't be had here. All state
 * is in memory. It answers the REST routes under /api (JDK HttpServer, routes in Api), GeoNames'
 * childrenJSON (from geonames.txt beside this file) and the socket.io events (netty-socketio, a
 * client authenticates with the query parameter "token", its access token).
 * <p>
 * Addresses come from the system properties the app's Routes reads: "tipon.server" (default
 * http://127.0.0.1:8480) and "tipon.socket" (default http://127.0.0.1:8481).
 * <p>
 * Buying tokens (/tokens/expert) is a billing stand-in: a purchase stays unpaid (declined, "001")
 * unless a test calls {@link #markNextPurchasePaid()}, or sets another result with
 * {@link #answerNextPurchase(String)}.
 * <p>
 * Run by a person: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=tiponserver.TiponServer
 * Used by tests: {@code @ClassRule public static ExternalResource server = TiponServer.rule();}
 * and {@link #get()} for the running instance.
 */
public class TiponServer {

    public static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    /** A one-pixel grey PNG: the picture of users without one, and the preview of a paid snap. */
    static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    public static class User {
        public final String uid = id();
        public String name, username, email, state = "", description = "", deviceKey, facebookToken, deviceId;
        public String pictureUid = "default";
        String passwordHash, confirmCode;
        public boolean confirmed, usernameChanged = true, online;
        public int price;
        public long amount, earned, spent, bought;
        public Map<String, Object> personalInfo, paymentCard, shoppingCard;
        public final KeyPair keys = newKeyPair();
        /** Socket events kept until the user connects and asks for them with sendMeEvents. */
        public final List<Object[]> pending = new ArrayList<>();
    }

    /** An uploaded file: a chat photo, snap, audio or video, a gallery item, a profile picture. */
    public static class Media {
        public final String uid = id();
        public String owner, kind, gallery = "", to, type, description = "";
        public int cost, destroy, duration, tipsCount, tipsAmount;
        public byte[] bytes, thumbnail;
        public final long date = System.currentTimeMillis();
        public final Set<String> buyers = new HashSet<>();
    }

    /** A token transfer: opened by a start call, moved by its commit. */
    public static class Tx {
        public final String uid = id();
        public String kind, from, to, target, type;
        public long amount, date = System.currentTimeMillis();
        public int destroy;
        public boolean committed;
    }

    public static class Stream {
        public final String uid = id(), sessionId = "session-" + id(), sessionToken = "token-" + id();
        public String owner, title, type;
        public long tokens, date = System.currentTimeMillis();
        public int viewers;
        public boolean live = true;
        public Media image;
        public final Set<String> members = new HashSet<>(), banned = new HashSet<>(), erased = new HashSet<>(), paid = new HashSet<>();
    }

    /** A chat message, kept so that msgReceived and msgSeen can reach its sender. */
    public static class Message {
        public final String uid = id();
        public String from, to, event;
    }

    private static TiponServer running;

    public final String base;
    public final int httpPort, socketPort;
    public final KeyPair serverKeys = newKeyPair();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Relation of a to b as a sees it, keyed "a|b": Friends, Invited, Waiting or Blocked. */
    public final Map<String, String> relations = new HashMap<>();
    public final Map<String, String> inviteMessages = new HashMap<>();
    public final Map<String, Media> media = new HashMap<>();
    public final Map<String, Tx> transactions = new LinkedHashMap<>();
    public final Map<String, Stream> streams = new LinkedHashMap<>();
    public final Map<String, Message> messages = new HashMap<>();
    public final List<Http.Req> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> crashReports = new ArrayList<>(), reports = new ArrayList<>(), mails = new ArrayList<>();
    final Map<String, String> tokens = new HashMap<>();
    /** The lowest app version the server still serves (/version/android). */
    public volatile int minVersion = 1;
    /** Sign-in stand-in: the e-mail Facebook tells for a person's access token, when it tells one. */
    public final Map<String, String> facebookEmails = new java.util.concurrent.ConcurrentHashMap<>();
    private String nextPurchase = "001";
    private final HttpServer http;
    private final ExecutorService executor;
    private final SocketIOServer io;

    TiponServer() throws Exception {
        URI httpUri = URI.create(System.getProperty("tipon.server", "http://127.0.0.1:8480"));
        URI socketUri = URI.create(System.getProperty("tipon.socket", "http://127.0.0.1:8481"));
        base = System.getProperty("tipon.server", "http://127.0.0.1:8480");
        httpPort = httpUri.getPort();
        socketPort = socketUri.getPort();
        Media avatar = new Media();
        avatar.owner = "";
        avatar.kind = "avatar";
        avatar.bytes = PLACEHOLDER;
        avatar.type = "image/png";
        media.put("default", avatar);

        Http routes = new Http(this);
        new Api(this, routes);
        http = HttpServer.create(new InetSocketAddress(httpUri.getHost(), httpPort), 0);
        http.createContext("/", routes);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);

        Configuration config = new Configuration();
        config.setHostname(socketUri.getHost());
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> {
            synchronized (this) {
                return tokens.containsKey(data.getSingleUrlParam("token"));
            }
        });
        io = new SocketIOServer(config);
        Sockets.listen(this, io);
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized TiponServer start() {
        if (running == null) {
            try {
                TiponServer server = new TiponServer();
                server.http.start();
                running = server;
                server.io.start();
            } catch (Exception e) {
                stop();
                throw new IllegalStateException("TiponServer could not start", e);
            }
        }
        return running;
    }

    public static synchronized TiponServer get() {
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.executor.shutdownNow();
        running.io.stop();
        running = null;
    }

    /** A JUnit rule that starts the server before the tests and stops it after them. */
    public static ExternalResource rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static void main(String[] args) throws InterruptedException {
        TiponServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(TiponServer::stop));
        System.out.println("TiponServer: REST on " + server.base + "/api, socket.io on port " + server.socketPort);
        Thread.currentThread().join();
    }

    // ---- what tests may call ----

    /** Billing stand-in: the next /tokens/expert purchase is paid. */
    public synchronized void markNextPurchasePaid() {
        answerNextPurchase("000");
    }

    /** Billing stand-in: the result code of the next purchase ("307" card data invalid, "585" card expired...). */
    public synchronized void answerNextPurchase(String errorCode) {
        nextPurchase = errorCode;
    }

    synchronized String takePurchaseAnswer() {
        String answer = nextPurchase;
        nextPurchase = "001";
        return answer;
    }

    public synchronized User user(String usernameOrUid) {
        for (User u : users.values()) if (u.username.equals(usernameOrUid) || u.uid.equals(usernameOrUid)) return u;
        return null;
    }

    /** The relation of a to b as a sees it: Friends, Invited, Waiting, Blocked or None. */
    public synchronized String relation(String a, String b) {
        String r = relations.get(user(a).uid + "|" + user(b).uid);
        return r == null ? "None" : r;
    }

    /** Requests received whose path ends with the given text. */
    public List<Http.Req> requests(String method, String pathEnd) {
        List<Http.Req> out = new ArrayList<>();
        for (Http.Req r : requests) if (r.method.equals(method) && r.path.endsWith(pathEnd)) out.add(r);
        return out;
    }

    // ---- shared logic ----

    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of the app's SimplexOne.decrypt: inserts three random letters at each of its
     * fixed positions, in the same order. Users' keys travel in this form.
     */
    static String obfuscate(String text) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder b = new StringBuilder(text);
        for (int at : new int[]{0x1D, 0x41, 0xD7, 0x16B}) {
            for (int i = 0; i < 3; i++) b.insert(at + i, letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return b.toString();
    }

    static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    static String privateKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
    }

    synchronized User userByAuthorization(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String uid = tokens.get(authorization.substring(7).trim());
        return uid == null ? null : users.get(uid);
    }

    String login(User u) {
        String token = id();
        tokens.put(token, u.uid);
        return token;
    }

    String pictureUrl(User u) {
        return base + "/api/photos/" + u.pictureUid;
    }

    String rel(User a, User b) {
        return relations.get(a.uid + "|" + b.uid);
    }

    void setRel(User a, User b, String value) {
        if (value == null) relations.remove(a.uid + "|" + b.uid);
        else relations.put(a.uid + "|" + b.uid, value);
    }

    void befriend(User a, User b) {
        setRel(a, b, "Friends");
        setRel(b, a, "Friends");
        inviteMessages.remove(a.uid + "|" + b.uid);
        inviteMessages.remove(b.uid + "|" + a.uid);
    }

    List<User> friendsOf(User u) {
        List<User> out = new ArrayList<>();
        for (User x : users.values()) if ("Friends".equals(rel(u, x))) out.add(x);
        return out;
    }

    boolean blockedEitherWay(User a, User b) {
        return "Blocked".equals(rel(a, b)) || "Blocked".equals(rel(b, a));
    }

    Tx open(String kind, User from, User to, long amount, String target, String type) {
        Tx tx = new Tx();
        tx.kind = kind;
        tx.from = from == null ? "" : from.uid;
        tx.to = to == null ? "" : to.uid;
        tx.amount = amount;
        tx.target = target;
        tx.type = type;
        transactions.put(tx.uid, tx);
        return tx;
    }

    /** Moves an open transfer's tokens; false when the payer's wallet is short. */
    boolean commit(Tx tx) {
        User from = users.get(tx.from), to = users.get(tx.to);
        if (tx.committed) return true;
        if (from == null || to == null || from.amount < tx.amount) return false;
        from.amount -= tx.amount;
        from.spent += tx.amount;
        to.amount += tx.amount;
        to.earned += tx.amount;
        tx.committed = true;
        tx.date = System.currentTimeMillis();
        push(to, "tokensTransferred", map("uid", tx.uid, "from", from.uid, "received", String.valueOf(tx.amount)), true);
        return true;
    }

    boolean online(User u) {
        return !io.getRoomOperations(u.uid).getClients().isEmpty();
    }

    /** Sends a socket event to the user, or keeps it for sendMeEvents when queue is set. */
    void push(User u, String event, Map<String, Object> data, boolean queue) {
        data.putIfAbsent("date", System.currentTimeMillis());
        if (online(u)) io.getRoomOperations(u.uid).sendEvent(event, data);
        else if (queue) u.pending.add(new Object[]{event, data});
    }

    void pushEvent(User to, String service, User from) {
        push(to, "pushEvent", map("service", service, "user", from.username, "uid", from.uid), true);
    }

    /** Sends the kept events dated after the given time, then forgets all kept events. */
    void sendPending(User u, long after) {
        for (Iterator<Object[]> it = u.pending.iterator(); it.hasNext(); ) {
            Object[] e = it.next();
            @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) e[1];
            if (((Number) data.get("date")).longValue() > after) io.getRoomOperations(u.uid).sendEvent((String) e[0], data);
            it.remove();
        }
    }

    /** Socket plumbing: a listener that runs with the event's authenticated user, under the lock. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void on(String event, BiConsumer<User, Map<String, Object>> listener) {
        io.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (this) {
                User u = socketUser(client);
                if (u != null) listener.accept(u, data == null ? new HashMap<>() : (Map<String, Object>) data);
            }
        });
    }

    synchronized User socketUser(SocketIOClient client) {
        String uid = tokens.get(client.getHandshakeData().getSingleUrlParam("token"));
        return uid == null ? null : users.get(uid);
    }
}
