package com.vm.zebravpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.vm.zebravpn.core.MonitorService;
import com.vm.zebravpn.ui.TabMainActivity;

import stubs.Box;
import stubs.CloudApi;

/** Starts the cloud API and box stand-ins (once), resets the cloud's data, and puts the phone on the box's WiFi. */
public class StandIns {
    public static void start() throws Exception {
        CloudApi.start();
        CloudApi.load();
        Box.start();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, where the box listens
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Starts the app from its launcher activity; the Share tab binds MonitorService (here one that reports nothing). */
    public static TabMainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                new MonitorService().new MyBinder());
        return Robolectric.buildActivity(TabMainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds: AsyncTasks work on their own threads and report back through it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
