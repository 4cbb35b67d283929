/*
 * Stand-in for the phone's VPN device, as Robolectric shadows (Robolectric's own Builder gives no
 * tunnel): VpnService.Builder records what it was given and establish() hands out a real file
 * descriptor; addDisallowedApplication throws NameNotFoundException for an app not installed;
 * protect(int) and setUnderlyingNetworks are recorded. installApps() puts a few launchable apps on
 * the phone, wifi() makes its network Wi-Fi, with or without a validated internet.
 */
package eu.solridor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnDevice extends ShadowVpnService {
    /** What the device was given since the last establish(), one line a setting. */
    public static final List<String> GIVEN = new ArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Only records the call: unlike VpnService, no socket is bound outside the tunnel, and any
        // non-negative descriptor counts as protected.
        GIVEN.add("protect " + (socket >= 0 ? "socket" : socket));
        return socket >= 0;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        GIVEN.add("underlying " + Arrays.toString(networks));
        return true;
    }

    public static void wifi(boolean validated) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static void installApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String[] app : new String[][]{{"com.example.browser", "Браузер"}, {"com.example.maps", "Карты"}}) {
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = app[0];
            info.nonLocalizedLabel = app[1];
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = app[0];
            pkg.applicationInfo = info;
            shadowOf(pm).installPackage(pkg);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = app[0];
            launcher.activityInfo.name = app[0] + ".Main";
            launcher.activityInfo.applicationInfo = info;
            launcher.nonLocalizedLabel = app[1];
            shadowOf(pm).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder real;
        private final List<String> lines = new ArrayList<>();

        /**
         * Nothing given to the builder is checked, where VpnService.Builder throws
         * IllegalArgumentException for an mtu that is not positive or for a route with host bits
         * set.
         */
        private VpnService.Builder given(String line) {
            lines.add(line);
            return real;
        }

        @Implementation
        protected VpnService.Builder setSession(String session) { return given("session " + session); }

        @Implementation
        protected VpnService.Builder addAddress(InetAddress address, int prefix) {
            return given("address " + address.getHostAddress() + "/" + prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(InetAddress address, int prefix) {
            return given("route " + address.getHostAddress() + "/" + prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(InetAddress address) {
            return given("dns " + address.getHostAddress());
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) { return given("mtu " + mtu); }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String app) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(app, 0);
            return given("disallowed " + app);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            GIVEN.clear();
            GIVEN.addAll(lines);
            // The descriptor is a plain temporary file, not a tunnel: nothing the app writes is
            // routed, and no packets arrive to read.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
