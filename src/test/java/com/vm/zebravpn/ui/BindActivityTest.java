package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Box;
import stubs.CloudApi;

@RunWith(RobolectricTestRunner.class)
public class BindActivityTest {
    /**
     * Uses the same ID function as BindActivity, so the stored fullUUID and the cloud's binding
     * can be compared with it.
     */
    private final String uuid = BindActivity.getUniquePseudoID();
    /**
     * This is the "config" file that SettingFragment also reads.
     */
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /** Clicks button on the screen and waits for the toast it ends with. */
    private static void clickAndAwaitToast(BindActivity bind, int button) throws Exception {
        // Counting first makes sure a toast from earlier in the test cannot end the wait.
        int toasts = ShadowToast.shownToastCount();
        bind.findViewById(button).performClick();
        StandIns.await(() -> ShadowToast.shownToastCount() > toasts);
    }

    private static BindActivity bind() throws Exception {
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        clickAndAwaitToast(bind, R.id.btnBind);
        return bind;
    }

    @Test
    public void bindsFromTheSettingTab() throws Exception {
        // Arguments are box type, LAN MAC and eth0.1 MAC.
        Box.use(1, "00:1A:2B:3C:4D:50", "00:1A:2B:3C:4D:52");
        TabMainActivity main = StandIns.launch();
        main.findViewById(R.id.main_tab_setting).performClick();
        main.findViewById(R.id.buttonbind).performClick();
        // Builds BindActivity from the intent the Setting tab actually started, so the test also
        // covers the button's wiring.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        clickAndAwaitToast(bind, R.id.btnBind);

        assertEquals("綁定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("ss://aes-256-cfb:zb8Kq2xA@127.0.0.1:179", sp.getString("shadowsocksProxyUrl", ""));
        assertEquals("1", sp.getString("devicetype", ""));
        // The stored MAC uses dashes where the box reports colons.
        assertEquals("00-1A-2B-3C-4D-50", sp.getString("deviceMAC", ""));
        assertEquals("00-1A-2B-3C-4D-50", sp.getString("bindMAC", ""));
        assertEquals(uuid, sp.getString("fullUUID", ""));
        assertEquals("4", sp.getString("Residue", "")); // 6 - 1 bound - 1
        assertEquals(uuid, CloudApi.get("bindings.00-1A-2B-3C-4D-50"));
        // The label pairs the bound MAC with the last 12 characters of the phone's ID.
        assertEquals("00-1A-2B-3C-4D-50<=>" + uuid.substring(uuid.length() - 12),
                ((TextView) bind.findViewById(R.id.textBindMAC)).getText().toString());
    }

    @Test
    public void bindsEachOtherBoxType() throws Exception {
        // nowTime is expected to hold the bind date in this format whenever the box returns a plan
        // end.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // box type, LAN MAC, eth0.1 MAC; then devicetype, Shadowsocks URL, device MAC, plan end, default server
        String[][] boxes = {
                { "2", "00:1A:2B:3C:4D:60", "00:1A:2B:3C:4D:62", "1", "Wm4r7Tq1@127.0.0.1:179", "00-1A-2B-3C-4D-60", null, "" },
                { "3", null, "00:1A:2B:3C:4D:72", "2", "Hb5n0Kx9@127.0.0.1:8388", "00-1A-2B-3C-4D-70", "20991231", "Tokyo" },
                { "4", null, "00:1A:2B:3C:4D:82", "3", "Pq3v6Ld2@127.0.0.1:8388", "00-1A-2B-3C-4D-80", "20991231", "Taipei" } };
        for (String[] b : boxes) {
            // Cleared for each box so values from the previous row cannot make an assertion pass.
            sp.edit().clear().commit();
            Box.use(Integer.parseInt(b[0]), b[1], b[2]);
            bind();
            assertEquals("box type " + b[0], "綁定成功", ShadowToast.getTextOfLatestToast());
            assertEquals(b[3], sp.getString("devicetype", ""));
            assertEquals("ss://aes-256-cfb:" + b[4], sp.getString("shadowsocksProxyUrl", ""));
            // When no LAN MAC is given, the table expects a device MAC two below the eth0.1 MAC,
            // for example ...4D:72 gives 00-1A-2B-3C-4D-70.
            assertEquals(b[5], sp.getString("deviceMAC", ""));
            assertEquals(b[5], sp.getString("bindMAC", ""));
            // For type 2 the plan end is null, meaning eTime is never written, and nowTime is then
            // also expected absent.
            assertEquals(b[6], sp.getString("eTime", null));
            assertEquals(b[6] == null ? null : today, sp.getString("nowTime", null));
            assertEquals(b[7], sp.getString("defaultServ", ""));
        }
    }

    @Test
    public void refusesASixthPhone() throws Exception {
        Box.use(4, null, "00:1A:2B:3C:4D:92"); // five phones already bound
        bind();
        assertEquals("綁定失敗, 綁定次數超過 5 次", ShadowToast.getTextOfLatestToast());
        // A refused bind leaves no proxy URL behind.
        assertEquals("", sp.getString("shadowsocksProxyUrl", ""));
    }

    @Test
    public void failsWithoutTheBox() throws Exception {
        Box.refuse();
        bind();
        assertEquals("綁定失敗, 請連接黑盒重新綁定", ShadowToast.getTextOfLatestToast());
        // Without the box nothing is bound, so bindMAC stays unset.
        assertEquals("", sp.getString("bindMAC", ""));
    }

    @Test
    public void sendsToTheShareTabWhenTheBoxIsNotSetUp() throws Exception {
        Box.use(1, null, "00:1A:2B:3C:4D:52"); // no serverlanmac yet
        BindActivity bind = bind();
        assertEquals("綁定失敗, 黑白盒還未設置，請先設定", ShadowToast.getTextOfLatestToast());
        // Instead of staying open, the activity returns result code 2 to its caller and finishes.
        assertEquals(2, shadowOf(bind).getResultCode());
        assertTrue(bind.isFinishing());
    }

    @Test
    public void unbindSaysSoWhenNothingIsBoundElseAsksAndClears() throws Exception {
        // The preferences start empty here, so nothing is bound and no confirmation dialog should
        // appear.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        bind.findViewById(R.id.btnUnBind).performClick();
        assertEquals("設備未綁定，無需解除綁定", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Seeds a bound state whose fullUUID "a5" is the last of the five IDs the cloud lists for
        // that MAC.
        sp.edit().putString("shadowsocksProxyUrl", "ss://aes-256-cfb:Jc7e1Ws4@127.0.0.1:8388").putString("devicetype", "3")
                .putString("bindMAC", "00-1A-2B-3C-4D-90").putString("fullUUID", "a5").commit();
        bind.findViewById(R.id.btnUnBind).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a1,a2,a3,a4,a5", CloudApi.get("bindings.00-1A-2B-3C-4D-90")); // asked, nothing sent yet
        int toasts = ShadowToast.shownToastCount();
        // Only the positive button sends the unbind to the cloud.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.await(() -> ShadowToast.shownToastCount() > toasts);

        assertEquals("解除綁定成功", ShadowToast.getTextOfLatestToast());
        // Only this phone's ID, a5, is removed from the list.
        assertEquals("a1,a2,a3,a4", CloudApi.get("bindings.00-1A-2B-3C-4D-90"));
        // Unbinding writes empty strings rather than removing the keys; a removed key would return
        // the null default.
        assertEquals("", sp.getString("shadowsocksProxyUrl", null));
        assertEquals("", sp.getString("bindMAC", null));
        assertEquals("1", sp.getString("Residue", "")); // 6 - 4 bound - 1
        assertEquals("無", ((TextView) bind.findViewById(R.id.textBindMAC)).getText().toString());
    }
}
