/*
 * Runs the AmneziaWG tunnel as a foreground VPN service. A start intent carries a config name, and
 * connect, on a single worker thread, parses the config, turns it into WireGuard UAPI text and
 * builds the TUN interface with addresses, DNS, routes, MTU and excluded apps. It then hands the
 * descriptor and settings to the native engine and protects the engine's sockets. Phase and errors
 * are published through VpnState, and a main-looper timer passes a handshake check to the worker
 * every 30 seconds, which may restart the engine through Watchdog. connect, turnOff and
 * checkHandshake are synchronized because they share tun, handle and networks.
 */
package eu.solridor.vpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import eu.solridor.vpn.R;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** VPN-сервис: поднимает туннель AmneziaWG по выбранному конфигу и следит за ним. */
public final class TunnelService extends VpnService {
    public static final String EXTRA_CONFIG = "config";
    /**
     * Start action that tears the tunnel down; the notification's disconnect button also sends it.
     */
    public static final String ACTION_STOP = "eu.solridor.vpn.STOP";
    /** Настройки приложения, общие для экрана и сервиса. */
    public static final String PREFS = "app";
    /** Настройка приложения «Переподключать автоматически». */
    public static final String AUTO_RECONNECT = "auto_reconnect";
    /**
     * Interface name passed to the native engine.
     */
    private static final String IFACE = "awg0";
    private static final String CHANNEL = "vpn";
    private static final int NOTIFICATION = 1;
    /**
     * Interval between handshake checks: 30 seconds.
     */
    private static final long CHECK_MS = 30_000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Watchdog watchdog = new Watchdog();
    /**
     * Posted on the main looper but run on the worker, so native calls stay off the main thread;
     * turnOff removes it from the queue.
     */
    private final Runnable check = () -> worker.execute(this::checkHandshake);
    private ConnectivityManager.NetworkCallback networks;
    private ParcelFileDescriptor tun;
    /**
     * Holds -1 while no engine runs, and checkHandshake returns early in that case.
     */
    private int handle = -1;
    /**
     * The UAPI text is kept so the watchdog can restart the engine without re-parsing the config.
     */
    private String settings;
    /**
     * The time the tunnel last came up, passed to Watchdog.
     */
    private long startMs;

    /** Физическая сеть телефона (не VPN), которую выбирает NetworkChoice, или null. */
    public static Network physicalNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        List<NetworkChoice.Candidate<Network>> candidates = new ArrayList<>();
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Networks without capabilities and VPN networks, this tunnel included, are skipped,
            // so the result is never a VPN.
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            // Each candidate carries whether it is Wi-Fi and whether the system validated its
            // internet access, for NetworkChoice to pick from.
            candidates.add(new NetworkChoice.Candidate<>(network,
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        }
        return NetworkChoice.pick(candidates);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, is treated as a stop request.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stop();
            // START_NOT_STICKY asks the system not to recreate the service after it is killed.
            return START_NOT_STICKY;
        }
        String name = intent.getStringExtra(EXTRA_CONFIG);
        // The phase and the foreground notification are set at once on the main thread; the slow
        // setup runs on the worker.
        VpnState.set(VpnState.Phase.CONNECTING, null);
        startForeground(NOTIFICATION, notification(R.string.vpn_connecting),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        worker.execute(() -> connect(name));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        turnOff();
        worker.shutdown();
        super.onDestroy();
    }

    private synchronized void connect(String name) {
        try {
            // Tears down any running tunnel first, so starting with another config replaces the
            // old one.
            turnOff();
            AwgConfig config = AwgConfig.parse(new ConfigStore(getFilesDir()).read(name), name);
            // An invalid config fails here, with its problems joined by "; ".
            if (!config.isValid()) throw new IOException(String.join("; ", config.problems()));
            settings = uapi(config);
            Builder builder = new Builder().setSession(config.name);
            for (String address : config.addresses) {
                AwgConfig.Cidr cidr = AwgConfig.Cidr.parse(address);
                builder.addAddress(InetAddress.getByName(cidr.address), cidr.prefix);
            }
            for (String dns : config.dns) builder.addDnsServer(InetAddress.getByName(dns));
            for (String route : config.allowedIps) {
                AwgConfig.Cidr cidr = AwgConfig.Cidr.parse(route);
                builder.addRoute(InetAddress.getByName(cidr.address), cidr.prefix);
            }
            // The MTU is set only when the config gives a positive value; otherwise the builder's
            // default stays.
            if (config.mtu > 0) builder.setMtu(config.mtu);
            // Apps excluded for this config bypass the tunnel; this app's package name is passed
            // along too.
            AppRules.applyTo(new AppRules(getFilesDir()).excluded(name), getPackageName(),
                    builder::addDisallowedApplication);
            tun = builder.establish();
            // establish returns null when the app lacks VPN permission.
            if (tun == null) throw new IOException("нет разрешения на VPN");
            turnOn();
            followNetworks();
            startMs = System.currentTimeMillis();
            VpnState.set(VpnState.Phase.UP, null);
            notify(R.string.vpn_tunnel_running);
            // The first handshake check comes 30 seconds after the tunnel comes up.
            main.postDelayed(check, CHECK_MS);
        } catch (Exception e) {
            // Any failure undoes the partial setup, reports DOWN with the message (or the
            // exception text when there is none) and stops; DETACH leaves the failure notification
            // shown after the service ends.
            turnOff();
            VpnState.set(VpnState.Phase.DOWN, e.getMessage() == null ? e.toString() : e.getMessage());
            stopForeground(STOP_FOREGROUND_DETACH);
            notify(R.string.vpn_notification_failed);
            stopSelf();
        }
    }

    private void turnOn() throws IOException {
        // A negative handle means the engine did not start.
        handle = AwgNative.wgTurnOn(IFACE, tun.getFd(), settings);
        if (handle < 0) throw new IOException("туннель не поднялся: " + handle);
        // Protected sockets are sent outside the VPN, so the engine's own traffic does not loop
        // back into the tunnel.
        protect(AwgNative.wgGetSocketV4(handle));
        protect(AwgNative.wgGetSocketV6(handle));
    }

    /**
     * Each resource is reset after it is released, so repeated calls from connect, failure, stop
     * and onDestroy do nothing extra.
     */
    private synchronized void turnOff() {
        // Cancels a pending check so the timer stops with the tunnel.
        main.removeCallbacks(check);
        if (networks != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
            networks = null;
        }
        if (handle >= 0) AwgNative.wgTurnOff(handle);
        handle = -1;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
                // дескриптор уже закрыт
            }
            tun = null;
        }
    }

    private void stop() {
        turnOff();
        // A user stop reports DOWN without a message and removes the notification.
        VpnState.set(VpnState.Phase.DOWN, null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Подложка туннеля — физическая сеть; выбор повторяется при каждой смене сетей. */
    private void followNetworks() {
        networks = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { underlying(); }

            @Override
            public void onLost(Network network) { underlying(); }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { underlying(); }
        };
        // Any network change makes the callbacks re-pick the physical network; the direct call
        // below sets it without waiting for the first callback.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder().build(), networks);
        underlying();
    }

    private void underlying() {
        Network network = physicalNetwork(this);
        // A null array lets the system use its default network as the underlying one.
        setUnderlyingNetworks(network == null ? null : new Network[]{network});
    }

    /** Проверка по таймеру: мёртвый туннель перезапускается по правилам Watchdog. */
    private synchronized void checkHandshake() {
        // When no engine is running the check ends without rescheduling, so the timer stops.
        if (handle < 0) return;
        long now = System.currentTimeMillis();
        long last = 0;
        for (String line : AwgNative.wgGetConfig(handle).split("\n")) {
            // 24 is the length of the key prefix; the value is in seconds since the epoch.
            if (line.startsWith("last_handshake_time_sec=")) last = Long.parseLong(line.substring(24).trim());
        }
        // Age in seconds, or -1 before any handshake; for example, now at 500000 ms and last at
        // 440 give 60.
        long age = last > 0 ? now / 1000 - last : -1;
        // Read on every check, so toggling the setting takes effect without a reconnect.
        boolean auto = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(AUTO_RECONNECT, true);
        if (watchdog.shouldReconnect(now, startMs, age, auto)) {
            // Only the engine is restarted; the TUN descriptor and the saved settings are reused.
            AwgNative.wgTurnOff(handle);
            try {
                turnOn();
            } catch (IOException e) {
                // A failed restart leaves handle at -1, so the next check returns early and the
                // timer stops.
                handle = -1;
            }
            watchdog.reconnecting(now);
        }
        main.postDelayed(check, CHECK_MS);
    }

    /** Настройки для движка в текстовом виде UAPI WireGuard. */
    static String uapi(AwgConfig config) throws IOException {
        // Device keys come first, then the AmneziaWG keys from the config map in its iteration
        // order; public_key starts the peer section, so every key after it applies to the peer.
        StringBuilder out = new StringBuilder("private_key=").append(hex(config.privateKey)).append('\n');
        for (Map.Entry<String, String> e : config.awg.entrySet()) {
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        out.append("public_key=").append(hex(config.publicKey)).append('\n');
        if (config.presharedKey != null) out.append("preshared_key=").append(hex(config.presharedKey)).append('\n');
        AwgConfig.Endpoint endpoint = AwgConfig.Endpoint.parse(config.endpoint);
        // The endpoint host is resolved here, before the tunnel exists, and written as an IP
        // literal; IPv6 is bracketed, as in [2001:db8::1]:51820.
        InetAddress host = InetAddress.getByName(endpoint.host);
        String ip = host.getHostAddress();
        out.append("endpoint=").append(host instanceof Inet6Address ? "[" + ip + "]" : ip)
                .append(':').append(endpoint.port).append('\n');
        out.append("persistent_keepalive_interval=").append(config.persistentKeepalive).append('\n');
        // replace_allowed_ips clears the peer's previous allowed IPs before the list below is
        // applied.
        out.append("replace_allowed_ips=true\n");
        for (String allowed : config.allowedIps) out.append("allowed_ip=").append(allowed).append('\n');
        return out.toString();
    }

    private static String hex(String base64) {
        StringBuilder out = new StringBuilder();
        // Base64 key bytes become lowercase hex, two digits per byte; masking with 0xff stops
        // negative bytes from sign-extending, so byte -1 gives "ff".
        for (byte b : Base64.getDecoder().decode(base64)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private void notify(int text) {
        // One notification id is reused, so each call replaces the shown text.
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
    }

    private Notification notification(int text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is registered before each build so that it exists on first use.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.vpn_notification_title), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setContentText(getString(text));
        // The failure notification has no disconnect action; every other notification gets one
        // that sends ACTION_STOP back to this service.
        if (text != R.string.vpn_notification_failed) {
            PendingIntent stop = PendingIntent.getService(this, 0,
                    new Intent(this, TunnelService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, getString(R.string.vpn_disconnect), stop).build());
        }
        return builder.build();
    }
}
