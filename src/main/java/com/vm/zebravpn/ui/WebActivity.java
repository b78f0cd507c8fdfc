/*
 * Shows a web page served by the device's default gateway in a full-screen WebView, and closes
 * when its back button is pressed.
 */
package com.vm.zebravpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.vm.zebravpn.R;
import com.vm.zebravpn.ssh.SSHUtility;

/**
 * 黑盒的網頁
 */
public class WebActivity extends Activity implements View.OnClickListener {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        Button btn_back = findViewById(R.id.button_backward);
        btn_back.setOnClickListener(this);
        webView = findViewById(R.id.webview);
        // With a WebViewClient set, links are loaded inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://" + new SSHUtility(this).getDefaultGW());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_backward) {
            finish();
        }
    }
}
