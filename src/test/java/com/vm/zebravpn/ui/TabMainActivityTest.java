/*
 * Checks TabMainActivity's tab switching. The package declares it as its only launcher activity,
 * it holds three fragments (Direct, Share, Setting in that order), and exactly one of them is
 * visible at a time. Radio-button clicks and BindActivity's result codes pick which one is shown.
 * Each change is followed by idling the main looper, so the fragment transaction has run before
 * visibility is read.
 */
package com.vm.zebravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.vm.zebravpn.R;
import com.vm.zebravpn.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {

    @Test
    public void launcherStartsOnDirectTabAndRadioButtonsSwitchFragments() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry exists in the package, and it is this activity.
        assertEquals(1, launchers.size());
        assertEquals(TabMainActivity.class.getName(), launchers.get(0).activityInfo.name);
        StandIns.start();
        TabMainActivity activity = StandIns.launch();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The list is fetched once; the same three instances are then shown and hidden, so it
        // stays valid across clicks.
        assertEquals(3, fragments.size());
        assertShown(fragments, 0);
        activity.findViewById(R.id.main_tab_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(fragments, 1);
        activity.findViewById(R.id.main_tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(fragments, 2);
        activity.findViewById(R.id.main_tab_direct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(fragments, 0);
    }

    @Test
    public void bindScreenResultBringsShareOrSettingTabForward() throws Exception {
        StandIns.start();
        TabMainActivity activity = StandIns.launch();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        activity.findViewById(R.id.main_tab_setting).performClick();
        activity.findViewById(R.id.buttonbind).performClick();
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        // Result code 2 from the bind screen brings the Share tab (index 1) forward; code 3 below
        // brings Setting (index 2).
        shadowOf(activity).receiveResult(bind, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(fragments, 1);
        activity.findViewById(R.id.buttonbind).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 3, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(fragments, 2);
    }

    /**
     * Passes only when index is the single fragment not hidden, e.g. index 1 needs fragments 0 and
     * 2 hidden.
     */
    private static void assertShown(List<Fragment> fragments, int index) {
        for (int i = 0; i < fragments.size(); i++) {
            assertEquals(i == index, !fragments.get(i).isHidden());
        }
    }
}
