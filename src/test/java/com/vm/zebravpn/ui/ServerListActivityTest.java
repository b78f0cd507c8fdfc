/*
 * Covers ServerListActivity, the server picker reached from the Setting tab, against CloudApi's
 * server entries. The first test seeds one running Shadowsocks config and opens the list through
 * the switch-server button. It then checks each row's signal icon and name, and selects the first
 * row. That choice must be stored and must replace the running config with the cloud's address and
 * password, before a fourth server is added and the list refreshed. The second test builds the
 * list directly for device type 3 and reads its rows' maps.
 */
package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudApi;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void listsServersAndSelectMovesTheRunningServer() throws Exception {
        sp.edit().putString("devicetype", "2").commit();
        // The running list starts with one known entry on another port and password, so the
        // selection's change is visible in entry 0.
        ProxyConfig.Instance.m_ProxyList.clear();
        ProxyConfig.Instance.m_ProxyList.add(ShadowsocksConfig.parse("ss://aes-256-cfb:old0pass@127.0.0.2:8389"));
        TabMainActivity main = StandIns.launch();
        main.findViewById(R.id.main_tab_setting).performClick();
        View switchServer = main.findViewById(R.id.buttonSS);
        StandIns.await(() -> switchServer.getVisibility() == View.VISIBLE);
        switchServer.performClick();
        // The list activity is built from the intent the button started for result, so it sees the
        // same extras.
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListAdapter adapter = ((ListView) list.findViewById(R.id.serverListView)).getAdapter();
        // Rows come from CloudApi's get_bigwhiteSpeed, one line per server entry in sorted key
        // order; three rows are expected.
        StandIns.await(() -> adapter.getCount() == 3);
        // Row i must show the i-th drawable: green, then yellow, then red.
        int[] signals = { R.drawable.signal_green, R.drawable.signal_yellow, R.drawable.signal_red };
        for (int i = 0; i < 3; i++) {
            View item = adapter.getView(i, null, null);
            assertEquals(signals[i], shadowOf(item.findViewById(R.id.img_status).getBackground()).getCreatedFromResId());
        }
        View tokyo = adapter.getView(0, null, null);
        assertEquals("Tokyo", ((TextView) tokyo.findViewById(R.id.txt_servername)).getText().toString());

        // Selecting stores the row's id and name; here the id is the cloud's numeric key, 1 for
        // Tokyo, which get_bigwhiteSpeed sends instead of the MAC when asked on the new host.
        tokyo.findViewById(R.id.button_select).performClick();
        assertEquals("選擇Tokyo完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1", sp.getString("serverMAC", ""));
        assertEquals("Tokyo", sp.getString("serverName", ""));
        // get_server_by_App matches that id and returns ip, password and port, which end up as an
        // aes-256-cfb URL and in entry 0 of the running list.
        StandIns.await(() -> sp.getString("shadowsocksProxyUrl", "").equals("ss://aes-256-cfb:tk83xP2q@127.0.0.1:8388"));
        ShadowsocksConfig running = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList.get(0);
        assertEquals("tk83xP2q", running.Password);
        assertEquals("127.0.0.1", running.ServerAddress.getAddress().getHostAddress());

        // Fields follow the order cmd splits them in: MAC, name, a third listed field, ip,
        // password, port. Key server.4 sorts after the others, so it becomes the fourth row.
        CloudApi.set("server.4", "0A-1B-2C-3D-4E-8F,Osaka,1,127.0.0.1,os45nB7v,8388");
        list.onRefresh();
        StandIns.await(() -> adapter.getCount() == 4);
        // Back finishes the list with result code 3.
        list.findViewById(R.id.button_backward).performClick();
        assertEquals(3, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }

    @Test
    public void oldBoxesListServersByMac() throws Exception {
        sp.edit().putString("devicetype", "3").commit();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // adapter is a package-visible field, read directly since no parent screen is involved.
        SwipeListAdapter adapter = list.adapter;
        StandIns.await(() -> adapter.getCount() == 3);
        // For type 3 the rows keep the entry's first field, the MAC, as serverMAC instead of the
        // numeric key.
        assertEquals("0A-1B-2C-3D-4E-7F", ((java.util.Map<?, ?>) adapter.getItem(2)).get("serverMAC"));
        assertEquals("Taipei", ((java.util.Map<?, ?>) adapter.getItem(2)).get("servername"));
    }
}
