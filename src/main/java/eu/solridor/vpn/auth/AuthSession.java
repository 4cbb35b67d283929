/*
 * Keeps one signed-in session on top of AuthApi and TokenStore: sign-in by code or Google ID token
 * saves the token pair, and every request made for the user goes through withAccess, which
 * supplies the stored access token. The store is the single source of truth for tokens, contact,
 * region and country, and it survives restarts. When a request gets a 401, the code renews the
 * pair once with the refresh token before retrying. If the refresh token is refused, the store is
 * wiped.
 */
package eu.solridor.vpn.auth;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Сессия входа: вход по коду или через Google, удалённые конфиги,
 * скачивание и автообновление токена доступа по refresh.
 */
public class AuthSession {

    private final AuthApi api;
    private final TokenStore store;

    /**
     * The saved region is pushed into the API before any request, so a choice made in an earlier
     * run is in effect at once.
     */
    public AuthSession(AuthApi api, TokenStore store) {
        this.api = api;
        this.store = store;
        String saved = store.region();
        if (saved != null) api.prefer(saved);
    }

    public boolean isConfigured() { return api.isConfigured(); }
    public Set<String> regions() { return api.regions(); }

    public String region() {
        String saved = store.region();
        // Falls back to the API's own preference only while the store holds no region.
        return saved != null ? saved : api.preferred();
    }

    public void setRegion(String region) {
        store.setRegion(region);
        api.prefer(region);
    }

    /** Выбранная страна (ISO-код) или {@code null}. */
    public String country() { return store.country(); }

    public void setCountry(String code) {
        store.setCountry(code);
        // TokenStore.setCountry also writes the matching region, so "RU" stores region "ru" and
        // any other code stores "world", and the API preference follows.
        api.prefer(Countries.regionFor(code));
    }

    public boolean isLoggedIn() { return store.load() != null; }
    public String contact() { return store.contact(); }

    public AuthApi.CodeSent requestCode(String method, String contact) throws IOException, AuthException {
        return api.requestCode(method, contact);
    }

    /** Подтверждает код и сохраняет полученные токены вместе с контактом. */
    public void verifyCode(String method, String contact, String code)
            throws IOException, AuthException {
        AuthApi.Tokens tokens = api.verifyCode(method, contact, code);
        store.save(tokens, contact);
    }

    public void loginGoogle(String idToken) throws IOException, AuthException {
        // The label "Google" is stored as the contact, because this path has no address to keep.
        store.save(api.google(idToken), "Google");
    }

    public AuthApi.Release latestRelease(String abi) throws IOException, AuthException {
        return api.latestRelease(abi);
    }

    public void download(AuthApi.Release release, File dest) throws IOException {
        api.download(release, dest);
    }

    // ---- запросы от имени пользователя с автообновлением access-токена ----

    public List<AuthApi.RemoteConfig> configs() throws IOException, AuthException {
        return withAccess(api::configs);
    }

    public AuthApi.Account account() throws IOException, AuthException {
        return withAccess(api::account);
    }

    public boolean sendReport(String report) throws IOException, AuthException {
        return withAccess(a -> api.sendReport(a, report));
    }

    public void logout() throws IOException, AuthException {
        try {
            // withAccess may refresh the tokens first. The finally block then clears local state
            // even when the server call or the refresh throws, and that exception still reaches
            // the caller.
            withAccess(a -> { api.logout(a); return null; });
        } finally {
            store.clear(); // локально выходим при любом исходе
        }
    }

    public void logoutAll() throws IOException, AuthException {
        try {
            withAccess(a -> { api.logoutAll(a); return null; });
        } finally {
            store.clear();
        }
    }

    /** Запрос, выполняемый с access-токеном. */
    private interface Call<T> { T run(String access) throws IOException, AuthException; }

    /** Выполнить запрос; при 401 — попробовать обновить access по refresh и повторить. */
    private synchronized <T> T withAccess(Call<T> call) throws IOException, AuthException {
        // The method is synchronized, so user requests on one session run one at a time, and two
        // expired calls cannot both refresh with the same refresh token.
        AuthApi.Tokens tokens = store.load();
        if (tokens == null) throw new AuthException("session_ended", 401, 0);
        try {
            return call.run(tokens.access);
        } catch (AuthException e) {
            // Only 401 means the access token has expired. Every other status, and every
            // IOException, goes straight to the caller with the tokens left as they are.
            if (e.status != 401) throw e;
        }
        // Access протух — пробуем рефреш; если и он не подошёл, сессия окончена.
        AuthApi.Tokens renewed;
        try {
            renewed = api.refresh(tokens.refresh);
        } catch (AuthException e) {
            // A refused refresh token ends the session. The store is cleared, so isLoggedIn turns
            // false and the caller gets the same "session_ended" error as when it was never signed
            // in.
            if (e.status == 401) {
                store.clear();
                throw new AuthException("session_ended", 401, 0);
            }
            throw e;
        }
        // A null contact tells TokenStore to keep the contact already saved.
        store.save(renewed, null);
        // The retry happens once only. A second 401 on the new token is thrown to the caller
        // without another refresh.
        return call.run(renewed.access);
    }
}
