/*
 * Stand-in for the phone's package installer, as a Robolectric shadow: Robolectric's session answers
 * commit at once, and with no status; here commit only waits, and the phone answers the session
 * (Phone.answerInstall) with a success or a failure and its message.
 */
package eu.solridor.vpn;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {}
}
