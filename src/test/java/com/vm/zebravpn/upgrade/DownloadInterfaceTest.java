/*
 * Tests the upgrade check started from the Setting tab's upgrade button against CloudApi's update
 * endpoint. CloudApi's verCode and verName set what the server reports. The installed package's
 * versionName and versionCode, read in setUp, build the expected dialog messages. checkForUpdate
 * launches the app, starts the check and returns the message of the first dialog that is not the
 * progress dialog, leaving main set for later asserts.
 */
package com.vm.zebravpn.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.ui.TabMainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CloudApi;

@RunWith(RobolectricTestRunner.class)
public class DownloadInterfaceTest {
    private PackageInfo installed;
    private TabMainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // The app's own declared version, so the expected messages follow whatever the build
        // declares.
        installed = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    /** From the app's start: Setting tab, Upgrade; returns the message of the dialog that ends the check. */
    private String checkForUpdate() throws Exception {
        main = StandIns.launch();
        main.findViewById(R.id.main_tab_setting).performClick();
        main.findViewById(R.id.buttonupgrade).performClick();
        // A progress dialog shows while checking; the wait ends when the latest dialog is anything
        // else.
        StandIns.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // the check has ended
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void offersANewerVersion() throws Exception {
        // One above the installed code, so the check offers an update.
        CloudApi.set("verCode", String.valueOf(installed.versionCode + 1));
        CloudApi.set("verName", "9.9");
        assertEquals("當前版本：" + installed.versionName + " Code:" + installed.versionCode + " ,發現新版本：9.9 Code:"
                + (installed.versionCode + 1) + " ,是否更新？", checkForUpdate());

        // Update: the apk is downloaded in full, but this one is not signed like the app, so it is deleted, not installed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the download's progress dialog to have been shown and then dismissed.
        StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Progress at 100 shows the whole file arrived before it was dropped.
        assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AutoUpdate/Zebra.apk").exists());
        // No install activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void saysNewestForTheSameVersionAndWithoutTheServer() throws Exception {
        String newest = "當前版本:" + installed.versionName + " Code:" + installed.versionCode + ",已是最新版,無需更新!";
        CloudApi.set("verCode", String.valueOf(installed.versionCode));
        assertEquals(newest, checkForUpdate());

        CloudApi.set("verCode", String.valueOf(installed.versionCode + 1));
        // With the server stopped the check gets no reply and never reads the newer verCode just
        // set, so it shows the same message as for an equal version.
        CloudApi.stop();
        try {
            assertEquals(newest, checkForUpdate());
        } finally {
            // start() also reloads the data file, which discards this test's verCode change for
            // later tests.
            CloudApi.start();
        }
    }
}
