/*
 * Handles the result that PackageInstaller sends for a session committed by Updater.install, whose
 * PendingIntent targets this activity. It shows no UI: it launches the system confirmation screen
 * when asked, reports failures to MainActivity, and then finishes.
 */
package eu.solridor.vpn.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import eu.solridor.vpn.MainActivity;

/** Принимает статус от {@link PackageInstaller}: при потребности просит подтверждение. */
public final class InstallStatusActivity extends Activity {
    public static final String ACTION_RESULT = "eu.solridor.vpn.INSTALL_RESULT";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing status counts as failure, so an intent without extras is reported as a failed
        // update.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm);
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one. The text ends with the installer's message if there is one, else
            // with a period.
            startActivity(new Intent(this, MainActivity.class)
                    .setAction(ACTION_RESULT)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_MESSAGE, "Обновление не установлено"
                            + (message == null ? "." : ": " + message)));
        }
        finish();
    }
}
