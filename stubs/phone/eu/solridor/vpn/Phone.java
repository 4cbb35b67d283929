/*
 * Stand-in for the phone: starts MainActivity under Robolectric from a plain java main, prints the
 * screen and takes typed commands from standard input (see the README). It starts the activities
 * that the app asks for, as the system would, and idles the main looper after each command until
 * the app's background work has posted back.
 */
package eu.solridor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.solridor.vpn.update.InstallStatusActivity;
import eu.solridor.vpn.vpn.AwgNative;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private ActivityController<MainActivity> main;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        VpnDevice.installApps();
        VpnDevice.wifi(true);
        // A cold JVM's first HTTP request takes about 0.4 s, which a phone's network stack doesn't:
        // one request here keeps it out of the app's latency check.
        try (InputStream warm = new URL(System.getProperty("trace.url", MainActivity.TRACE_URL)).openStream()) {
            warm.readAllBytes();
        } catch (IOException e) {
            System.out.println("! " + e);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        settle();
        print();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                if (!command(line)) break;
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            settle();
            print();
        }
        main.pause().stop().destroy();
    }

    /** @return false when the app has closed. */
    private boolean command(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Activity activity = main.get();
        switch (words[0]) {
            case "tap":
                Screen.tap(activity, rest);
                return true;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                Screen.type(activity, parts[0], parts.length > 1 ? parts[1] : "");
                return true;
            }
            case "back":
                activity.onBackPressed();
                if (activity.isFinishing()) {
                    System.out.println("(приложение закрыто)");
                    return false;
                }
                return true;
            case "ok":
            case "cancel": {
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
                if (request == null) throw new IllegalStateException("приложение ничего не просило");
                Intent data = rest.isEmpty() ? null : new Intent().setData(Uri.fromFile(new File(rest)));
                shadow.receiveResult(request.intent,
                        words[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                return true;
            }
            case "wait": // real seconds, with the main looper's clock moved along
                for (int i = Integer.parseInt(rest); i > 0; i--) {
                    Thread.sleep(1000);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                return true;
            case "install": // the installer's answer: ok, or fail with a message
                answerInstall(rest.equals("ok"), rest.replaceFirst("^fail\\s*", ""));
                return true;
            case "device":
                System.out.println("устройство VPN: " + VpnDevice.GIVEN);
                for (int handle = 0; handle < 16; handle++) {
                    String engine = AwgNative.wgGetConfig(handle);
                    if (engine != null) System.out.print("движок (" + handle + "):\n" + engine);
                }
                return true;
            default:
                throw new IllegalArgumentException("команды: tap, type, back, ok [файл], cancel, install ok|fail …, device, wait N, quit");
        }
    }

    /** Runs what the app asked of the system and waits for its background work. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean started = true; started; ) {
            Screen.settle(main.get());
            started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; started = true) {
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(main.get()).getNextStartedActivity()) != null; started = true) {
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                startService(intent);
            }
            services.values().removeIf(s -> {
                if (!shadowOf(s.get()).isStoppedBySelf()) return false;
                s.destroy();
                return true;
            });
        }
    }

    private void start(Intent intent) {
        // An intent with no component is dropped, where the system would resolve an implicit
        // intent to a matching activity.
        if (intent.getComponent() == null) return;
        String name = intent.getComponent().getClassName();
        if (name.equals(MainActivity.class.getName())) {
            main.newIntent(intent);
        } else {
            try {
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Answers the app's last package installer session, as the system's installer would. */
    static void answerInstall(boolean ok, String message) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        if (sessions.isEmpty()) throw new IllegalStateException("установка не начата");
        int id = sessions.get(sessions.size() - 1).getSessionId();
        // The system's installer answers through the IntentSender given to commit; here the
        // receiver is looked up instead as the app's activity PendingIntent for
        // InstallStatusActivity, with the session id as its request code, so FLAG_NO_CREATE finds
        // it only if the app made it that way, and otherwise send is called on null and fails.
        PendingIntent receiver = PendingIntent.getActivity(app, id, new Intent(app, InstallStatusActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        try {
            receiver.send(app, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, ok ? null : message));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        // The system's installer ends a session itself once it has answered; here the session is
        // abandoned instead.
        installer.abandonSession(id);
        if (ok) System.out.println("(обновление установлено)");
    }

    /** Starts or hands the intent to a service of the app, as the system would. */
    private void startService(Intent intent) {
        ServiceController<? extends Service> service = services.computeIfAbsent(
                intent.getComponent().getClassName(), name -> {
                    try {
                        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
        // startId counts the starts of all services together, where the system numbers each
        // service's starts on its own; the flags are always 0.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void print() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.print("🔔 " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) System.out.print(" [" + n.actions[i].title + "]");
            System.out.println();
        }
        System.out.println("──────── экран ────────");
        System.out.print(Screen.text(main.get()));
        System.out.println("───────────────────────");
        System.out.flush();
    }
}
