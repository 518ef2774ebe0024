/*
 * Registers the backend's HTTP routes on the given Http router in its constructor, and answers
 * them from the state held by the shared TiponServer: users, login tokens, transactions, media,
 * streams, mails and reports. Each handler reads a Req and does one of three things: returns a map
 * built with TiponServer.map, returns Raw bytes with a content type, or throws Fail with a status
 * code and a reply body. Buying content, a profile or stream access, and tipping, take two calls.
 * One route opens a Tx with TiponServer.open. A later committed route applies the effect only when
 * TiponServer.commit returns true for a Tx that myTx matched to the caller and the kind. The
 * GeoNames rows are read once at construction, from the class resource or else a file path, and
 * answer /childrenJSON.
 */
package tiponserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import tiponserver.Http.Fail;
import tiponserver.Http.Raw;
import tiponserver.Http.Req;
import tiponserver.TiponServer.Media;
import tiponserver.TiponServer.Stream;
import tiponserver.TiponServer.Tx;
import tiponserver.TiponServer.User;

import static tiponserver.TiponServer.map;

/**
 * Part of the backend stand-in (see TiponServer): the REST routes the app calls, with the keys its
 * handlers read. Replies carry "service", "msg": {"msg"} and "data" as each caller expects.
 */
final class Api {

    /** Token packs of /tokens/expert, by "opt". */
    private static final long[] PACKS = {0, 220, 570, 920, 1895, 3795, 7595};
    private static final int PAGE = 20;

    private final TiponServer s;
    private final List<String[]> geonames = new ArrayList<>();

    Api(TiponServer server, Http h) throws IOException {
        s = server;
        loadGeonames();
        String a = "/api";
        h.on("GET", "/childrenJSON", this::geoChildren);

        // Account
        h.on("POST", a + "/register", this::register);
        h.on("GET", a + "/users/confirm/{code}", this::confirm);
        h.on("POST", a + "/login", r -> loginReply(r, userByLogin(r)));
        h.on("GET", a + "/login/facebook", this::facebook);
        h.on("POST", a + "/logout", r -> {
            s.tokens.remove(r.authorization == null ? "" : r.authorization.replace("Bearer ", "").trim());
            return map("service", "logout", "msg", msg("Success"));
        });
        h.on("GET", a + "/users/email/{email}/available", r -> {
            User u = byEmail(r.s("email"));
            return map("service", "emailAvailable", "data", map("exist", u != null, "confirmed", u != null && u.confirmed));
        });
        h.on("POST", a + "/users/forgotpass", r -> {
            User u = byEmail(r.s("email"));
            if (u != null) mail(u, "reset", TiponServer.id());
            return map("service", "forgotpass", "data", map("emailFound", u != null, "emailSended", u != null, "registered", u != null && u.confirmed));
        });
        h.on("PUT", a + "/send-mail", r -> {
            User u = byEmail(r.s("email"));
            boolean send = u != null && !u.confirmed;
            if (send) mail(u, "confirm", u.confirmCode);
            return map("service", "send-mail", "data", map("message", send ? "success" : "not sent"));
        });
        h.on("GET", a + "/version/android", r -> map("service", "version", "min", s.minVersion));
        h.on("GET", a + "/public_key", r -> map("service", "publicKey", "msg", msg("Success"), "data", map("pub_key", TiponServer.publicKey(s.serverKeys))));
        h.on("POST", a + "/errors/android", r -> {
            s.crashReports.add(map("user", r.user == null ? "" : r.user.uid, "report", r.body));
            return map("service", "errorAndroid", "msg", msg("Created"));
        });
        h.on("POST", a + "/users/register/device", r -> {
            r.me().deviceKey = r.s("key");
            return map("service", "registerDevice", "msg", msg("Success"));
        });

        // Profile
        h.on("GET", a + "/users/self", r -> map("service", "selfUser", "msg", msg("Success"), "data", self(r.me())));
        h.on("PUT", a + "/users/profile", r -> {
            User u = r.me();
            if (r.body.containsKey("price")) u.price = (int) r.n("price");
            if (r.body.containsKey("state")) u.state = r.s("state");
            return map("service", "updateProfile", "msg", msg("OK"), "data", map("price", u.price, "state", u.state));
        });
        h.on("PUT", a + "/users/profile/photo", this::profilePhoto);
        h.on("PUT", a + "/users/username", this::changeUsername);
        h.on("GET", a + "/users/username/{user}/available", r -> map("service", "usernameAvailable", "data", map("exist", s.user(r.s("user")) != null)));
        h.on("GET", a + "/users/profile/personal_info", r -> personalInfo(r.me()));
        h.on("POST", a + "/users/profile/personal_info", r -> {
            r.me().personalInfo = decrypted(r.body);
            return map("service", "Personal Information", "msg", msg("Success"), "data", map("success", true));
        });
        h.on("POST", a + "/users/profile/payment_card", r -> map("service", "paymentCard", "msg", msg("Success"), "data", r.me().paymentCard = decrypted(r.body)));
        h.on("GET", a + "/users/profile/payment_card", r -> map("service", "paymentCard", "msg", msg("Success"), "data", r.me().paymentCard));
        h.on("POST", a + "/users/profile/shopping_card", r -> {
            r.me().shoppingCard = decrypted(r.body);
            return map("service", "shoppingCard", "msg", msg("Success"), "data", map("success", true));
        });
        h.on("GET", a + "/users/profile/shopping_card", r -> map("service", "shoppingCard", "msg", msg("Success"), "data", map("saved", r.me().shoppingCard != null)));

        // Contacts
        h.on("GET", a + "/users/search", this::search);
        h.on("GET", a + "/contacts/all", r -> {
            List<Object> list = new ArrayList<>();
            for (User f : s.friendsOf(r.me())) list.add(card(f, "public_key", TiponServer.obfuscate(TiponServer.publicKey(f.keys))));
            return map("service", "getContacts", "msg", msg("Success"), "data", list);
        });
        h.on("GET", a + "/contacts/requests", r -> {
            List<Object> list = new ArrayList<>();
            for (User x : s.users.values()) {
                if ("Waiting".equals(s.rel(r.me(), x))) list.add(card(x, "request_message", String.valueOf(s.inviteMessages.get(x.uid + "|" + r.me().uid))));
            }
            return map("service", "getRequest", "msg", msg("Success"), "data", list);
        });
        h.on("GET", a + "/contacts/top-list", this::topList);
        h.on("POST", a + "/contacts", this::contactAction);
        h.on("POST", a + "/contacts/transactions", this::buyProfile);
        h.on("PUT", a + "/contacts/transactions/{uid}/committed", r -> {
            Tx tx = myTx(r, "profile");
            if (!s.commit(tx)) throw short_();
            User to = s.users.get(tx.to);
            s.befriend(r.me(), to);
            s.pushEvent(to, "getContacts", r.me());
            return map("service", "buyProfile", "msg", msg("Success"), "data", map("success", true, "friend_user_uid", to.uid));
        });

        // Wallet and tokens
        h.on("GET", a + "/wallet", r -> {
            User u = r.me();
            return map("service", "getWallet", "msg", msg("Success"), "data",
                    map("amount", u.amount, "earned", u.earned, "spent", u.spent, "bought", u.bought, "usd", u.amount / 100));
        });
        h.on("GET", a + "/wallet/history", this::history);
        h.on("POST", a + "/tokens/expert", r -> {
            int opt = (int) r.n("opt");
            String answer = opt < 1 || opt >= PACKS.length ? "999" : s.takePurchaseAnswer();
            if (!answer.equals("000")) return map("service", "payExpert", "data", map("errorCode", answer));
            Tx tx = s.open("buy", null, r.me(), PACKS[opt], "", "buy");
            tx.committed = true;
            r.me().amount += tx.amount;
            r.me().bought += tx.amount;
            return map("service", "payExpert", "data", map("errorCode", "000", "tokens", tx.amount));
        });
        h.on("POST", a + "/tokens/redeem", this::redeem);
        h.on("GET", a + "/tokens/redeems", r -> {
            List<Object> list = new ArrayList<>();
            for (Tx tx : newestFirst()) {
                if (tx.kind.equals("redeem") && tx.from.equals(r.me().uid)) list.add(map("uid", tx.uid, "amount", tx.amount, "amount_dollars", dollars(tx.amount), "date", tx.date));
            }
            int limit = r.query.containsKey("limit") ? (int) r.n("limit") : PAGE;
            return map("service", "getRedeems", "msg", msg("Success"), "data", map("history", list.subList(0, Math.min(limit, list.size()))));
        });

        // Content purchases and tips
        h.on("POST", a + "/transactions", r -> {
            Media m = media(r.s("content_uid"));
            if (canSee(m, r.me())) return map("service", "startTransaction", "data", map("error", "already yours"));
            // Paid content is for adults: the buyer's personal info (with the birth date) comes first.
            if (r.me().personalInfo == null) throw new Fail(403, map("data", map("success", false, "type", "Adult")));
            Tx tx = s.open("content", r.me(), s.users.get(m.owner), m.cost, m.uid, m.to != null ? "message" : m.kind);
            tx.destroy = m.destroy;
            return map("service", "startTransaction", "msg", msg("Success"), "data", map("success", true, "uid", tx.uid, "amount", tx.amount));
        });
        for (String method : new String[]{"POST", "PUT"}) h.on(method, a + "/transactions/{uid}/committed", r -> {
            Tx tx = myTx(r, "content");
            if (!s.commit(tx)) throw short_();
            Media m = s.media.get(tx.target);
            m.buyers.add(r.me().uid);
            return map("service", "commitTransaction", "msg", msg("Success"), "data", map("success", true, "content", map("uid", m.uid, "cost", m.cost)));
        });
        h.on("POST", a + "/tips", r -> {
            Media m = media(r.s("content_uid"));
            long amount = r.n("amount");
            if (amount <= 0) throw new Fail(400, map("data", map("success", false, "type", "amount")));
            if (r.me().amount < amount) throw short_();
            Tx tx = s.open("tip", r.me(), s.users.get(m.owner), amount, m.uid, "tip");
            return map("service", "startTip", "msg", msg("Success"), "data", map("success", true, "uid", tx.uid));
        });
        h.on("PUT", a + "/tips/{uid}/committed", r -> {
            Tx tx = myTx(r, "tip");
            if (!s.commit(tx)) throw short_();
            Media m = s.media.get(tx.target);
            m.tipsCount++;
            m.tipsAmount += (int) tx.amount;
            return map("service", "commitTip", "msg", msg("Success"), "data", map("success", true));
        });

        // Media: chat files, galleries, profile photos
        h.on("POST", a + "/conversations/massive/messages", this::massive);
        h.on("POST", a + "/conversations/{to}/files", this::chatFile);
        h.on("POST", a + "/photos", r -> upload(r, "photo", r.files.get("file"), null));
        h.on("POST", a + "/videos", r -> upload(r, "video", r.files.get("video"), r.files.get("image")));
        for (String kind : new String[]{"photos", "videos"}) {
            final String service = kind.equals("photos") ? "updatePhoto" : "updateVideo";
            h.on("PUT", a + "/" + kind + "/{uid}", r -> {
                Media m = mine(r);
                if (r.body.containsKey("cost")) m.cost = (int) r.n("cost");
                if (r.body.containsKey("description")) m.description = r.s("description");
                return map("service", service, "msg", msg("Success"), "data", map("success", true, "cost", m.cost, "description", m.description));
            });
            h.on("DELETE", a + "/" + kind + "/{uid}", r -> {
                s.media.remove(mine(r).uid);
                return map("service", "delete", "msg", msg("Success"), "data", map("success", true));
            });
        }
        for (String kind : new String[]{"photos", "videos", "snaps", "audios"}) {
            h.on("GET", a + "/" + kind + "/{uid}", this::file);
            h.on("GET", a + "/" + kind + "/{uid}/{variant}", this::file);
        }
        h.on("GET", a + "/gallery/general/user/{uid}", r -> gallery(r, "photo"));
        h.on("GET", a + "/gallery/videos/user/{uid}", r -> gallery(r, "video"));
        h.on("GET", a + "/users/{uid}/galleries/name/{name}/medias", this::previewMedias);
        h.on("POST", a + "/denounce/{type}/content", r -> {
            s.reports.add(map("from", r.me().uid, "type", r.s("type"), "uids", r.list("uids"), "reason", r.s("reason")));
            return map("service", "denounce", "msg", msg("Created"));
        });

        // Streams
        h.on("POST", a + "/streams", this::createStream);
        h.on("GET", a + "/streams/all", this::allStreams);
        h.on("POST", a + "/streams/transactions", r -> {
            Stream st = stream(r.s("stream_uid"));
            if (r.me().amount < st.tokens) {
                throw new Fail(402, map("data", map("success", false, "error", "not Enough tokens on wallet", "type", "wallet")));
            }
            Tx tx = s.open("stream", r.me(), s.users.get(st.owner), st.tokens, st.uid, "stream");
            return map("service", "startStreamTransaction", "msg", msg("Success"), "data", map("success", true, "uid", tx.uid));
        });
        h.on("PUT", a + "/streams/transactions/{uid}", r -> {
            Tx tx = myTx(r, "stream");
            if (!s.commit(tx)) return map("service", "commitStreamTransaction", "data", map("success", false, "type", "wallet"));
            Stream st = stream(tx.target);
            st.paid.add(r.me().uid);
            return map("service", "commitStreamTransaction", "msg", msg("Success"), "data",
                    map("success", true, "content", map("uid", st.uid), "sessionID", st.sessionId, "sessionToken", sessionToken(st, r.me())));
        });
        h.on("GET", a + "/streams/{uid}/thumbnail", r -> new Raw(stream(r.s("uid")).image.bytes, "image/jpeg"));
        h.on("DELETE", a + "/streams/{uid}", r -> {
            Stream st = myStream(r);
            st.live = false;
            for (String m : st.members) s.push(s.users.get(m), "pushEvent", map("service", "StreamFinished", "stream", map("uid", st.uid)), true);
            return map("service", "finishStream", "msg", msg("Success"), "data", map("success", true));
        });
        h.on("PUT", a + "/streams/{uid}/members", r -> {
            Stream st = myStream(r);
            for (String m : r.list("members")) invite(st, s.users.get(m));
            return map("service", "addMembers", "msg", msg("Success"), "data", map("success", true, "members", st.members));
        });
        h.on("PUT", a + "/streams/{uid}/viewers", r -> {
            Stream st = myStream(r);
            st.viewers = (int) r.n("viewers");
            for (String m : st.members) s.push(s.users.get(m), "pushEvent", map("service", "StreamViewers", "stream", map("uid", st.uid, "viewers", st.viewers)), false);
            return map("service", "viewers", "msg", msg("Success"), "data", map("success", true));
        });
        h.on("PUT", a + "/streams/{uid}/members/banned", r -> {
            Stream st = myStream(r);
            for (String m : r.list("members")) {
                if (st.members.remove(m)) s.push(s.users.get(m), "pushEvent", map("service", "baneMembersStream", "stream", map("uid", st.uid)), true);
                st.banned.add(m);
            }
            return map("service", "banMembers", "msg", msg("Success"), "data", map("success", true));
        });
        h.on("PUT", a + "/streams/{uid}/members/erased", r -> {
            Stream st = stream(r.s("uid"));
            boolean member = st.members.remove(r.me().uid);
            st.erased.add(r.me().uid);
            return map("service", "eraseStream", "msg", msg("Success"), "data", map("success", member, "stream", map("uid", st.uid)));
        });
    }

    // ---- account ----

    private Object register(Req r) {
        String name = r.s("name").trim(), email = r.s("email").trim(), username = r.s("username").trim(), password = r.s("password");
        if (name.isEmpty() || !email.contains("@") || username.length() < 4 || password.length() < 6 || !password.equals(r.s("confirm_password"))) {
            throw new Fail(400, map("service", "register", "error", "invalid form"));
        }
        boolean emailTaken = byEmail(email) != null, usernameTaken = s.user(username) != null;
        if (emailTaken || usernameTaken) {
            List<Object> exist = new ArrayList<>();
            exist.add(emailTaken ? email : null);
            if (usernameTaken) exist.add(username);
            return map("service", "register", "data", map("registered", false, "exist", exist));
        }
        User u = new User();
        u.name = name;
        u.email = email;
        u.username = username;
        u.passwordHash = TiponServer.hash(password);
        u.confirmCode = TiponServer.id();
        s.users.put(u.uid, u);
        mail(u, "confirm", u.confirmCode);
        return map("service", "register", "data", map("registered", true, "uid", u.uid));
    }

    /** The link of the confirmation mail. */
    private Object confirm(Req r) {
        for (User u : s.users.values()) {
            if (r.s("code").equals(u.confirmCode)) {
                u.confirmed = true;
                return map("service", "confirm", "data", map("confirmed", true, "username", u.username));
            }
        }
        throw new Fail(404, map("service", "confirm", "data", map("confirmed", false)));
    }

    private void mail(User u, String kind, String code) {
        String link = kind.equals("confirm") ? s.base + "/api/users/confirm/" + code : "";
        s.mails.add(map("to", u.email, "kind", kind, "code", code, "link", link));
        if (!link.isEmpty()) System.out.println("TiponServer mail to " + u.email + ": " + link);
    }

    private User userByLogin(Req r) {
        User u = s.user(r.s("username"));
        if (u == null) u = byEmail(r.s("username"));
        if (u == null || u.passwordHash == null || !u.passwordHash.equals(TiponServer.hash(r.s("password")))) {
            throw new Fail(401, map("error", "invalid_grant", "error_description", "Bad credentials"));
        }
        if (r.body.containsKey("google_key")) u.deviceKey = r.s("google_key");
        u.deviceId = r.s("device_id");
        return u;
    }

    private Object loginReply(Req r, User u) {
        if (!u.confirmed) return map("confirm", false, "email", u.email);
        return map("service", "login", "access_token", s.login(u), "token_type", "Bearer", "pub_key", TiponServer.publicKey(s.serverKeys));
    }

    /** Facebook is a sign-in service: its access token stands for the person. */
    private Object facebook(Req r) {
        String token = r.s("access_token");
        if (token.isEmpty()) throw new Fail(400, map("type", "facebookToken"));
        User u = null;
        for (User x : s.users.values()) if (token.equals(x.facebookToken)) u = x;
        if (u == null) {
            String email = s.facebookEmails.get(token);
            // An e-mail that an account without this Facebook login holds can't be taken over.
            if (email != null && byEmail(email) != null) throw new Fail(409, map("type", "facebookEmail"));
            u = new User();
            u.facebookToken = token;
            u.username = "fb" + u.uid.substring(0, 8);
            u.name = u.username;
            u.email = email != null ? email : u.username + "@facebook.invalid";
            u.confirmed = true;
            u.usernameChanged = false;
            s.users.put(u.uid, u);
        }
        return loginReply(r, u);
    }

    private User byEmail(String email) {
        for (User u : s.users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // ---- profile ----

    private Map<String, Object> self(User u) {
        return map("uid", u.uid, "name", u.name, "username", u.username, "url_picture", s.pictureUrl(u), "email", u.email,
                "state", u.state, "description", u.description, "username_changed", u.usernameChanged,
                "private_key", TiponServer.obfuscate(TiponServer.privateKey(u.keys)), "price", u.price);
    }

    private Object profilePhoto(Req r) {
        Http.Part part = r.files.get("photo");
        if (part == null) throw new Fail(400, map("msg", msg("No photo")));
        Media m = store(r.me(), "photo", part, null);
        m.gallery = "profile";
        r.me().pictureUid = m.uid;
        return map("service", "profilePhoto", "msg", msg("OK"), "data", map("url_picture", s.pictureUrl(r.me())));
    }

    private Object changeUsername(Req r) {
        String wanted = r.s("username").trim();
        User taken = s.user(wanted);
        boolean exist = taken != null && taken != r.me();
        boolean ok = !exist && wanted.length() >= 4 && wanted.equals(r.s("confirm_username").trim());
        if (ok) {
            r.me().username = wanted;
            r.me().usernameChanged = true;
        }
        return map("service", "changeUsername", "msg", msg(ok ? "OK" : "Error"), "data", map("success", ok, "exist", exist));
    }

    private Object personalInfo(User u) {
        if (u.personalInfo == null) throw new Fail(404, map("service", "Personal Information", "error", "none"));
        Map<String, Object> data = map();
        data.putAll(u.personalInfo);
        String birth = String.valueOf(u.personalInfo.get("birthDate"));
        if (birth.matches("-?\\d+")) {
            birth = Instant.ofEpochMilli(Long.parseLong(birth)).atZone(ZoneId.systemDefault()).toLocalDate() + "T00:00:00.000Z";
        }
        data.put("birthDate", birth);
        return map("service", "Personal Information", "msg", msg("Success"), "data", data);
    }

    /** Fields the app encrypted with the server's public key are stored decrypted. */
    private Map<String, Object> decrypted(Map<String, Object> body) {
        Map<String, Object> out = map();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, s.serverKeys.getPrivate());
                    v = new String(cipher.doFinal(Base64.getMimeDecoder().decode((String) v)), StandardCharsets.UTF_8);
                } catch (Exception notEncrypted) {
                    // kept as sent
                }
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    // ---- contacts ----

    private Map<String, Object> card(User u, String key, Object value) {
        return map("uid", u.uid, "username", u.username, "url_picture", s.pictureUrl(u), "state", u.state, key, value);
    }

    private Object search(Req r) {
        String text = r.s("username").toLowerCase();
        int limit = r.query.containsKey("limit") ? (int) r.n("limit") : 50;
        List<Object> list = new ArrayList<>();
        for (User u : s.users.values()) {
            if (u == r.me() || "Blocked".equals(s.rel(u, r.me())) || !u.username.toLowerCase().contains(text) || list.size() >= limit) continue;
            String relation = s.rel(r.me(), u);
            Map<String, Object> row = card(u, "relation", relation == null ? "None" : relation);
            row.put("price_friendship", u.price);
            list.add(row);
        }
        return map("service", "searchUser", "msg", msg("Success"), "data", list);
    }

    private Object topList(Req r) {
        List<User> candidates = new ArrayList<>();
        for (User u : s.users.values()) if (u != r.me() && s.rel(r.me(), u) == null && s.rel(u, r.me()) == null) candidates.add(u);
        candidates.sort(Comparator.comparingLong((User u) -> -u.earned).thenComparing(u -> u.username));
        List<Object> top = new ArrayList<>();
        for (User u : candidates.subList(0, Math.min(PAGE, candidates.size()))) {
            Map<String, Object> row = card(u, "price_friendship", u.price);
            row.put("url_thumbnail", s.pictureUrl(u));
            top.add(row);
        }
        return map("service", "getTopList", "msg", msg("Success"), "data", map("top_users", top));
    }

    /** invite, accept, deny, block, unblock, unfriend, cancel (cancel, deny and unfriend take back an own invitation). */
    private Object contactAction(Req r) {
        User me = r.me(), other = s.users.get(r.s("friendId"));
        if (other == null || other == me) throw new Fail(404, map("data", map("success", false, "error", "no such user")));
        String action = r.s("status"), mine = s.rel(me, other), answer = action;
        boolean ok = true;
        if (action.equals("invite") && "Waiting".equals(mine)) action = answer = "accept";
        switch (action) {
            case "invite":
                ok = mine == null && s.rel(other, me) == null;
                if (ok) {
                    s.setRel(me, other, "Invited");
                    s.setRel(other, me, "Waiting");
                    s.inviteMessages.put(me.uid + "|" + other.uid, r.s("request_message"));
                    s.pushEvent(other, "getRequest", me);
                }
                break;
            case "accept":
                ok = "Waiting".equals(mine);
                if (ok) {
                    s.befriend(me, other);
                    s.pushEvent(other, "getContacts", me);
                }
                break;
            case "deny":
            case "unfriend":
            case "cancel":
                if ("Invited".equals(mine)) answer = "cancel";
                // The old screens deny their own invitation to take it back (the profile dialog, the invited row).
                ok = action.equals("cancel") ? "Invited".equals(mine)
                        : action.equals("deny") ? "Waiting".equals(mine) || "Invited".equals(mine) : mine != null && !mine.equals("Blocked");
                if (ok) {
                    s.setRel(me, other, null);
                    s.setRel(other, me, null);
                    s.pushEvent(other, answer.equals("cancel") ? "denyRequest" : action.equals("deny") ? "denyInvitation" : "deleteContact", me);
                }
                break;
            case "block":
                s.setRel(me, other, "Blocked");
                if (!"Blocked".equals(s.rel(other, me))) s.setRel(other, me, null);
                s.pushEvent(other, "blockContact", me);
                break;
            case "unblock":
                ok = "Blocked".equals(mine);
                if (ok) {
                    s.setRel(me, other, null);
                    s.pushEvent(other, "unblockContact", me);
                }
                break;
            default:
                throw new Fail(400, map("data", map("success", false, "error", "unknown status " + action)));
        }
        String now = s.rel(me, other);
        String status = now == null ? "Nothing" : now.equals("Friends") ? "Friend" : now.equals("Waiting") ? "Requested" : now;
        return map("service", "addFriend", "msg", msg(ok ? "Success" : "Error"),
                "data", map("success", ok, "status", status, "status_request", answer, "friend_user_uid", other.uid));
    }

    /** Buying a profile: paying its price makes the two friends. */
    private Object buyProfile(Req r) {
        User other = s.users.get(r.s("friendId"));
        if (other == null || other == r.me() || s.blockedEitherWay(r.me(), other) || "Friends".equals(s.rel(r.me(), other))) {
            throw new Fail(409, map("data", map("success", false, "type", "relation")));
        }
        if (r.me().amount < other.price) throw short_();
        Tx tx = s.open("profile", r.me(), other, other.price, other.uid, "profile");
        return map("service", "buyProfile", "msg", msg("Success"), "data", map("success", true, "uid", tx.uid, "user_to", other.uid, "amount", tx.amount));
    }

    // ---- wallet ----

    private List<Tx> newestFirst() {
        List<Tx> list = new ArrayList<>(s.transactions.values());
        list.sort(Comparator.comparingLong((Tx tx) -> -tx.date));
        return list;
    }

    private Object history(Req r) {
        User me = r.me();
        List<Object> page = new ArrayList<>();
        int total = 0;
        long before = r.query.containsKey("before") ? r.n("before") : Long.MAX_VALUE, after = r.n("after");
        String with = r.s("user_uid");
        for (Tx tx : newestFirst()) {
            boolean out = tx.from.equals(me.uid);
            if (!tx.committed || !(out || tx.to.equals(me.uid))) continue;
            total++;
            User other = s.users.get(out ? tx.to : tx.from);
            if (tx.date >= before || tx.date < after || (!with.isEmpty() && (other == null || !other.uid.equals(with))) || page.size() >= PAGE) continue;
            page.add(map("uid", tx.uid, "type", tx.type, "out", out, "date", tx.date, "amount", tx.amount,
                    "target", map("uid", other == null ? "" : other.uid, "username", other == null ? "TipOn" : other.username),
                    "content", map("cost", tx.amount, "destroy", tx.destroy)));
        }
        return map("service", "getWalletHistory", "msg", msg("Success"), "data", map("history", page, "total", total));
    }

    private Object redeem(Req r) {
        User me = r.me();
        long amount = r.n("amount");
        if (amount <= 0 || amount != r.n("confirm_amount")) throw new Fail(400, map("data", map("success", false, "type", "amount")));
        if (me.paymentCard == null) throw new Fail(409, map("data", map("success", false, "type", "card")));
        if (me.amount < amount) throw short_();
        Tx tx = s.open("redeem", me, null, amount, "", "redeem");
        tx.committed = true;
        me.amount -= amount;
        me.spent += amount;
        return map("service", "redeem", "msg", msg("Success"), "data", map("success", true, "amount", amount, "amount_dollars", dollars(amount)));
    }

    private static String dollars(long tokens) {
        return String.format(java.util.Locale.US, "%.2f", tokens / 100.0);
    }

    private Tx myTx(Req r, String kind) {
        Tx tx = s.transactions.get(r.s("uid"));
        if (tx == null || !tx.kind.equals(kind) || !tx.from.equals(r.me().uid)) throw new Fail(404, map("data", map("success", false, "type", "transaction")));
        return tx;
    }

    private static Fail short_() {
        return new Fail(402, map("msg", msg("Error"), "data", map("success", false, "type", "wallet")));
    }

    // ---- media ----

    private Media media(String uid) {
        Media m = s.media.get(uid);
        if (m == null) throw new Fail(404, map("data", map("success", false, "type", "content")));
        return m;
    }

    private Media mine(Req r) {
        Media m = media(r.s("uid"));
        if (!m.owner.equals(r.me().uid)) throw new Fail(403, map("msg", msg("Forbidden")));
        return m;
    }

    private boolean canSee(Media m, User u) {
        return m.cost == 0 || u != null && (u.uid.equals(m.owner) || m.buyers.contains(u.uid));
    }

    private Media store(User owner, String kind, Http.Part file, Http.Part thumbnail) {
        Media m = new Media();
        m.owner = owner.uid;
        m.kind = kind;
        m.bytes = file.bytes;
        m.type = file.type;
        m.thumbnail = thumbnail == null ? null : thumbnail.bytes;
        s.media.put(m.uid, m);
        return m;
    }

    /** Paid content is served to its owner and buyers only; the blur of a paid snap is a placeholder. */
    private Object file(Req r) {
        Media m = media(r.s("uid"));
        String variant = r.s("variant");
        if (variant.equals("blur") && !canSee(m, r.user)) return new Raw(TiponServer.PLACEHOLDER, "image/png");
        if (!canSee(m, r.user)) throw new Fail(403, map("msg", msg("Pay first")));
        if (variant.equals("thumbnail") && m.thumbnail != null) return new Raw(m.thumbnail, "image/jpeg");
        if (variant.equals("thumbnail") && !m.type.startsWith("image")) return new Raw(TiponServer.PLACEHOLDER, "image/png");
        return new Raw(m.bytes, m.type);
    }

    private Object upload(Req r, String kind, Http.Part file, Http.Part thumbnail) {
        if (file == null) throw new Fail(400, map("msg", msg("No file")));
        Media m = store(r.me(), kind, file, thumbnail);
        m.gallery = r.s("galleryName").isEmpty() ? "general" : r.s("galleryName");
        m.cost = (int) r.n("cost");
        m.description = r.s("description");
        return map("service", kind.equals("photo") ? "uploadPhoto" : "uploadVideo", "msg", msg("Success"), "data", map("uid", m.uid));
    }

    private Object gallery(Req r, String kind) {
        List<Object> list = new ArrayList<>();
        for (Media m : s.media.values()) {
            if (!m.owner.equals(r.s("uid")) || !m.kind.equals(kind) || m.to != null || m.gallery.equals("profile")) continue;
            list.add(map("uid", m.uid, "cost", String.valueOf(m.cost), "description", m.description, "bought", m.buyers.contains(r.me().uid),
                    "tips", map("count", m.tipsCount, "amount", m.tipsAmount), "date", m.date));
        }
        return map("service", "gallery", "msg", msg("Success"), "data", list);
    }

    private Object previewMedias(Req r) {
        int limit = r.query.containsKey("limit") ? (int) r.n("limit") : PAGE;
        String kind = r.s("type").equals("video") ? "video" : "photo";
        List<Object> list = new ArrayList<>();
        for (Media m : s.media.values()) {
            if (list.size() >= limit || !m.owner.equals(r.s("uid")) || !m.kind.equals(kind) || !m.gallery.equals(r.s("name"))) continue;
            if (!r.s("access").equals("public") || m.cost == 0) list.add(map("uid", m.uid, "cost", m.cost, "description", m.description));
        }
        return map("service", "galleryMedias", "msg", msg("Success"), "data", map("data", list));
    }

    /** A chat photo, snap, audio or video: stored, then sent to the receiver's socket. */
    private Object chatFile(Req r) {
        User me = r.me(), to = s.users.get(r.s("to"));
        Http.Part file = r.files.get("file");
        if (to == null || file == null || !"Friends".equals(s.rel(me, to))) throw new Fail(403, map("msg", msg("Not a friend")));
        String event = file.type.startsWith("audio") ? "msgAudio" : file.type.startsWith("video") ? "msgVideo" : "msgImg";
        Media m = store(me, event.equals("msgAudio") ? "audio" : event.equals("msgVideo") ? "video" : "photo", file, r.files.get("thumbnail"));
        m.to = to.uid;
        m.destroy = (int) r.n("destroy");
        m.cost = (int) r.n("tokens");
        m.duration = (int) r.n("duration");
        if (m.kind.equals("photo") && m.destroy > 0) m.kind = "snap";
        TiponServer.Message message = Sockets.message(s, me, to, event);
        s.push(to, event, map("uid", message.uid, "from", me.uid, "to", to.uid, "fileUid", m.uid, "text", r.s("text"), "destroy", m.destroy,
                "tokens", String.valueOf(m.cost), "duration", m.duration, "type", "file"), true);
        s.push(me, "msgSend", map("id_check", r.s("id"), "uid", message.uid, "to", to.uid, "fileUid", m.uid), true);
        return map("service", "sendFile", "msg", msg("Success"), "data", map("uid", message.uid, "fileUid", m.uid));
    }

    /** One picture to several friends at once. */
    private Object massive(Req r) {
        User me = r.me();
        Http.Part file = r.files.get("file");
        if (file == null) throw new Fail(400, map("msg", msg("No file")));
        Media m = store(me, "photo", file, null);
        m.to = "";
        m.destroy = (int) r.n("destroy");
        m.cost = (int) r.n("tokens");
        List<Object> sent = new ArrayList<>();
        for (String uid : r.list("members")) {
            User to = s.users.get(uid);
            if (to == null || !"Friends".equals(s.rel(me, to))) continue;
            TiponServer.Message message = Sockets.message(s, me, to, "msgImg");
            s.push(to, "msgImg", map("uid", message.uid, "from", me.uid, "to", to.uid, "fileUid", m.uid, "text", r.s("text"),
                    "destroy", m.destroy, "tokens", String.valueOf(m.cost), "type", "file"), true);
            sent.add(to.uid);
        }
        return map("service", "massive", "msg", msg("Success"), "data", map("fileUid", m.uid, "members", sent));
    }

    // ---- streams ----

    private Stream stream(String uid) {
        Stream st = s.streams.get(uid);
        if (st == null) throw new Fail(404, map("data", map("success", false, "error", "no such stream")));
        return st;
    }

    private Stream myStream(Req r) {
        Stream st = stream(r.s("uid"));
        if (!st.owner.equals(r.me().uid)) throw new Fail(403, map("msg", msg("Forbidden")));
        return st;
    }

    private Map<String, Object> streamJson(Stream st, User viewer) {
        Map<String, Object> json = map("uid", st.uid, "title", st.title, "tokens", st.tokens, "date", st.date, "viewers", st.viewers,
                "user", map("uid", st.owner, "username", s.users.get(st.owner).username));
        if (st.tokens <= 0 || st.paid.contains(viewer.uid)) {
            json.put("sessionId", st.sessionId);
            json.put("sessionToken", sessionToken(st, viewer));
        }
        return json;
    }

    /** A user's token for the stream's session: its connection data ends in "=<uid>", which the app reads. */
    private static String sessionToken(Stream st, User u) {
        return st.sessionToken + "?uid=" + u.uid;
    }

    private void invite(Stream st, User u) {
        if (u == null || u.uid.equals(st.owner) || st.banned.contains(u.uid) || !st.members.add(u.uid)) return;
        Map<String, Object> json = streamJson(st, u);
        s.push(u, "pushEvent", map("service", "inviteStream", "stream", json, "user", json.get("user")), true);
    }

    private Object createStream(Req r) {
        Stream st = new Stream();
        st.owner = r.me().uid;
        st.title = r.s("title");
        st.tokens = r.n("tokens");
        st.type = r.s("type");
        Http.Part image = r.files.get("image");
        st.image = store(r.me(), "stream", image != null ? image : new Http.Part("", "image/png", TiponServer.PLACEHOLDER), null);
        s.streams.put(st.uid, st);
        List<String> members = r.list("members");
        if (st.type.equals("friends")) for (User f : s.friendsOf(r.me())) members.add(f.uid);
        for (String m : members) invite(st, s.users.get(m));
        return map("service", "createStream", "msg", msg("Success"), "data",
                map("uid", st.uid, "sessionId", st.sessionId, "sessionToken", sessionToken(st, r.me()), "members", st.members));
    }

    private Object allStreams(Req r) {
        List<Object> list = new ArrayList<>();
        for (Stream st : s.streams.values()) if (st.live && st.members.contains(r.me().uid)) list.add(streamJson(st, r.me()));
        return map("service", "getStreams", "msg", msg("Success"), "data", map("streams", list));
    }

    // ---- GeoNames ----

    private void loadGeonames() throws IOException {
        InputStream in = Api.class.getResourceAsStream("geonames.txt");
        byte[] bytes = in != null ? Http.readAll(in) : Files.readAllBytes(new File("stubs/server/tiponserver/geonames.txt").toPath());
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) geonames.add(line.trim().split("\t"));
        }
    }

    /** GeoNames' children of a place: continents, countries, states and cities from geonames.txt. */
    private Object geoChildren(Req r) {
        List<Object> children = new ArrayList<>();
        for (String[] g : geonames) {
            if (g[1].equals(r.query.get("geonameId"))) children.add(map("geonameId", Long.parseLong(g[0]), "countryCode", g[2], "name", g[3], "toponymName", g[3]));
        }
        return map("totalResultsCount", children.size(), "geonames", children);
    }

    private static Map<String, Object> msg(String text) {
        return map("msg", text);
    }
}
