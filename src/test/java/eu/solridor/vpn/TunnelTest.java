/*
 * Connects a config through the screen and the service, then checks what reached the device side
 * (recorded in VpnDevice.GIVEN) and the native engine (read back through AwgNative.wgGetConfig).
 * connect imports a config with a local endpoint and excludes the browser app. It then approves
 * the VPN prompt and starts TunnelService with the intent the screen sent. runService is shared
 * with StatusTest for both connect and disconnect.
 */
package eu.solridor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import eu.solridor.vpn.vpn.AwgNative;
import eu.solridor.vpn.vpn.TunnelService;
import eu.solridor.vpn.vpn.VpnState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /** Hands the service the intent that the screen started, as the system would. */
    static void runService(ServiceController<TunnelService> service, MainActivity main) {
        // getNextStartedService takes the next queued start request, so each call consumes exactly
        // one intent; flags 0 and startId 1 are passed as the system would.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        Screen.settle(main);
    }

    /**
     * Polls handles 0 to 15 and keeps every non-null config, so an empty list means no tunnel is
     * live in that range.
     */
    static List<String> engine() {
        List<String> tunnels = new ArrayList<>();
        for (int handle = 0; handle < 16; handle++) {
            String config = AwgNative.wgGetConfig(handle);
            if (config != null) tunnels.add(config);
        }
        return tunnels;
    }

    /** Imports a config for a local endpoint, marks the browser to bypass and connects. */
    static ServiceController<TunnelService> connect(MainActivity main) throws Exception {
        VpnDevice.installApps();
        ConfigsTest.importFile(main, "home.conf", ConfigsTest.config("localhost:51820"));
        Screen.tap(main, "Приложения без VPN");
        Screen.tap(main, "Браузер");
        Screen.tap(main, "Подключить");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class).create();
        runService(service, main);
        return service;
    }

    @Test
    public void connectGivesTheDeviceAndEngineTheConfigAndDisconnectEndsIt() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ServiceController<TunnelService> service = connect(main);
        assertEquals(VpnState.Phase.UP, VpnState.phase());
        // containsAll tolerates other entries; the checked ones cover session name, address, DNS,
        // route, MTU, the browser's exclusion and socket protection.
        assertTrue(VpnDevice.GIVEN.toString(), VpnDevice.GIVEN.containsAll(List.of("session home",
                "address 10.9.0.2/32", "dns 10.9.0.1", "route 10.9.0.0/24", "mtu 1280",
                "disallowed com.example.browser", "protect socket")));
        String engine = engine().get(0);
        // Keys arrive as 64 hex digits (32 bytes), the host is resolved, and Amnezia fields follow
        // the private key; (?s) lets the trailing .* absorb any further lines.
        assertTrue(engine, engine.matches("(?s)private_key=[0-9a-f]{64}\njc=4\nh1=1234\npublic_key=[0-9a-f]{64}\n"
                + "preshared_key=[0-9a-f]{64}\nendpoint=127\\.0\\.0\\.1:51820\npersistent_keepalive_interval=25\n"
                + "replace_allowed_ips=true\nallowed_ip=10\\.9\\.0\\.0/24\nallowed_ip=fd00::/64\n.*"));

        Screen.tap(main, "Отключить");
        runService(service, main);
        assertEquals(VpnState.Phase.DOWN, VpnState.phase());
        // After disconnect, no handle from 0 to 15 returns a config.
        assertEquals(List.of(), engine());
    }
}
