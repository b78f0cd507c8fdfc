package com.vm.zebravpn.ui;

/**
 * 設定分頁, newInstance 所返回的類型
 */
public class SettingFragment extends SettingFragment2 {
}
