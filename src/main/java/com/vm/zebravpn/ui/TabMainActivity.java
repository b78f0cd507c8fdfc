/*
 * Hosts three tab fragments in one container and switches between them by hiding all of them and
 * showing one, driven by three radio buttons. All three fragments are created with the activity
 * and added once in onCreate. Switching tabs therefore keeps each fragment instead of recreating
 * it. A result for request code 2 can also jump straight to the second or third tab.
 */
package com.vm.zebravpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.vm.zebravpn.R;
import com.vm.zebravpn.upgrade.DownloadInterface;

public class TabMainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * The index order matches showFragment: 0 is direct, 1 is share and 2 is setting.
     */
    private RadioButton[] rbs = new RadioButton[3];      // 分頁切換按鈕
    private TabHost tabHost;

    private Fragment directFragment = new DirectFragment();
    private Fragment shareFragment = new ShareFragment();
    private Fragment settingFragment = new SettingFragment();

    private DownloadInterface p_upgrade;

    /**
     * Skipping super means fragment state is not saved. After recreation, onCreate then adds fresh
     * fragments without restored copies being attached next to them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不呼叫super，不保存Fragment狀態
    }

    /**
     * 启动Activity
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabview_main);
        tabHost = findViewById(android.R.id.tabhost);
        rbs[0] = findViewById(R.id.main_tab_direct);
        rbs[1] = findViewById(R.id.main_tab_share);
        rbs[2] = findViewById(R.id.main_tab_setting);
        for (int i = 0; i < rbs.length; i++) {
            rbs[i].setOnClickListener(this);
        }
        // setChecked does not fire the click listener, so addFragment below is what makes the
        // matching fragment visible.
        rbs[0].setChecked(true);
        addFragment();
    }

    /**
     * 初始化Fragment
     */
    private void addFragment() {

        // All three fragments share R.id.tabcontent in a single transaction, and only
        // directFragment is left visible.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.tabcontent, directFragment);
        ft.add(R.id.tabcontent, shareFragment);
        ft.add(R.id.tabcontent, settingFragment);
        ft.hide(shareFragment);
        ft.hide(settingFragment);
        ft.show(directFragment);
        ft.commit();
    }

    /**
     * 隐藏Fragment
     *
     * @param ft
     */
    private void hideFragment(FragmentTransaction ft) {
        // Hides every fragment, so whichever tab was showing goes away whatever the previous index
        // was.
        if (directFragment != null) {
            ft.hide(directFragment);
        }
        if (shareFragment != null) {
            ft.hide(shareFragment);
        }
        if (settingFragment != null) {
            ft.hide(settingFragment);
        }
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。0 = Direct, 1 = Share, 2 = Setting.
     */
    public void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        hideFragment(ft);
        // An index outside 0 to 2 commits a transaction that only hides, leaving the container
        // empty.
        switch (index) {
            case 0:
                ft.show(directFragment);
                break;
            case 1:
                ft.show(shareFragment);
                break;
            case 2:
                ft.show(settingFragment);
                break;

        }
        ft.commit();
    }


    /**
     * @see View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Maps each radio button id to its fragment index.
        switch (v.getId()) {
            case R.id.main_tab_direct:
                showFragment(0);
                break;
            case R.id.main_tab_share:
                showFragment(1);
                break;
            case R.id.main_tab_setting:
                showFragment(2);
                break;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 with result 2 opens the share tab and with result 3 the setting tab; any
        // other pair leaves the current tab as it is.
        if (requestCode == 2 && resultCode == 2) {
            showFragment(1);
        } else if (requestCode == 2 && resultCode == 3) {
            showFragment(2);
        }
    }
}
