/*
 * Tests three plain rules: Watchdog's reconnect decision and backoff, NetworkChoice's pick among
 * candidate networks, and AppRules' per-config exclusion sets and how they are applied. Watchdog
 * keeps state: reconnecting records a start time and an attempt, which shouldReconnect checks and
 * later resets.
 */
package eu.solridor.vpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class VpnRulesTest {
    @Test
    public void watchdogFindsStaleTunnelsBacksOffAndResets() {
        Watchdog w = new Watchdog();
        // The gap between the first two arguments may reach 30,000 without a reconnect, while
        // 30,001 triggers one, and only when the last argument is true. A third argument above 200
        // also triggers it; -1 leaves only the gap test.
        assertFalse(w.shouldReconnect(30_000, 0, -1, true));
        assertTrue(w.shouldReconnect(30_001, 0, -1, true));
        assertFalse(w.shouldReconnect(30_001, 0, -1, false));
        assertFalse(w.shouldReconnect(0, 0, 200, true));
        assertTrue(w.shouldReconnect(0, 0, 201, true));

        // A reconnect started at 1,000,000 blocks further ones for the first backoff of 30 s:
        // 1,029,999 is refused and 1,030,000 allowed.
        w.reconnecting(1_000_000);
        assertFalse(w.shouldReconnect(1_029_999, 0, 500, true));
        assertTrue(w.shouldReconnect(1_030_000, 0, 500, true));
        // Backoff doubles from 30 per attempt and stops at 300, so attempt 40 also waits 300.
        assertEquals(List.of(30L, 60L, 120L, 240L, 300L, 300L), List.of(Watchdog.backoffSec(1),
                Watchdog.backoffSec(2), Watchdog.backoffSec(3), Watchdog.backoffSec(4), Watchdog.backoffSec(5),
                Watchdog.backoffSec(40)));

        // A reading of 10 returns false despite the large gap and resets attempts to 0, so a
        // reading of 500 then triggers at once with no backoff wait.
        assertFalse(w.shouldReconnect(1_030_000, 0, 10, true));
        assertEquals(0, w.attempts());
        assertTrue(w.shouldReconnect(1_030_000, 0, 500, true));
    }

    @Test
    public void networkChoicePrefersValidatedThenWifi() {
        List<NetworkChoice.Candidate<String>> c = new ArrayList<>();
        // An empty list gives null.
        assertNull(NetworkChoice.pick(c));
        c.add(new NetworkChoice.Candidate<>("wifi", true, false));
        c.add(new NetworkChoice.Candidate<>("cell", false, true));
        // The third flag counts first: cell with it beats wifi without it.
        assertEquals("cell", NetworkChoice.pick(c));
        c.add(new NetworkChoice.Candidate<>("wifi ok", true, true));
        c.add(new NetworkChoice.Candidate<>("wifi ok 2", true, true));
        // Among candidates with the third flag, the second flag decides, and a tie keeps the
        // earlier one.
        assertEquals("wifi ok", NetworkChoice.pick(c));
    }

    @Test
    public void appRulesStoreSetsAndSkipSelfAndMissingApps() throws Exception {
        AppRules rules = new AppRules(Files.createTempDirectory("rules").toFile());
        // One set applied to two configs is stored for each, so later clearing home leaves work
        // unchanged.
        rules.apply(Set.of("b", "a"), List.of("home", "work"));
        assertEquals(Set.of("a", "b"), rules.excluded("work"));
        rules.apply(Set.of(), List.of("home"));
        assertEquals(Set.of(), rules.excluded("home"));
        assertEquals(Set.of("a", "b"), rules.excluded("work"));

        List<String> given = new ArrayList<>();
        // applyTo skips the app's own package and any app whose callback throws
        // NameNotFoundException, and returns only the apps it applied.
        List<String> excluded = AppRules.applyTo(List.of("self", "gone", "a"), "self", app -> {
            if (app.equals("gone")) throw new PackageManager.NameNotFoundException(app);
            given.add(app);
        });
        assertEquals(List.of("a"), excluded);
        assertEquals(List.of("a"), given);
    }
}
