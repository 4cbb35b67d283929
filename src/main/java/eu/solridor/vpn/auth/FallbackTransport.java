/*
 * Wraps two transports so that each request or download first goes through the primary one and, on
 * an IOException, is repeated once through a second transport. The supplier is asked for that
 * transport each time a failure happens, with no caching.
 */
package eu.solridor.vpn.auth;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

/**
 * Сеть с запасным выходом: сначала пробует {@code first}, а при IOException
 * повторяет запрос через транспорт, который отдаёт {@code direct}.
 *
 * Прямой транспорт запрашивается только при ошибке первого; если поставщик
 * вернул null, исходная ошибка пробрасывается дальше.
 */
public final class FallbackTransport implements AuthApi.Transport {

    private final AuthApi.Transport first;
    private final Supplier<AuthApi.Transport> direct;

    public FallbackTransport(AuthApi.Transport first, Supplier<AuthApi.Transport> direct) {
        this.first = first;
        this.direct = direct;
    }

    @Override
    public AuthApi.Response send(String method, String url, String body, String token) throws IOException {
        try {
            return first.send(method, url, body, token);
        } catch (IOException e) {
            AuthApi.Transport d = direct.get();
            // With no fallback available, the primary's exception is rethrown unchanged. An
            // exception from the fallback itself replaces it.
            if (d == null) throw e;
            return d.send(method, url, body, token);
        }
    }

    @Override
    public void download(String url, File dest) throws IOException {
        try {
            // The retry writes to the same dest file that the failed primary download was writing
            // to.
            first.download(url, dest);
        } catch (IOException e) {
            AuthApi.Transport d = direct.get();
            if (d == null) throw e;
            d.download(url, dest);
        }
    }
}
