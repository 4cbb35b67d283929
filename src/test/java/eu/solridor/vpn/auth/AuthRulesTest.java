/*
 * Tests the sign-in plumbing with no network. AuthApi gets a Transport lambda that records each
 * request and returns canned AuthApi.Response values, and TokenStore runs over Robolectric shared
 * preferences with a keystore sealer once AndroidKeyStoreStandIn is installed. The cases cover
 * AuthSession's single renewal on 401 and AuthApi's fallback across mirrors and regions. They also
 * cover the mapping of HTTP answers to AuthException codes, what TokenStore keeps across clear and
 * when tokens can't be opened, and FallbackTransport's retry path.
 */
package eu.solridor.vpn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import eu.solridor.vpn.AndroidKeyStoreStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {
    /**
     * Requests made by the transport lambdas, in order.
     */
    private final List<String> calls = new ArrayList<>();
    private SharedPreferences prefs;
    private TokenStore store;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
        store = new TokenStore(prefs, new TokenStore.KeystoreSealer());
    }

    /**
     * The third argument is the Retry-After value; null means none.
     */
    private static AuthApi.Response json(int status, String body) {
        return new AuthApi.Response(status, body, null);
    }

    private static String pair(String access, String refresh) {
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\"}";
    }

    @Test
    public void sessionRenewsOnceOn401AndEndsWhenRefreshIsRefused() throws Exception {
        AuthSession session = new AuthSession(new AuthApi("http://s", (method, url, body, bearer) -> {
            calls.add(url.substring(8) + (bearer == null ? "" : " " + bearer));
            if (url.endsWith("/auth/refresh")) {
                // Only r1 is accepted; a later refresh with r2 gets 401 refresh_token_reused.
                return body.contains("r1") ? json(200, pair("a2", "r2")) : json(401, "{\"detail\":\"refresh_token_reused\"}");
            }
            // The account call succeeds only with a2 and only while fewer than four calls are
            // logged: the first call (a1) fails, the retry with a2 is the third call and succeeds,
            // and a later call with a2 is the fourth and fails.
            return "a2".equals(bearer) && calls.size() < 4 ? json(200, "{\"account_id\":\"7\"}") : json(401, "{}");
        }), store);
        store.save(new AuthApi.Tokens("a1", "r1"), "me@example.com");

        assertEquals("7", session.account().id);
        // There is exactly one refresh between the two account calls, and it carries no bearer.
        assertEquals(List.of("/auth/account a1", "/auth/refresh", "/auth/account a2"), calls);
        // The renewed pair is saved, replacing r1.
        assertEquals("r2", store.load().refresh);
        assertEquals("me@example.com", session.contact());

        try {
            // The fourth call fails and the refresh with r2 is refused, so the session ends with
            // session_ended instead of renewing again.
            session.account();
            fail();
        } catch (AuthException e) {
            assertEquals("session_ended", e.code);
        }
        // The ended session no longer counts as logged in.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void apiFallsAcrossMirrorsAndRegionsAndStopsAtAnHttpAnswer() throws Exception {
        Map<String, String> regions = new LinkedHashMap<>();
        // A region may list several mirrors separated by commas; the trailing slash on ru1 must
        // not double the slash in the path.
        regions.put(AuthApi.RU, "http://ru1/, http://ru2");
        regions.put(AuthApi.WORLD, "http://w1");
        AuthApi api = new AuthApi(regions, (method, url, body, bearer) -> {
            calls.add(url);
            // Both ru mirrors fail at the network level, so the api moves on; w1 answers HTTP 500,
            // which counts as an answer and ends the search.
            if (url.startsWith("http://ru")) throw new IOException("down");
            return json(500, "");
        });
        try {
            api.logout("a");
            fail();
        } catch (AuthException e) {
            assertEquals("http_500", e.code);
        }
        assertEquals(List.of("http://ru1/auth/logout", "http://ru2/auth/logout", "http://w1/auth/logout"), calls);
        // The region that answered becomes preferred even though its answer was an error.
        assertEquals(AuthApi.WORLD, api.preferred());
    }

    @Test
    public void apiTurnsAnswersIntoErrorCodes() throws Exception {
        // Columns are status, body, Retry-After, expected code and expected retryAfterSec. 422
        // maps to invalid_contact without a body, and 429 reads both the detail string and the
        // retry value. A non-string detail gives http_<status>, and a 200 without a refresh token
        // is bad_response.
        String[][] cases = {
                {"422", "", null, "invalid_contact", "0"},
                {"429", "{\"detail\":\"too_many_requests\"}", "17", "too_many_requests", "17"},
                {"400", "{\"detail\":{\"x\":1}}", null, "http_400", "0"},
                {"200", "{\"access_token\":\"a\"}", null, "bad_response", "0"},
        };
        for (String[] c : cases) {
            AuthApi api = new AuthApi("http://s", (method, url, body, bearer) ->
                    new AuthApi.Response(Integer.parseInt(c[0]), c[1], c[2]));
            try {
                api.verifyCode("email", "me@example.com", "1");
                // Passing the expected code to fail names the case that wrongly succeeded.
                fail(c[3]);
            } catch (AuthException e) {
                assertEquals(c[3], e.code);
                assertEquals(Integer.parseInt(c[4]), e.retryAfterSec);
            }
        }
    }

    @Test
    public void tokenStoreKeepsRegionAndCountryOverClearAndDropsAPairThatWontOpen() {
        // Country and region are kept outside the token pair, so clear leaves them.
        store.setCountry("UA");
        store.save(new AuthApi.Tokens("a", "r"), "me@example.com");
        assertEquals("a", store.load().access);
        store.clear();
        assertNull(store.load());
        assertEquals("UA", store.country());
        // Region stays world after the country is set to UA and the tokens are cleared.
        assertEquals("world", store.region());

        store.save(new AuthApi.Tokens("a", "r"), "me@example.com");
        // Overwrites the sealed access value with one the sealer cannot open; load then returns
        // null, and the contact is dropped as well.
        prefs.edit().putString("access", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertNull(store.load());
        assertNull(store.contact());
    }

    @Test
    public void fallbackTransportRetriesThroughTheDirectNetworkOnly() throws Exception {
        IOException down = new IOException("down");
        AuthApi.Transport broken = (method, url, body, bearer) -> { throw down; };
        AuthApi.Response ok = json(200, "{}");
        // When the first transport throws, the direct transport from the supplier is used and its
        // response returned as is.
        assertSame(ok, new FallbackTransport(broken, () -> (m, u, b, t) -> ok).send("GET", "u", null, null));
        try {
            // Without a direct transport, the first transport's own exception is rethrown
            // unwrapped.
            new FallbackTransport(broken, () -> null).send("GET", "u", null, null);
            fail();
        } catch (IOException e) {
            assertSame(down, e);
        }
        int[] direct = {0};
        // The supplier is not called at all when the first transport succeeds.
        new FallbackTransport((m, u, b, t) -> ok, () -> { direct[0]++; return null; }).send("GET", "u", null, null);
        assertEquals(0, direct[0]);
    }
}
