/*
 * Checks the connection probe while a tunnel is up. A config for Germany is stored and connected
 * through the VPN permission prompt, and TunnelService is started. check sets the trace.url
 * property and taps the probe button, so each call aims the probe at a different responder. These
 * are a LoginServer reporting DE, one reporting NL, a port with nothing listening, and the same
 * port again with Wi-Fi off. Both servers are stopped in finally even when an assertion fails.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import eu.solridor.vpn.auth.AuthApi;
import eu.solridor.vpn.server.LoginServer;
import eu.solridor.vpn.vpn.ConfigStore;
import eu.solridor.vpn.vpn.TunnelService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * The property is set before each tap, so each check goes to the URL given here.
     */
    private static String check(MainActivity main, String traceUrl) {
        System.setProperty("trace.url", traceUrl);
        Screen.tap(main, "Проверить подключение");
        Screen.settle(main);
        return Screen.text(main);
    }

    @Test
    public void checkTellsWhetherTheTunnelWorksAndWhy() throws Exception {
        LoginServer germany = new LoginServer(0, 60, new File("target"), "DE", System.out);
        LoginServer netherlands = new LoginServer(0, 60, new File("target"), "NL", System.out);
        try {
            // Wi-Fi is marked available, so a failed probe is blamed on the VPN server rather than
            // the phone.
            VpnDevice.wifi(true);
            new ConfigStore(RuntimeEnvironment.getApplication().getFilesDir()).replaceAll(List.of(new AuthApi.RemoteConfig(
                    "de-1", "DE", "Германия", "", ConfigsTest.config("127.0.0.1:51820"))));
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            Screen.tap(main, "Германия");
            Screen.tap(main, "Подключить");
            // Approves the VPN permission request that "Подключить" launched; RESULT_OK with null
            // data is enough.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
            ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class).create();
            // Delivers the start intent to the service and settles, bringing the tunnel up.
            TunnelTest.runService(service, main);

            String trace = "/cdn-cgi/trace";
            // This server reports exit country DE, matching the chosen German config.
            String screen = check(main, "http://localhost:" + germany.port() + trace);
            assertTrue(screen, screen.contains("Всё работает\nВыход в стране DE."));
            screen = check(main, "http://localhost:" + netherlands.port() + trace);
            assertTrue(screen, screen.contains("Выход в другой стране: NL вместо DE"));
            // Port 1 has no listener, so the probe fails while the phone's network is still up.
            screen = check(main, "http://localhost:1" + trace);
            assertTrue(screen, screen.contains("Сервер VPN не отвечает"));
            VpnDevice.wifi(false);
            // With Wi-Fi off, the same failure is put down to the phone's network.
            screen = check(main, "http://localhost:1" + trace);
            assertTrue(screen, screen.contains("Сеть телефона без интернета"));
            Screen.tap(main, "Отключить");
            // Disconnecting also goes through the service, so its intent is delivered the same
            // way.
            TunnelTest.runService(service, main);
        } finally {
            germany.stop();
            netherlands.stop();
        }
    }
}
