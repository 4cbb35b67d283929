/*
 * Stand-in for the app's login server (a server that can't be had here), on the JDK's
 * com.sun.net.httpserver, on 127.0.0.1 under /api/v1: sign-in codes (printed on its console, as no
 * mail or SMS goes out here), Google ID tokens of the phone's Google stand-in, access and refresh
 * tokens, sessions, the account, its configs, reports and the app's releases. It is a billing
 * stand-in too: no account is paid; only code among the tests may set Account.paidUntil.
 * A release is a file <version code>_<version name>_<ABI>.apk in the releases folder.
 * It stands in for the public trace page as well: GET /cdn-cgi/trace answers loc=<the country it
 * was started with>, as it cannot place a caller on loopback.
 *
 * Start: LoginServer <port> <access token seconds> <releases folder> <trace country>
 */
package eu.solridor.vpn.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a JSON sign-in and account API on loopback. Each request outside the release-file path is
 * read as JSON, routed under one lock by method and path, and answered from a Reply, whether it
 * returns normally or is thrown as an error. Sign-in by code or Google token creates the account
 * on first use and issues one session's access and refresh tokens. Refresh rotates them, and a
 * spent refresh token shown again ends that session. The calls past the auth ones need a live
 * access token, and configs also need paidUntil set; all state lives only in memory.
 */
public final class LoginServer {
    public static final String BASE = "/api/v1";
    static final long CODE_LIFE_MS = 10 * 60 * 1000;
    static final int RESEND_SEC = 60;

    public static final class Account {
        final String id = UUID.randomUUID().toString();
        final String contact;
        /** Paid until this date (ISO); null is unpaid. Only tests set it. */
        public String paidUntil;
        final List<Long> reports = new ArrayList<>();

        Account(String contact) {
            this.contact = contact;
        }
    }

    private static final class Code {
        final String code;
        final long issuedMs;
        int wrong;

        Code(String code, long issuedMs) {
            this.code = code;
            this.issuedMs = issuedMs;
        }
    }

    private static final class Session {
        final Account account;

        Session(Account account) {
            this.account = account;
        }
    }

    private final HttpServer http;
    private final PrintStream console;
    private final long accessLifeMs;
    private final File releases;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, Session> access = new HashMap<>();
    private final Map<String, Session> refresh = new HashMap<>();
    private final Map<String, Session> spent = new HashMap<>();

    public LoginServer(int port, long accessLifeSec, File releases, String traceCountry, PrintStream console)
            throws IOException {
        this.console = console;
        this.releases = releases;
        this.accessLifeMs = accessLifeSec * 1000;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Answers with a single loc line, unlike the public trace page, whose answer also carries
        // other key=value lines such as ip and colo; a client that reads any key but loc finds
        // nothing here.
        http.createContext("/cdn-cgi/trace", ex -> {
            byte[] out = ("loc=" + traceCountry + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new LoginServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), new File(args[2]), args[3], System.out);
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + BASE; }

    public void stop() { http.stop(0); }

    /** The account of a contact (an e-mail, a phone number or a Google account), or null. */
    public synchronized Account account(String contact) { return accounts.get(contact); }

    /** An answer: status, body and, for 429, Retry-After. */
    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;
        final long retryAfter;

        Reply(int status, JSONObject body, long retryAfter) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    private static Reply error(int status, String detail) {
        return new Reply(status, json("detail", detail), 0);
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        File release = new File(releases, path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith(BASE + "/app/files/") && release.isFile()) {
            ex.sendResponseHeaders(200, release.length());
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(release.toPath(), os);
            }
            return;
        }
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = new Reply(200, route(ex.getRequestMethod() + " " + path, in,
                        auth == null ? null : auth.replaceFirst("^Bearer ", ""),
                        ex.getRequestURI().getQuery()), 0);
            }
        } catch (Reply r) {
            reply = r;
        } catch (JSONException e) {
            reply = new Reply(422, new JSONObject(), 0);
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (reply.retryAfter > 0) ex.getResponseHeaders().set("Retry-After", String.valueOf(reply.retryAfter));
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String call, JSONObject in, String bearer, String query)
            throws Reply, JSONException {
        long now = System.currentTimeMillis();
        switch (call) {
            case "POST " + BASE + "/auth/code/request":
                return requestCode(in.optString("method"), in.optString("contact"), now);
            case "POST " + BASE + "/auth/code/verify":
                return verifyCode(in.optString("contact"), in.optString("code"), now);
            case "POST " + BASE + "/auth/google":
                return google(in.optString("id_token"), now);
            case "POST " + BASE + "/auth/refresh":
                return refresh(in.optString("refresh_token"), now);
            case "GET " + BASE + "/app/latest":
                return latest(query == null ? "" : query.replaceFirst("^abi=", ""));
            default:
                break;
        }
        Session session = bearer == null ? null : access.get(bearer);
        if (session == null || accessExpiry.get(bearer) < now) throw error(401, "invalid_token");
        Account account = session.account;
        switch (call) {
            case "GET " + BASE + "/auth/account":
                return json("account_id", account.id,
                        account.contact.contains("@") ? "email" : "phone", account.contact,
                        "subscription_active", account.paidUntil != null,
                        "paid_until", account.paidUntil == null ? JSONObject.NULL : account.paidUntil,
                        "plan", account.paidUntil == null ? "" : "Тестовый");
            case "POST " + BASE + "/reports":
                account.reports.removeIf(t -> t < now - 3600_000);
                if (account.reports.size() >= 5) throw error(429, "too_many_reports");
                account.reports.add(now);
                console.println("[сервер] отчёт от " + account.contact + ": " + in.optString("text"));
                return json("emailed", false);
            case "GET " + BASE + "/configs":
                if (account.paidUntil == null) throw error(403, "subscription_required");
                return json("configs", new JSONArray()
                        .put(json("route", "nl-1", "country", "NL", "title", "Нидерланды",
                                "subtitle", "Амстердам", "config", config(2)))
                        .put(json("route", "de-1", "country", "DE", "title", "Германия",
                                "subtitle", "Франкфурт", "config", config(3))));
            case "POST " + BASE + "/auth/logout":
                end(session);
                return new JSONObject();
            case "POST " + BASE + "/auth/logout_all":
                for (Session s : new ArrayList<>(refresh.values())) if (s.account == account) end(s);
                return new JSONObject();
            default:
                throw error(404, "not_found");
        }
    }

    private JSONObject requestCode(String method, String contact, long now) throws Reply {
        boolean valid = method.equals("email") ? contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                : method.equals("phone") && contact.matches("\\+\\d{5,15}");
        if (!valid) throw new Reply(422, new JSONObject(), 0);
        Code old = codes.get(contact);
        if (old != null && now - old.issuedMs < RESEND_SEC * 1000L) {
            long left = RESEND_SEC - (now - old.issuedMs) / 1000;
            throw new Reply(429, json("detail", "too_many_requests"), left);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(contact, new Code(code, now));
        console.println("[сервер] код для " + contact + ": " + code);
        return json("resend_after", RESEND_SEC);
    }

    private JSONObject verifyCode(String contact, String code, long now) throws Reply {
        Code sent = codes.get(contact);
        if (sent == null) throw error(400, "invalid_code");
        if (now - sent.issuedMs > CODE_LIFE_MS) {
            codes.remove(contact);
            throw error(400, "code_expired");
        }
        if (!sent.code.equals(code)) {
            if (++sent.wrong >= 5) {
                codes.remove(contact);
                throw error(400, "too_many_attempts");
            }
            throw error(400, "invalid_code");
        }
        codes.remove(contact);
        return signIn(contact, now);
    }

    private JSONObject google(String idToken, long now) throws Reply {
        String email = "";
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken),
                    StandardCharsets.UTF_8));
            if (claims.optString("iss").equals("google-stand-in")) email = claims.optString("email");
        } catch (IllegalArgumentException | JSONException e) {
            // не токен Google
        }
        if (email.isEmpty()) throw error(401, "invalid_google_token");
        return signIn(email, now);
    }

    private JSONObject signIn(String contact, long now) {
        Account account = accounts.computeIfAbsent(contact, Account::new);
        return tokens(new Session(account), now);
    }

    private JSONObject refresh(String token, long now) throws Reply {
        Session session = refresh.remove(token);
        if (session != null) {
            spent.put(token, session);
            return tokens(session, now);
        }
        Session reused = spent.get(token);
        if (reused != null) {
            end(reused);
            throw error(401, "refresh_token_reused");
        }
        throw error(401, "invalid_refresh_token");
    }

    private JSONObject tokens(Session session, long now) {
        String a = token(), r = token();
        access.put(a, session);
        accessExpiry.put(a, now + accessLifeMs);
        refresh.put(r, session);
        return json("access_token", a, "refresh_token", r);
    }

    private void end(Session session) {
        access.values().removeIf(s -> s == session);
        refresh.values().removeIf(s -> s == session);
    }

    /** The newest release for the ABI in the releases folder. */
    private JSONObject latest(String abi) throws Reply {
        Pattern name = Pattern.compile("(\\d+)_([^_]+)_(.+)\\.apk");
        File[] files = releases.listFiles();
        File best = null;
        Matcher found = null;
        for (File file : files == null ? new File[0] : files) {
            Matcher m = name.matcher(file.getName());
            if (m.matches() && m.group(3).equals(abi)
                    && (found == null || Integer.parseInt(m.group(1)) > Integer.parseInt(found.group(1)))) {
                best = file;
                found = m;
            }
        }
        if (best == null) throw error(404, "no_release");
        try {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(best.toPath()))) {
                sha.append(String.format("%02x", b & 0xff));
            }
            return json("version_code", Integer.parseInt(found.group(1)), "version_name", found.group(2),
                    "abi", abi, "sha256", sha.toString(), "path", "/app/files/" + best.getName(),
                    "size", best.length());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw error(500, "release_unreadable");
        }
    }

    /** A config of the account: fresh keys, the endpoint on this machine. */
    private String config(int host) {
        return "[Interface]\nPrivateKey = " + key() + "\nAddress = 10.8.0." + host + "/32\nDNS = 10.8.0.1\n\n"
                + "[Peer]\nPublicKey = " + key() + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
                + "PersistentKeepalive = 25\n";
    }

    private String key() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
