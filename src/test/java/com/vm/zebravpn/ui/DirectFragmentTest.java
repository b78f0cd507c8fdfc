/*
 * Drives the Direct tab of TabMainActivity end to end under Robolectric, with the VPN builder
 * replaced by ShadowVpnBuilder. Each test commits the "config" preferences the app reads at
 * launch, launches the main activity and presses the directconnect toggle. switchOn then plays the
 * VPN permission grant and runs the started LocalVpnService by hand. The cloud's answers come from
 * CloudApi, whose bindings entry for the MAC decides whether the phone still counts as bound.
 */
package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.core.LocalVpnService;
import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.core.ShadowVpnBuilder;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.CloudApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class DirectFragmentTest {
    /**
     * The phone's id as the app computes it; it is stored as fullUUID and written into the cloud's
     * bindings, so the bound check can find this phone.
     */
    private final String uuid = BindActivity.getUniquePseudoID();
    /**
     * Same preferences file the app uses, so values committed here are what it reads when it
     * launches.
     */
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    private TabMainActivity main;
    private ToggleButton toggle;
    private TextView status;

    /** Direct tabs of earlier tests' apps, never destroyed, would still answer the service. */
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // m_Listeners is static and outlives each activity, so it is read with get(null) and
        // emptied before this test launches its own tab.
        Field listeners = LocalVpnService.class.getDeclaredField("m_Listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /** The phone as binding to a type-3 box leaves it, with a stored server that is not the one the cloud now gives. */
    private void launchBoundTo(String mac, String eTime) {
        // The stored URL has a different password and host than the cloud's, so a later move to
        // the cloud's server shows as a change here and in the running config. nowTime is today in
        // yyyyMMdd, the same form eTime uses, e.g. 20991231 or 20200101.
        sp.edit().putString("shadowsocksProxyUrl", "ss://aes-256-cfb:old0pass@127.0.0.2:8388").putString("devicetype", "2")
                .putString("deviceMAC", mac).putString("fullUUID", uuid).putString("eTime", eTime)
                .putString("nowTime", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
        // Fields are reassigned on each launch, so switchOn and the asserts always act on the
        // newest activity.
        main = StandIns.launch();
        toggle = (ToggleButton) main.findViewById(R.id.directconnect);
        status = (TextView) main.findViewById(R.id.textdirectvpn);
    }

    /** Toggle on, grant the VPN permission, run the service that the Direct tab starts. */
    private void switchOn() throws Exception {
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        // Pressing the toggle asks for the VPN permission through an activity started for result;
        // this waits until that request is recorded.
        StandIns.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cleared so that the next started service read below is the one the permission result
        // starts.
        shadowOf(main).clearStartedServices(); // MonitorService's binding
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the start; this creates the service and delivers one start
        // command with the same intent.
        Robolectric.buildService(LocalVpnService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void toggleStartsTheVpnAndStopsIt() throws Exception {
        launchBoundTo("00-1A-2B-3C-4D-70", "20991231");
        // CloudApi answers device_exist_by_app with ret=0 only when this comma list holds the
        // phone's uuid, so this makes the phone bound before switching on.
        CloudApi.set("bindings.00-1A-2B-3C-4D-70", uuid);
        switchOn();
        StandIns.await(() -> status.getText().toString().equals(Contents.VPN_CONNECTED));
        assertTrue(LocalVpnService.IsRunning);
        assertEquals(0xFF00CD00, status.getCurrentTextColor());

        // the first status is not OK, so the running server moves to the one the cloud gives now
        String now = "ss://aes-256-cfb:Hb5n0Kx9@127.0.0.1:8388";
        StandIns.await(() -> sp.getString("shadowsocksProxyUrl", "").equals(now));
        // The running config is changed in place: entry 0 of the proxy list now carries the
        // cloud's password and host.
        ShadowsocksConfig running = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList.get(0);
        assertEquals("Hb5n0Kx9", running.Password);
        assertEquals("127.0.0.1", running.ServerAddress.getAddress().getHostAddress());

        // A second press turns the VPN off, and IsRunning drops to false.
        toggle.performClick();
        StandIns.await(() -> status.getText().toString().equals(Contents.VPN_DISCONNECTED));
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void removedDeviceOrEndedPlanTurnsTheToggleOff() throws Exception {
        String mac = "00-1A-2B-3C-4D-A0"; // its plan ended on 20200101
        launchBoundTo(mac, "20200101");
        // With no cloud binding for this MAC yet, the first press ends in the rebind message and
        // leaves the toggle unchecked.
        toggle.performClick();
        StandIns.await(() -> status.getText().toString().equals(Contents.VPN_REBIND));
        assertFalse(toggle.isChecked());

        // Once the phone is bound the service does start, but the past eTime stops it again with
        // the expiration message.
        CloudApi.set("bindings." + mac, uuid);
        switchOn();
        StandIns.await(() -> !LocalVpnService.IsRunning && status.getText().toString().equals(Contents.Expiration));
        assertFalse(toggle.isChecked());
    }
}
