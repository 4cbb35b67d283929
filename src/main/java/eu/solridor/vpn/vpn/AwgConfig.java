package eu.solridor.vpn.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Разбор .conf AmneziaWG/WireGuard.
 *
 * Формат AmneziaWG = стандартный WireGuard-ini + параметры запутывания
 * рукопожатия в [Interface]: Jc/Jmin/Jmax, S1–S4, H1–H4, I1–I5. Параметры
 * держим в том виде, в каком они в файле, а найденные ошибки собираем в
 * {@link #problems()}.
 */
public final class AwgConfig {
    /** Параметры запутывания, специфичные для AmneziaWG (в нижнем регистре). */
    public static final List<String> AWG_KEYS = Collections.unmodifiableList(Arrays.asList(
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5"));

    public final String name;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dns = new ArrayList<>();
    /**
     * Zero when MTU is absent or rejected by parseNumber; otherwise 576–65535.
     */
    public int mtu;
    public String privateKey;

    /** Значения i1–i5 могут нести теги (<b 0x…>), поэтому храним как есть. */
    public final Map<String, String> awg = new LinkedHashMap<>();

    // [Peer]
    public String publicKey;
    public String presharedKey;
    public final List<String> allowedIps = new ArrayList<>();
    public String endpoint;
    /**
     * Zero when absent or invalid; otherwise 0–65535.
     */
    public int persistentKeepalive;

    /**
     * Filled first by parseNumber during the line loop, then by the peer-count check, then by
     * validate; exposed read-only through problems().
     */
    private final List<String> problems = new ArrayList<>();

    private AwgConfig(String name) {
        this.name = name;
    }

    /**
     * Lines before the first section header, and lines in unrecognised sections, are dropped
     * without a problem being recorded.
     */
    public static AwgConfig parse(String text, String name) {
        AwgConfig c = new AwgConfig(name);
        String section = null;
        // Считаем [Peer], но берём только первый: второй собрать в туннель мы
        // всё равно не умеем, а тихо выкинуть — значит скрыть от пользователя,
        // что часть его конфига просто пропала.
        int peers = 0;

        // Accepts both LF and CRLF line endings.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            // Всё после «#» — комментарий.
            int hash = line.indexOf('#');
            // A '#' anywhere cuts the rest of the line, so "MTU = 1420 # ok" becomes "MTU = 1420".
            if (hash >= 0) line = line.substring(0, hash).trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("[")) {
                // Headers are lowercased before comparison, so "[PEER]" counts as a peer. Any
                // other bracketed text switches to a section whose lines are ignored.
                section = line.toLowerCase(Locale.ROOT);
                if (section.equals("[peer]")) peers++;
                continue;
            }
            int eq = line.indexOf('=');
            // The split is at the first '=', so base64 padding stays in the value: "PublicKey =
            // abc=" gives the key "publickey" and the value "abc=".
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();

            if ("[interface]".equals(section)) {
                c.interfaceLine(key, value);
            } else if ("[peer]".equals(section) && peers == 1) {
                c.peerLine(key, value);
            }
        }

        // With two [Peer] sections the message reports 2, while validate checks only the first
        // peer's values.
        if (peers > 1) {
            c.problems.add("Поддерживается один [Peer], в файле их " + peers);
        }
        c.validate();
        return c;
    }

    private void interfaceLine(String key, String value) {
        switch (key) {
            case "privatekey":
                privateKey = value;
                break;
            case "address":
                // Repeated Address or DNS lines append rather than replace, while scalar keys such
                // as PrivateKey keep the last value seen.
                addresses.addAll(splitList(value));
                break;
            case "dns":
                dns.addAll(splitList(value));
                break;
            case "mtu":
                // A non-numeric or out-of-range MTU adds a problem and stores 0; for example, "MTU
                // = 500" fails the 576 minimum.
                mtu = parseNumber(key, value, 576, 65535);
                break;
            // The key is already lowercased, so "Jc" is stored as "jc". A repeated key overwrites
            // the value but keeps its first position in the LinkedHashMap.
            default:
                // jc/jmin/jmax/s1–s4/h1–h4/i1–i5
                if (AWG_KEYS.contains(key)) awg.put(key, value);
                break; // прочие ключи игнорируем
        }
    }

    private void peerLine(String key, String value) {
        switch (key) {
            case "publickey":
                publicKey = value;
                break;
            case "presharedkey":
                presharedKey = value;
                break;
            case "allowedips":
                allowedIps.addAll(splitList(value));
                break;
            case "endpoint":
                endpoint = value;
                break;
            case "persistentkeepalive":
                // Zero is within range, the same as the default when the key is absent.
                persistentKeepalive = parseNumber(key, value, 0, 65535);
                break;
            default:
                break; // прочие ключи игнорируем
        }
    }

    /**
     * Runs after all lines are read, so the order of keys within a section does not matter.
     */
    private void validate() {
        if (!isKey(privateKey)) problems.add("Нет корректного PrivateKey в [Interface]");
        if (!isKey(publicKey)) problems.add("Нет корректного PublicKey в [Peer]");
        // PresharedKey is optional, so only a present one is checked.
        if (presharedKey != null && !isKey(presharedKey)) {
            problems.add("Некорректный PresharedKey");
        }

        // An empty list and each bad entry are reported separately, so every invalid address gets
        // its own message.
        if (addresses.isEmpty()) problems.add("Нет Address в [Interface]");
        for (String address : addresses) {
            if (Cidr.parse(address) == null) problems.add("Некорректный Address: " + address);
        }

        for (String ip : allowedIps) {
            if (Cidr.parse(ip) == null) problems.add("Некорректный AllowedIPs: " + ip);
        }
        if (allowedIps.isEmpty()) problems.add("Нет AllowedIPs в [Peer]");

        // A missing Endpoint and an unparsable one produce the same message.
        if (endpoint == null || Endpoint.parse(endpoint) == null) {
            problems.add("Нет корректного Endpoint (хост:порт) в [Peer]");
        }

        // i1–i5 — любые непустые строки; остальные — число или диапазон.
        for (Map.Entry<String, String> e : awg.entrySet()) {
            String k = e.getKey();
            // Among AWG_KEYS only i1–i5 begin with 'i', so they accept any non-empty text. The
            // rest must be digits or a digit range: "10-50" passes, while "-5", "0x10" and an
            // empty value fail.
            boolean ok = k.startsWith("i")
                    ? !e.getValue().isEmpty()
                    : e.getValue().matches("\\d+(-\\d+)?");
            // The key is shown uppercased, so "jmin" is reported as "JMIN".
            if (!ok) problems.add("Некорректный параметр " + k.toUpperCase(Locale.ROOT)
                    + ": " + e.getValue());
        }
    }

    public List<String> problems() {
        return Collections.unmodifiableList(problems);
    }

    public boolean isValid() {
        return problems.isEmpty();
    }

    /** Есть ли параметры запутывания — отличает AmneziaWG от обычного WG. */
    public boolean isAmnezia() {
        return !awg.isEmpty();
    }

    /**
     * Accepts only standard-alphabet base64 that decodes to exactly 32 bytes, that is, 44
     * characters with one '=' pad. The URL-safe alphabet throws and yields false.
     */
    static boolean isKey(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            return Base64.getDecoder().decode(value).length == 32; // X25519
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Bounds are inclusive at both ends. Any failure records a problem and returns 0, so the field
     * cannot hold an out-of-range number.
     */
    private int parseNumber(String key, String value, int min, int max) {
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException ignored) {
            // ошибка добавляется ниже
        }
        problems.add("Некорректное значение " + key + ": " + value);
        return 0;
    }

    private static List<String> splitList(String value) {
        List<String> result = new ArrayList<>();
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    public static final class Cidr {
        public final String address;
        public final int prefix;

        Cidr(String address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        /**
         * Uses the same colon test that parse uses to choose IPv6 rules.
         */
        public boolean isIpv6() {
            return address.contains(":");
        }

        public static Cidr parse(String value) {
            String v = value.trim();
            int slash = v.indexOf('/');
            String address = slash < 0 ? v : v.substring(0, slash);
            boolean ipv6 = address.contains(":");

            // Проверяется только формат записи, без разрешения имён.
            if (ipv6 ? !address.matches("[0-9a-fA-F:.]+") : !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                return null;
            }

            int maxPrefix = ipv6 ? 128 : 32;
            int prefix = maxPrefix;
            if (slash >= 0) {
                try {
                    prefix = Integer.parseInt(v.substring(slash + 1));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (prefix < 0 || prefix > maxPrefix) return null;
            if (!ipv6) {
                for (String octet : address.split("\\.")) {
                    if (Integer.parseInt(octet) > 255) return null;
                }
            }
            return new Cidr(address, prefix);
        }
    }

    public static final class Endpoint {
        public final String host;
        public final int port;

        Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * The host is only required to be non-empty, and the port must be 1–65535.
         */
        public static Endpoint parse(String value) {
            String v = value.trim();
            String host;
            String portText;
            if (v.startsWith("[")) {
                // [::1]:51820
                int end = v.indexOf(']');
                // The bracketed form needs ':' right after ']', so "[::1]51820" and "[::1]" both
                // return null.
                if (end < 0 || end + 1 >= v.length() || v.charAt(end + 1) != ':') return null;
                host = v.substring(1, end);
                portText = v.substring(end + 2);
            } else {
                // host:port — ровно одно двоеточие; IPv6 допускается только в скобках.
                int colon = v.lastIndexOf(':');
                // Rejects a leading colon and any second colon, so an unbracketed "::1:51820"
                // fails.
                if (colon <= 0 || v.indexOf(':') != colon) return null;
                host = v.substring(0, colon);
                portText = v.substring(colon + 1);
            }
            try {
                int port = Integer.parseInt(portText);
                // Rejects port 0 ("host:0") and an empty host ("[]:51820").
                if (host.isEmpty() || port < 1 || port > 65535) return null;
                return new Endpoint(host, port);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
