/*
 * Covers the main screen's start state, the handoff from a failed install, and sign-in by code
 * against a LoginServer. serve installs AndroidKeyStoreStandIn, starts the server with its output
 * captured, and sets both the world and ru auth URLs to it. Whichever region the app picks
 * therefore reaches the same server. Other test classes reuse serve and signIn. Every interaction
 * is followed by Screen.settle, so background work finishes before the screen text is read.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import eu.solridor.vpn.server.LoginServer;
import eu.solridor.vpn.update.InstallStatusActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private LoginServer server;

    /** The login server stand-in, printing to console, with the app pointed at it. */
    static LoginServer serve(ByteArrayOutputStream console) throws Exception {
        AndroidKeyStoreStandIn.install();
        // The console stream autoflushes in UTF-8, so text the server prints can be read back
        // while the test runs.
        LoginServer server = new LoginServer(0, 60, new File("target"), "NL", new PrintStream(console, true, "UTF-8"));
        // Both regions point at the same server, so region fallback in the app still lands here.
        System.setProperty("auth.url.world", server.url());
        System.setProperty("auth.url.ru", server.url());
        return server;
    }

    @Before
    public void startServer() throws Exception {
        server = serve(console);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Screen.settle(main);
        return main;
    }

    private void tap(MainActivity main, String which) {
        Screen.tap(main, which);
        Screen.settle(main);
    }

    /** Signs in by e-mail code through the screen, reading the code off the server's console. */
    static void signIn(MainActivity main, String email, ByteArrayOutputStream console) throws Exception {
        Screen.type(main, "Почта или телефон", email);
        Screen.tap(main, "Получить код");
        Screen.settle(main);
        // The code is the six digits after "код для <email>: " in the server output; Pattern.quote
        // keeps the e-mail's dot and other characters literal, and find() takes the first match if
        // several codes were printed.
        Matcher code = Pattern.compile("код для " + Pattern.quote(email) + ": (\\d{6})")
                .matcher(console.toString("UTF-8"));
        // Fails here if no code was printed, for instance when the request was refused.
        assertTrue(code.find());
        Screen.type(main, "Код", code.group(1));
        Screen.tap(main, "Войти");
        Screen.settle(main);
    }

    @Test
    public void startShowsStatusLine() {
        assertTrue(Screen.text(start()).contains("VPN выключен"));
    }

    @Test
    public void failedInstallComesBackAsMessage() {
        // Builds the result intent the package installer sends on a failed install, with a
        // readable message.
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места");
        InstallStatusActivity installer = Robolectric.buildActivity(InstallStatusActivity.class, status)
                .setup().get();
        // InstallStatusActivity is expected to reopen MainActivity rather than show the result
        // itself.
        Intent started = shadowOf(installer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting MainActivity with exactly that intent checks that the failure message travels
        // in it and reaches the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(Screen.text(main).contains("Обновление не установлено: нет места"));
    }

    @Test
    public void signInByCodeShowsAccountAndSignOutEndsIt() throws Exception {
        MainActivity main = start();
        // Input that is neither an e-mail nor a phone number is rejected with a prompt to check
        // the address.
        Screen.type(main, "Почта или телефон", "not-an-address");
        tap(main, "Получить код");
        assertTrue(Screen.text(main).contains("Проверьте адрес почты"));

        signIn(main, "me@example.com", console);
        String screen = Screen.text(main);
        assertTrue(screen, screen.contains("Вы вошли: me@example.com"));
        // A fresh account has no subscription, and the screen says so.
        assertTrue(screen.contains("Нет активной подписки"));

        // After signing out everywhere, the sign-in form with its code button comes back.
        tap(main, "Выйти на всех устройствах");
        assertTrue(Screen.text(main).contains("Получить код"));
    }
}
