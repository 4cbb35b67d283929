package eu.solridor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import eu.solridor.vpn.update.InstallStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStatusLine() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Screen.text(main).contains("VPN выключен"));
    }

    @Test
    public void failedInstallComesBackAsMessage() {
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места");
        InstallStatusActivity installer = Robolectric.buildActivity(InstallStatusActivity.class, status)
                .setup().get();
        Intent started = shadowOf(installer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(Screen.text(main).contains("Обновление не установлено: нет места"));
    }
}
