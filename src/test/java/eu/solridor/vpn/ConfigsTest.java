/*
 * Drives MainActivity under Robolectric to check how configs are imported from files and
 * downloaded from the server, with MainActivityTest.serve running for each test and stopped after
 * it. Files reach the app through the system document picker: importFile taps the button, answers
 * the captured ACTION_OPEN_DOCUMENT request with a file URI, and lets the screen settle. The
 * result is then read both from the screen text and from a ConfigStore over the activity's files
 * directory. config builds a complete configuration with fresh random keys around an endpoint the
 * caller chooses.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import eu.solridor.vpn.server.LoginServer;
import eu.solridor.vpn.vpn.ConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigsTest {
    /**
     * Collects what the server prints, so signIn can read the one-time code from it.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private LoginServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The server is started before the activity is created, because serve is what points the
        // app's auth URL properties at it.
        server = MainActivityTest.serve(console);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * 32 random bytes in standard Base64 make a 44-character key-shaped string, so every call
     * yields a distinct, well-formed key.
     */
    static String key() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Jc and H1 are Amnezia fields that TunnelTest expects to reach the engine as jc=4 and
     * h1=1234; the caller picks the endpoint so tests can aim at a local port.
     */
    static String config(String endpoint) {
        return "[Interface]\nPrivateKey = " + key() + "\nAddress = 10.9.0.2/32, fd00::2/128\nDNS = 10.9.0.1\n"
                + "MTU = 1280\nJc = 4\nH1 = 1234\n[Peer]\nPublicKey = " + key() + "\nPresharedKey = " + key()
                + "\nAllowedIPs = 10.9.0.0/24, fd00::/64\nEndpoint = " + endpoint + "\nPersistentKeepalive = 25\n";
    }

    /** Imports a file through «Импортировать файл» and the phone's picker. */
    static void importFile(MainActivity main, String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Screen.tap(main, "Импортировать файл");
        // Tapping the button must have launched the picker for a result; the shadow returns that
        // request so the reply can be matched to it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Simulates the user picking the temp file; its name minus .conf becomes the config name,
        // so "home.conf" is listed as "home".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.settle(main);
    }

    @Test
    public void importListsAValidFileAndShowsTheProblemsOfABrokenOne() throws Exception {
        importFile(main, "home.conf", config("vpn.example.com:51820"));
        assertTrue(Screen.text(main).contains("● home"));
        // 300 is outside an IPv4 octet's 0..255 range, so this import must fail with a message
        // naming the bad Address.
        importFile(main, "broken.conf", "[Interface]\nAddress = 10.0.0.300/32\n");
        String screen = Screen.text(main);
        assertTrue(screen, screen.contains("Некорректный Address: 10.0.0.300/32"));
        // The broken file is only reported, never stored, so the first import is the sole entry.
        assertEquals(List.of("home"), new ConfigStore(main.getFilesDir()).list());
    }

    @Test
    public void downloadReplacesTheListInTheServersOrder() throws Exception {
        importFile(main, "stale.conf", config("vpn.example.com:51820"));
        MainActivityTest.signIn(main, "me@example.com", console);
        // The account has no paid subscription yet, so this refresh is refused and the list stays
        // as it was.
        Screen.tap(main, "Обновить серверы");
        Screen.settle(main);
        assertTrue(Screen.text(main).contains("Нет активной подписки: серверы недоступны."));

        // Setting a paid-until value on the server's account lets the next refresh succeed.
        server.account("me@example.com").paidUntil = "2027-01-01";
        Screen.tap(main, "Обновить серверы");
        Screen.settle(main);
        String screen = Screen.text(main);
        // Server order is kept, not sorted: the Netherlands entry comes before Germany on screen,
        // and the store lists nl-1 before de-1.
        assertTrue(screen, screen.indexOf("Нидерланды — Амстердам [NL]") < screen.indexOf("Германия — Франкфурт [DE]"));
        // A successful download replaces the whole list, so the earlier imported "stale" config is
        // gone.
        assertFalse(screen.contains("stale"));
        assertEquals(List.of("nl-1", "de-1"), new ConfigStore(main.getFilesDir()).list());
    }
}
