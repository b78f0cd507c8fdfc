/*
 * Walks each entry of the Setting tab in one pass over a launched TabMainActivity: the balance
 * checkbox, the buy button, the contact screen, and the developer switch and screen. Preferences
 * committed before launch give the tab the MAC, the default server name and the Shadowsocks URL
 * that it shows or forwards.
 */
package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.core.ProxyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    @Test
    public void settingTabEntries() throws Exception {
        String url = "ss://aes-256-cfb:Hb5n0Kx9@127.0.0.1:8388";
        // Committed before launch so the tab reads them when it is created.
        sp.edit().putString("deviceMAC", "00-1A-2B-3C-4D-70").putString("defaultServ", "Tokyo")
                .putString("shadowsocksProxyUrl", url).commit();
        TabMainActivity main = StandIns.launch();
        main.findViewById(R.id.main_tab_setting).performClick();

        // Checking stores BLANCE as "1" and leaves ProxyConfig out of global mode.
        main.findViewById(R.id.checkBoxBlance).performClick();
        assertEquals("1", sp.getString("BLANCE", ""));
        assertFalse(ProxyConfig.Instance.globalMode);

        // Buy opens a VIEW intent whose query carries the stored MAC with its dashes removed:
        // 00-1A-2B-3C-4D-70 becomes 001A2B3C4D70.
        main.findViewById(R.id.buttonbuy).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://www.shop.example/index.html?mac=001A2B3C4D70", buy.getDataString());

        main.findViewById(R.id.buttonInfo).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        // Built from the recorded intent, since Robolectric does not launch it; its back button
        // finishes with result code 3.
        ContactInfoActivity contact = Robolectric.buildActivity(ContactInfoActivity.class, info).setup().get();
        contact.findViewById(R.id.button_backward).performClick();
        assertEquals(3, shadowOf(contact).getResultCode());

        // The developer button and its title row stay gone until the checkbox is checked, and are
        // gone again after the next click.
        View developer = main.findViewById(R.id.buttonDeveloper);
        assertEquals(View.GONE, developer.getVisibility());
        main.findViewById(R.id.checkBoxDeveloper).performClick();
        assertEquals(View.VISIBLE, developer.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.titlename6).getVisibility());
        developer.performClick();
        Developer screen = Robolectric.buildActivity(Developer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The screen shows the default server name and a dash for the server IP. Its URL text is
        // non-empty but differs from the stored URL.
        assertEquals("Tokyo", text(screen, R.id.serverName));
        assertEquals("-", text(screen, R.id.serverIP));
        assertNotEquals(url, text(screen, R.id.ssurl));
        assertFalse(text(screen, R.id.ssurl).isEmpty());
        main.findViewById(R.id.checkBoxDeveloper).performClick();
        assertEquals(View.GONE, developer.getVisibility());
    }

    /**
     * Reads the current text of a TextView on the developer screen by id.
     */
    private static String text(Developer screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
