package eu.solridor.vpn;

import eu.solridor.vpn.vpn.VpnState;

import java.util.Locale;

/**
 * Human-readable verdict computed from VPN state and probe results.
 *
 * "No internet on phone" and "VPN server is dead" both show up as a server that does not
 * answer; the phone connectivity state tells which one it is, so the advice can differ.
 */
final class Verdict {

    static final int PHONE_NONE         = 0;
    static final int PHONE_UNCONFIRMED  = 1;
    static final int PHONE_OK           = 2;

    enum Level { GOOD, WARN, BAD, NEUTRAL }

    final Level level;
    final String title;
    final String advice;

    private Verdict(Level level, String title, String advice) {
        this.level  = level;
        this.title  = title;
        this.advice = advice;
    }

    /**
     * @param phase            current VPN lifecycle phase
     * @param phoneState       one of the PHONE_* constants
     * @param latencyMs        server latency in ms; outside 0..180 counts as no answer
     * @param dnsOk            DNS resolution health (null = not checked)
     * @param exitCountry      detected exit country (null = not checked)
     * @param requestedCountry requested exit country (null or empty = no preference)
     */
    static Verdict of(
            VpnState.Phase phase,
            int phoneState,
            long latencyMs,
            Boolean dnsOk,
            String exitCountry,
            String requestedCountry) {

        if (phase == VpnState.Phase.CONNECTING) {
            return new Verdict(Level.NEUTRAL, "Подключаемся…", "");
        }
        if (phase != VpnState.Phase.UP) {
            return new Verdict(Level.NEUTRAL, "VPN выключен",
                    "Подключитесь, чтобы проверить работу.");
        }
        // ── TUNNEL IS UP ────────────────────────────────────────────────────
        // Phone has no connectivity at all.
        if (phoneState == PHONE_NONE) {
            return new Verdict(Level.BAD,
                    "У телефона нет интернета",
                    "Проверьте Wi‑Fi или мобильные данные. VPN заработает, когда появится сеть.");
        }
        // Server did not answer in time.
        if (latencyMs < 0 || latencyMs > 180) {
            // Is it phone or VPN server?
            if (phoneState == PHONE_UNCONFIRMED) {
                return new Verdict(Level.BAD,
                        "Сеть телефона без интернета",
                        "Android не подтвердил доступ в интернет в этой сети: возможно, нужен вход на странице Wi‑Fi или закончился трафик.");
            }
            // Phone has internet, but the server does not answer → server issue.
            return new Verdict(Level.BAD,
                    "Сервер VPN не отвечает",
                    "Приложение само переподключится. Если не помогает, выберите другой сервер или отправьте отчёт.");
        }
        // Server answers but DNS resolution is broken.
        if (Boolean.FALSE.equals(dnsOk)) {
            return new Verdict(Level.BAD,
                    "Сервер отвечает, но адреса сайтов не находятся (DNS)",
                    "Выключите «Частный DNS» в настройках Android или отправьте отчёт.");
        }
        // Exit country differs from the requested one.
        if (exitCountry != null && requestedCountry != null && !requestedCountry.isEmpty()
                && !exitCountry.equalsIgnoreCase(requestedCountry)) {
            return new Verdict(Level.WARN,
                    "Выход в другой стране: " + exitCountry + " вместо " + requestedCountry.toUpperCase(Locale.ROOT),
                    "Сайты работают, но через другую страну. Так бывает, пока сервер временно подменён; если мешает — выберите другой сервер.");
        }
        // Everything = good.
        if (dnsOk != null && exitCountry != null) {
            return new Verdict(Level.GOOD, "Всё работает",
                    "Выход в стране " + exitCountry + ".");
        }
        return new Verdict(Level.GOOD, "Сервер отвечает", "Нажмите «Проверить подключение», чтобы проверить сайты и страну выхода.");
    }

}
