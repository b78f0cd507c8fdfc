/*
 * Exercises the Share tab and MonitorService against the SSH Box, which setUp makes answer as a
 * type-3 box with no LAN MAC. The first test binds a real MonitorService into the activity so the
 * share button's background follows WiFi state, then presses it to open WebActivity. The second
 * covers two failure paths: missing DHCP info leads to a WiFi-settings dialog, and a box that
 * refuses the key leads to a failure toast. The third reads MonitorService's state callbacks
 * directly as WiFi changes.
 */
package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.core.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Box;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Box.use only changes what the running box answers: type 3, no LAN MAC, and the eth0.1
        // MAC in colon form.
        Box.use(3, null, "00:1A:2B:3C:4D:72");
    }

    @Test
    public void shareButtonFollowsTheBoxAndOpensItsPage() throws Exception {
        MonitorService monitor = Robolectric.setupService(MonitorService.class);
        // Registers this monitor's binder, so the activity's bindService for MonitorService
        // receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class), monitor.onBind(null));
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_share).performClick();
        View button = main.findViewById(R.id.shareconnect);
        try {
            // The button's drawable follows the monitor: on while WiFi is up, disable once it is
            // off; WiFi is turned back on before pressing.
            StandIns.await(() -> background(button) == R.drawable.on);
            wifi.setWifiEnabled(false);
            StandIns.await(() -> background(button) == R.drawable.disable);
            wifi.setWifiEnabled(true);
        } finally {
            // Unbinding in finally releases the monitor even when an await fails.
            monitor.onUnbind(null);
        }

        button.performClick();
        button.performClick(); // within a second: dropped
        StandIns.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // One toast and one started activity show that the second press did nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void shareButtonWithoutBoxOrWifi() throws Exception {
        TabMainActivity main = StandIns.launch();
        View button = main.findViewById(R.id.shareconnect);
        // With DHCP info removed, the press ends in an alert dialog instead of reaching the box.
        shadowOf(wifi).setDhcpInfo(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the first press's check ends at once
        button.performClick();
        StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the positive button queued, before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Exactly one activity was started: the WiFi settings screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Started again before the second press; Box.refuse then makes the box reject every key.
        StandIns.start();
        Box.refuse();
        // Over one second after the first press, so the duplicate-press guard seen in the first
        // test does not drop this press.
        Thread.sleep(1100);
        button.performClick();
        StandIns.await(() -> "連接黑機失敗".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void monitorReportsEachWifiState() throws Exception {
        MonitorService monitor = Robolectric.setupService(MonitorService.class);
        BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
        // Every state the monitor reports is queued here; binding starts its reporting.
        monitor.setOnGetConnectState(states::add);
        monitor.onBind(null);
        try {
            // With WiFi and DHCP info present the state is 1; removing DHCP info gives 2, and
            // turning WiFi off gives 3.
            assertEquals(1, next(states));
            shadowOf(wifi).setDhcpInfo(null);
            assertEquals(2, next(states));
            wifi.setWifiEnabled(false);
            assertEquals(3, next(states));
        } finally {
            monitor.onUnbind(null);
        }
    }

    /** The newest state after the monitor's next round. */
    private static int next(BlockingQueue<Integer> states) throws InterruptedException {
        // Clearing first discards earlier rounds, so the value returned is the first report after
        // this call. poll waits up to five seconds and returns null on timeout, and unboxing that
        // null to int throws.
        states.clear();
        return states.poll(5, TimeUnit.SECONDS);
    }

    private static int background(View button) {
        // Resource id that the view's current background drawable was created from.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }
}
