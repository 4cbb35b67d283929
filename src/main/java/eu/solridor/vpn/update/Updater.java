/*
 * Helpers for self-update: hashing a downloaded file, comparing version codes, and streaming an
 * APK into a PackageInstaller session for this app's own package. install copies the file as a
 * single entry named base.apk, commits the session and returns at once. The outcome arrives later
 * at InstallStatusActivity through the PendingIntent built here, so a returned session id does not
 * mean the install has finished.
 */
package eu.solridor.vpn.update;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Обновляется ТОЛЬКО само это приложение. Поток установки — {@link PackageInstaller} ниже. */
public final class Updater {
    private Updater() {}

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters, two
     * per byte via the 0xff mask. A missing algorithm becomes an unchecked exception, so callers
     * handle only IOException.
     */
    public static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int length; (length = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ставит APK через {@link PackageInstaller} как обновление текущего приложения.
     * @return id сессии PackageInstaller
     */
    public static int install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declares this app's own package as the session's target, so the APK is installed as an
        // update of the running app.
        params.setAppPackageName(context.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // Поток записи закрывается до commit.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                for (int length; (length = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, length);
                }
                // fsync pushes the written bytes to storage before the stream closes. On any copy
                // failure the session is abandoned rather than left open, and the same exception
                // is rethrown.
                session.fsync(out);
            } catch (IOException e) {
                session.abandon();
                throw e;
            }
            Intent statusIntent = new Intent(context, InstallStatusActivity.class);
            // Android 14+: разрешаем запуск InstallStatusActivity из фона.
            ActivityOptions options = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                options = ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            // Using the session id as request code gives each session its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes a reused one, and FLAG_MUTABLE lets the installer add
            // its status extras that InstallStatusActivity reads.
            PendingIntent statusReceiver = PendingIntent.getActivity(context, sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
                    options == null ? null : options.toBundle());
            // commit returns immediately, and try-with-resources then closes only the local
            // session handle.
            session.commit(statusReceiver.getIntentSender());
            return sessionId;
        }
    }

    /**
     * Strictly greater, so an equal version code is not treated as an update.
     */
    public static boolean isNewer(int remoteVersionCode, int currentVersionCode) {
        return remoteVersionCode > currentVersionCode;
    }
}
