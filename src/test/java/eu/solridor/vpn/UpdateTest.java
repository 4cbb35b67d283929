/*
 * Checks the in-app update flow: checkUpdate points both auth URLs at a server, opens MainActivity
 * and taps the update button. The first test serves release files from a temp directory through
 * LoginServer. It expects the newer build for this device's ABI to be cached as update.apk and
 * opened as one installer session. The second uses a bare JDK HttpServer whose metadata carries a
 * mismatching sha256 and expects no session. A third pins Updater.sha256 to a known digest.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import eu.solridor.vpn.server.LoginServer;
import eu.solridor.vpn.update.Updater;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity checkUpdate(String url) {
        System.setProperty("auth.url.world", url);
        System.setProperty("auth.url.ru", url);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Screen.tap(main, "Проверить обновление");
        Screen.settle(main);
        return main;
    }

    private static int sessions(MainActivity main) {
        return main.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    @Test
    public void aNewerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        File releases = Files.createTempDirectory("releases").toFile();
        byte[] apk = new byte[100_000];
        new SecureRandom().nextBytes(apk);
        // The name carries version code 26, name 0.2.17 and this device's first ABI, so this is
        // the build the app should choose.
        Files.write(new File(releases, "26_0.2.17_" + Build.SUPPORTED_ABIS[0] + ".apk").toPath(), apk);
        // A lower version for another ABI, which must not be picked.
        Files.write(new File(releases, "25_0.2.16-pilot_other.apk").toPath(), apk);
        LoginServer server = new LoginServer(0, 60, releases, "NL", System.out);
        try {
            MainActivity main = checkUpdate(server.url());
            assertTrue(Screen.text(main).contains("Устанавливается версия 0.2.17…"));
            // Exactly one installer session means the download was handed over once.
            assertEquals(1, sessions(main));
            // The cached file must match the served bytes exactly.
            assertArrayEquals(apk, Files.readAllBytes(new File(main.getCacheDir(), "update.apk").toPath()));

            // With the 26 build gone, only version 25 remains, now with a file for this ABI.
            new File(releases, "26_0.2.17_" + Build.SUPPORTED_ABIS[0] + ".apk").delete();
            Files.write(new File(releases, "25_0.2.16-pilot_" + Build.SUPPORTED_ABIS[0] + ".apk").toPath(), apk);
            main = checkUpdate(server.url());
            // No download follows; the screen names 0.2.16-pilot as the latest version.
            assertTrue(Screen.text(main).contains("Установлена последняя версия (0.2.16-pilot)."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReleaseWhoseChecksumDiffersIsNotInstalled() throws Exception {
        // Binding to port 0 on loopback lets the OS choose a port, which getAddress().getPort()
        // returns; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in /app/latest get release metadata whose sha256 cannot match; every
            // other path, the APK included, gets the three bytes "apk".
            byte[] body = (ex.getRequestURI().getPath().endsWith("/app/latest")
                    ? "{\"version_code\":26,\"version_name\":\"0.2.17\",\"sha256\":\"00\",\"path\":\"/f.apk\"}"
                    : "apk").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MainActivity main = checkUpdate("http://127.0.0.1:" + server.getAddress().getPort());
            // The mismatch is reported on screen, and no installer session is opened.
            assertTrue(Screen.text(main).contains("контрольная сумма не совпала"));
            assertEquals(0, sessions(main));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sha256OfAKnownInput() throws Exception {
        File file = File.createTempFile("abc", null);
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The expected value is the standard SHA-256 of the ASCII bytes "abc", in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Updater.sha256(file));
    }
}
