/*
 * While a client is bound, a background thread checks the connection state every INTERVAL ms and
 * hands it to the callback set through setOnGetConnectState. Clients reach the service through
 * MyBinder. Unbinding clears running, and the thread exits after its current sleep.
 */
package com.vm.zebravpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.vm.zebravpn.ssh.SSHUtility;

/**
 * 綁定期間在自己的線程裡監測手機與黑盒的連線, 每隔幾秒回報:
 * 1 WiFi 已開且有閘道(黑盒), 2 WiFi 已開但沒有閘道, 3 WiFi 已關
 */
public class MonitorService extends Service {
    private static final int INTERVAL = 2000;

    private volatile boolean running;
    /**
     * Volatile because it is set from the client's thread and read by the polling thread.
     */
    private volatile GetConnectState onGetConnectState;

    public interface GetConnectState {
        void GetState(int state);
    }

    public class MyBinder extends Binder {
        public MonitorService getService() {
            return MonitorService.this;
        }
    }

    public void setOnGetConnectState(GetConnectState onGetConnectState) {
        this.onGetConnectState = onGetConnectState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // Copied into a local so that a concurrent change cannot null it between the
                    // check and the call. The callback runs on the polling thread, not the main
                    // thread.
                    GetConnectState callback = onGetConnectState;
                    if (callback != null) {
                        callback.GetState(getConnectState());
                    }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = false;
        // Returning false means onRebind will not be called for later binds.
        return false;
    }

    private int getConnectState() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return 3;
        }
        // State 2 when WiFi is on but no DHCP gateway is known, which getDefaultGW reports as "".
        return new SSHUtility(this).getDefaultGW().equals("") ? 2 : 1;
    }
}
