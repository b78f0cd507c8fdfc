/*
 * An empty Activity subclass with no behaviour beyond Activity's own.
 */
package com.vm.zebravpn.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
