/*
 * Pins how Verdict.of maps VPN phase, phone connectivity, latency, DNS result and exit versus
 * requested country to a level and a title. title joins the two so each case is a single string
 * comparison.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertEquals;

import eu.solridor.vpn.vpn.VpnState.Phase;

import org.junit.Test;

public class VerdictTest {
    private static String title(Phase phase, int phone, long latency, Boolean dns, String exit, String requested) {
        Verdict v = Verdict.of(phase, phone, latency, dns, exit, requested);
        return v.level + " " + v.title;
    }

    @Test
    public void eachPhaseAndProbeGetsItsVerdict() {
        assertEquals("NEUTRAL Подключаемся…", title(Phase.CONNECTING, Verdict.PHONE_OK, 10, true, "DE", "DE"));
        assertEquals("NEUTRAL VPN выключен", title(Phase.DOWN, Verdict.PHONE_OK, 10, true, "DE", "DE"));
        assertEquals("BAD У телефона нет интернета", title(Phase.UP, Verdict.PHONE_NONE, 10, true, "DE", "DE"));
        // Latency 181 with everything else fine is judged as no answer from the server.
        assertEquals("BAD Сервер VPN не отвечает", title(Phase.UP, Verdict.PHONE_OK, 181, true, "DE", "DE"));
        // At 180, a failed DNS lookup gives the DNS title instead.
        assertEquals("BAD Сервер отвечает, но адреса сайтов не находятся (DNS)",
                title(Phase.UP, Verdict.PHONE_UNCONFIRMED, 180, false, "DE", "DE"));
        // Countries that differ give a warning that shows the exit code as reported.
        assertEquals("WARN Выход в другой стране: de вместо NL", title(Phase.UP, Verdict.PHONE_OK, 0, true, "de", "nl"));
        // Exit and requested codes compare without regard to case.
        assertEquals("GOOD Всё работает", title(Phase.UP, Verdict.PHONE_OK, 0, true, "de", "DE"));
        // An empty requested country accepts any exit.
        assertEquals("GOOD Всё работает", title(Phase.UP, Verdict.PHONE_OK, 0, true, "NL", ""));
        // With no DNS result and no exit country, the verdict only confirms that the server
        // answers.
        assertEquals("GOOD Сервер отвечает", title(Phase.UP, Verdict.PHONE_OK, 0, null, null, "DE"));
    }
}
