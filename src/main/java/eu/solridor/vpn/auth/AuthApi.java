package eu.solridor.vpn.auth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the login server, with cross-region fallback.
 *
 * <p>A region maps to one or more base URLs; {@link #bases} is an ordered list — primary first, then
 * mirrors. Every call tries them in order and returns the first success; only connection/network
 * failure moves on to the next mirror, while an HTTP response stops the loop. On success the winning
 * region is remembered in {@link #preferred} and tried first next time. Business errors throw
 * {@link AuthException}.
 */
public final class AuthApi {

    public static final String RU = "ru";
    public static final String WORLD = "world";

    /** Injected HTTP layer so this logic stays testable off-device. */
    public interface Transport {
        Response send(String method, String url, String bodyJson, String bearer) throws IOException;

        /** Download {@code url} to {@code dest}. Default: unsupported (only the HTTP transport can). */
        default void download(String url, File dest) throws IOException {
            throw new IOException("download not supported");
        }
    }

    /** Maps a URL to a live connection (a plain one by default). */
    public interface Opener {
        URLConnection open(URL url) throws IOException;
    }

    public static final class Response {
        public final int status;
        public final String body;
        /** Raw {@code Retry-After} header, or null. */
        public final String retryAfter;

        public Response(int status, String body, String retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    public static final class Tokens {
        public final String access;
        public final String refresh;

        public Tokens(String access, String refresh) {
            this.access = access;
            this.refresh = refresh;
        }
    }

    /** A server-side VPN config (route + label + config). */
    public static final class RemoteConfig {
        /** Selection key. */
        public final String route;
        /** Country code, may be empty. */
        public final String country;
        public final String title;
        public final String subtitle;
        /** Raw config string as sent by the server. */
        public final String config;

        public RemoteConfig(String route, String country, String title, String subtitle, String config) {
            this.route = route;
            this.country = country;
            this.title = title;
            this.subtitle = subtitle;
            this.config = config;
        }
    }

    /** The newest released build for some ABI. */
    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final String abi;
        public final String sha256;
        /** Path returned by the server, appended to the base URL. */
        public final String path;
        public final long size;

        Release(int versionCode, String versionName, String abi, String sha256, String path, long size) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.abi = abi;
            this.sha256 = sha256;
            this.path = path;
            this.size = size;
        }
    }

    public static final class Account {
        public final String id;
        public final String email;
        public final String phone;
        public final boolean subscriptionActive;
        public final String paidUntil;
        /** Label of the current subscription plan; "" when none. */
        public final String plan;

        Account(String id, String email, String phone, boolean subscriptionActive, String paidUntil,
                String plan) {
            this.id = id;
            this.email = email;
            this.phone = phone;
            this.subscriptionActive = subscriptionActive;
            this.paidUntil = paidUntil;
            this.plan = plan == null ? "" : plan;
        }
    }

    public static final class CodeSent {
        public final int resendAfter;

        CodeSent(int resendAfter) {
            this.resendAfter = resendAfter;
        }
    }

    /** The route → endpoints configuration (ordered: primary first, then mirrors). */
    private final LinkedHashMap<String, List<String>> bases = new LinkedHashMap<>();
    private final Transport transport;
    private volatile String preferred;

    /** Production: {@code regions} maps a route to its comma-separated endpoint list. */
    public AuthApi(Map<String, String> regions, Transport transport) {
        for (Map.Entry<String, String> e : regions.entrySet()) {
            List<String> list = new ArrayList<>();
            for (String u : (e.getValue() == null ? "" : e.getValue()).split(",")) {
                String t = u.trim();
                if (!t.isEmpty()) {
                    list.add(t.endsWith("/") ? t.substring(0, t.length() - 1) : t);
                }
            }
            if (!list.isEmpty()) {
                bases.put(e.getKey(), list);
            }
        }
        this.transport = transport;
        this.preferred = bases.isEmpty() ? RU : bases.keySet().iterator().next();
    }

    /** Single-server convenience, mapped to the {@code ru} region. */
    public AuthApi(String base, Transport transport) {
        this(Collections.singletonMap(RU, base), transport);
    }

    public boolean isConfigured() {
        return !bases.isEmpty();
    }

    /** Unmodifiable set of the configured regions, in declaration order. */
    public Set<String> regions() {
        return Collections.unmodifiableSet(bases.keySet());
    }

    /** Prefer a region to try first; unknown regions are ignored. */
    public void prefer(String region) {
        if (bases.containsKey(region)) {
            preferred = region;
        }
    }

    /** The region to try first: the last one that worked, else the first configured. */
    public String preferred() {
        return preferred;
    }

    /**
     * The ordered (region, url) attempt list: the preferred region first, then the rest in declaration
     * order, each contributing all of its mirrors in order.
     */
    private List<String[]> order() {
        List<String> regions = new ArrayList<>();
        if (bases.containsKey(preferred)) {
            regions.add(preferred);
        }
        for (String r : bases.keySet()) {
            if (!regions.contains(r)) {
                regions.add(r);
            }
        }
        List<String[]> attempts = new ArrayList<>();
        for (String r : regions) {
            for (String u : bases.get(r)) {
                attempts.add(new String[]{r, u});
            }
        }
        return attempts;
    }

    public CodeSent requestCode(String method, String contact) throws IOException, AuthException {
        JSONObject r = call("POST", "/auth/code/request", body("method", method, "contact", contact),
                null);
        return new CodeSent(r.optInt("resend_after", 60));
    }

    public Tokens verifyCode(String method, String contact, String code)
            throws IOException, AuthException {
        JSONObject r = call("POST", "/auth/code/verify",
                body("method", method, "contact", contact, "code", code), null);
        return tokens(r);
    }

    public Tokens google(String idToken) throws IOException, AuthException {
        JSONObject r = call("POST", "/auth/google", body("id_token", idToken), null);
        return tokens(r);
    }

    public Tokens refresh(String refreshToken) throws IOException, AuthException {
        JSONObject r = call("POST", "/auth/refresh", body("refresh_token", refreshToken), null);
        return tokens(r);
    }

    public Account account(String access) throws IOException, AuthException {
        JSONObject r = call("GET", "/auth/account", null, access);
        return new Account(r.optString("account_id"), str(r, "email"), str(r, "phone"),
                r.optBoolean("subscription_active"), str(r, "paid_until"), r.optString("plan"));
    }

    /** Server-side configs; entries without a route or config are skipped. */
    public List<RemoteConfig> configs(String access) throws IOException, AuthException {
        JSONObject r = call("GET", "/configs", null, access);
        JSONArray arr = r.optJSONArray("configs");
        List<RemoteConfig> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || o.optString("route").isEmpty() || o.optString("config").isEmpty()) {
                continue;
            }
            out.add(new RemoteConfig(o.optString("route"), o.optString("country"),
                    o.optString("title"), o.optString("subtitle"), o.optString("config")));
        }
        return out;
    }

    /** The newest released build for {@code abi}. */
    public Release latestRelease(String abi) throws IOException, AuthException {
        JSONObject r = call("GET", "/app/latest?abi=" + URLEncoder.encode(abi, "UTF-8"), null, null);
        return new Release(r.optInt("version_code"), r.optString("version_name"), r.optString("abi"),
                r.optString("sha256"), r.optString("path"), r.optLong("size"));
    }

    /** Download a release; falls across regions like the other calls. */
    public void download(Release release, File dest) throws IOException {
        IOException last = new IOException("no login server configured");
        for (String[] a : order()) {
            try {
                transport.download(a[1] + release.path, dest);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /** Send a report to the server. @return true if the server e-mailed it. */
    public boolean sendReport(String access, String text) throws IOException, AuthException {
        JSONObject r = call("POST", "/reports", body("text", text), access);
        return r.optBoolean("emailed");
    }

    public void logout(String access) throws IOException, AuthException {
        call("POST", "/auth/logout", "{}", access);
    }

    public void logoutAll(String access) throws IOException, AuthException {
        call("POST", "/auth/logout_all", "{}", access);
    }

    /** Try regions/mirrors in order; first HTTP response wins, network errors fall through. */
    private JSONObject call(String method, String path, String bodyJson, String bearer)
            throws IOException, AuthException {
        if (bases.isEmpty()) {
            throw new IOException("no login server configured");
        }
        Response res = null;
        IOException last = null;
        for (String[] a : order()) {
            try {
                res = transport.send(method, a[1] + path, bodyJson, bearer);
                preferred = a[0]; // the winning region is tried first next time
                break;
            } catch (IOException e) {
                last = e;
            }
        }
        if (res == null) {
            throw last;
        }
        JSONObject json;
        try {
            json = (res.body == null || res.body.isEmpty()) ? new JSONObject() : new JSONObject(res.body);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        if (res.status >= 200 && res.status < 300) {
            return json;
        }
        // A string `detail` in the body is the error code; without one, a 422 means an invalid
        // contact and anything else becomes http_<status>.
        String code;
        Object detail = json.opt("detail");
        if (detail instanceof String) {
            code = json.optString("detail");
        } else if (res.status == 422) {
            code = "invalid_contact";
        } else {
            code = "http_" + res.status;
        }
        int retry = 0;
        try {
            if (res.retryAfter != null) {
                retry = Integer.parseInt(res.retryAfter.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        throw new AuthException(code, res.status, retry);
    }

    private static Tokens tokens(JSONObject j) throws AuthException {
        String access = j.optString("access_token");
        String refresh = j.optString("refresh_token");
        if (access.isEmpty() || refresh.isEmpty()) {
            throw new AuthException("bad_response", 200, 0);
        }
        return new Tokens(access, refresh);
    }

    private static String str(JSONObject j, String name) {
        return j.isNull(name) ? null : j.optString(name, null);
    }

    private static String body(String... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put(kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    /** Real HTTP transport over {@link HttpURLConnection}, via a pluggable {@link Opener}. */
    public static final class HttpTransport implements Transport {
        private final Opener opener;

        /** Default constructor: connections opened directly. */
        public HttpTransport() {
            this(url -> url.openConnection());
        }

        /** The opener may return proxied/stubbed connections. */
        public HttpTransport(Opener opener) {
            this.opener = opener;
        }

        @Override
        public Response send(String method, String url, String bodyJson, String bearer)
                throws IOException {
            HttpURLConnection c = (HttpURLConnection) opener.open(new URL(url));
            try {
                c.setRequestMethod(method);
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Accept", "application/json");
                if (bearer != null) {
                    c.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                if (bodyJson != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                String retryAfter = c.getHeaderField("Retry-After");
                return new Response(status, read(in), retryAfter);
            } finally {
                c.disconnect();
            }
        }

        /** Bounded download (100 MiB cap). */
        @Override
        public void download(String url, File dest) throws IOException {
            HttpURLConnection c = (HttpURLConnection) opener.open(new URL(url));
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                if (c.getResponseCode() != 200) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    long total = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        total += n;
                        if (total > 100L * 1024 * 1024) {
                            throw new IOException("download too large");
                        }
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                c.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream s = in) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = s.read(buf)) > 0 && baos.size() < 65536; ) {
                    baos.write(buf, 0, n);
                }
                return baos.toString(StandardCharsets.UTF_8.name());
            }
        }
    }
}
