/*
 * Tests AwgConfig.parse and ConfigStore without Android. config wraps the added interface and peer
 * lines around a fixed key, an address and AllowedIPs, so each case varies only the lines it adds.
 * parse collects problems as a list rather than throwing, and each broken part is expected to
 * yield exactly one message. ConfigStore is checked for name cleaning, ordering, replacement from
 * server configs and the size limit.
 */
package eu.solridor.vpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.solridor.vpn.auth.AuthApi;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ConfigRulesTest {
    /**
     * One fixed key serves as both the private and the public key.
     */
    private static final String KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=";

    private static String config(String iface, String peer) {
        return "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.0.0.2/32\n" + iface
                + "\n[Peer]\nPublicKey = " + KEY + "\nAllowedIPs = 0.0.0.0/0\n" + peer;
    }

    @Test
    public void parseReadsAValidAmneziaConfigWithComments() {
        // Inline # comments are stripped, an unknown key like Foo raises no problem, and Amnezia
        // keys are stored lower-cased with their raw values.
        AwgConfig c = AwgConfig.parse(config("DNS = 10.0.0.1, 10.0.0.3 # два\nMTU = 1280\nJc = 4\nJmin = 40-50\n"
                + "I1 = <b 0xc0ffee>\nFoo = bar", "Endpoint = [fd00::1]:51820\nPersistentKeepalive = 25"), "x");
        assertEquals(List.of(), c.problems());
        assertEquals(List.of("10.0.0.1", "10.0.0.3"), c.dns);
        assertEquals(1280, c.mtu);
        assertEquals("40-50", c.awg.get("jmin"));
        assertEquals("<b 0xc0ffee>", c.awg.get("i1"));
        assertTrue(c.isAmnezia());
        // An IPv6 endpoint needs brackets to carry a port; the host comes back without them.
        assertEquals("fd00::1", AwgConfig.Endpoint.parse(c.endpoint).host);
    }

    @Test
    public void parseReportsEachBrokenPart() {
        String[][] cases = {
                {"", "Endpoint = fd00::1:51820", "Нет корректного Endpoint (хост:порт) в [Peer]"},
                {"", "Endpoint = host:0", "Нет корректного Endpoint (хост:порт) в [Peer]"},
                {"Address = 10.0.0.2/33", "Endpoint = h:1", "Некорректный Address: 10.0.0.2/33"},
                {"", "Endpoint = h:1\nAllowedIPs = 10.0.0.256/8", "Некорректный AllowedIPs: 10.0.0.256/8"},
                {"Jc = many", "Endpoint = h:1", "Некорректный параметр JC: many"},
                {"MTU = 100", "Endpoint = h:1", "Некорректное значение mtu: 100"},
                {"", "Endpoint = h:1\nPresharedKey = c2hvcnQ=", "Некорректный PresharedKey"},
                {"", "Endpoint = h:1\n[Peer]\nPublicKey = " + KEY, "Поддерживается один [Peer], в файле их 2"},
        };
        for (String[] c : cases) {
            List<String> problems = AwgConfig.parse(config(c[0], c[1]), "x").problems();
            // The expected message doubles as the assertion message, and the list must hold that
            // problem alone.
            assertEquals(c[2], List.of(c[2]), problems);
        }
        // A file with no [Peer] at all reports the missing PublicKey among its problems.
        assertTrue(AwgConfig.parse("[Interface]\nPrivateKey = abc", "x").problems()
                .contains("Нет корректного PublicKey в [Peer]"));
    }

    @Test
    public void storeNamesOrdersAndLimits() throws Exception {
        // Outer spaces are trimmed, .conf is dropped whatever its case, and inner spaces become
        // underscores.
        assertEquals("my_server", ConfigStore.nameFor(" my server.CONF "));
        // The path comes out as _etc_x, with no dots or slashes left.
        assertEquals("_etc_x", ConfigStore.nameFor("../etc/x"));
        assertEquals("config", ConfigStore.nameFor(null));

        ConfigStore store = new ConfigStore(Files.createTempDirectory("store").toFile());
        String valid = config("", "Endpoint = h:1");
        store.save("b", valid);
        store.save("a", valid);
        // b was saved first, yet list returns names sorted.
        assertEquals(List.of("a", "b"), store.list());
        // replaceAll keeps the server's order, drops the entry whose config doesn't parse, and
        // removes the earlier a and b.
        store.replaceAll(List.of(new AuthApi.RemoteConfig("z", "NL", "Z", "", valid),
                new AuthApi.RemoteConfig("y", "DE", "Y", "", valid),
                new AuthApi.RemoteConfig("bad", "", "", "", "[Interface]")));
        assertEquals(List.of("z", "y"), store.list());
        assertEquals("DE", store.meta("y").country);

        // 70,000 extra characters exceed the size limit, so nothing is saved and the name is null.
        ConfigStore.Saved big = store.save("big", valid + "#".repeat(70_000));
        assertNull(big.name);
        assertEquals(List.of("Файл слишком большой для конфига"), big.problems);
    }
}
