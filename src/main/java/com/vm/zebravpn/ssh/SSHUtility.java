/*
 * Talks to the device behind the WiFi gateway. getDefaultGW reads the gateway address from DHCP
 * info. ConnectSSHServer opens a JSch session as root, using a key stored as a raw resource, and
 * ExecCommand runs one command over that session. CloseSessionChannel ends the last channel and
 * the session. ConnectSSHServer must succeed before ExecCommand, since the session lives in a
 * field. postURL is a separate HTTP helper.
 */
package com.vm.zebravpn.ssh;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.vm.zebravpn.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SSHUtility {
    private static final int SSH_PORT = 22;
    private static final int TIMEOUT = 10000;

    private Context context;
    private Session session;
    /**
     * Holds only the most recent exec channel; each ExecCommand replaces it.
     */
    private ChannelExec channel;

    public SSHUtility(Context context) {
        this.context = context;
    }

    /**
     * WiFi 的預設閘道 (黑盒), "" 表示 WiFi 未連接
     */
    public String getDefaultGW() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // A gateway of 0 means DHCP has not given one.
        if (dhcp == null || dhcp.gateway == 0) {
            return "";
        }
        int gw = dhcp.gateway;
        // DhcpInfo keeps the first octet in the low byte, so the octets are taken from the low
        // byte up. Example: 0x0101A8C0 gives 192.168.1.1.
        return (gw & 0xff) + "." + ((gw >> 8) & 0xff) + "." + ((gw >> 16) & 0xff) + "." + ((gw >>> 24) & 0xff);
    }

    /**
     * 以 root 和 zebravpnkey 登入黑盒, 成功返回 0
     */
    public int ConnectSSHServer(String host) {
        try {
            JSch jsch = new JSch();
            // The private key is read from a raw resource and has no passphrase.
            jsch.addIdentity("zebravpnkey", readRaw(R.raw.zebravpnkey), null, null);
            session = jsch.getSession("root", host, SSH_PORT);
            // The host key is accepted without a known_hosts entry.
            session.setConfig("StrictHostKeyChecking", "no");
            // Any exception, including a timeout or an authentication failure, comes back as -1.
            session.connect(TIMEOUT);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public void ExecCommand(String cmd, StringBuffer out) throws Exception {
        channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(cmd);
        InputStream in = channel.getInputStream();
        channel.connect(TIMEOUT);
        // Blocks until the remote command closes its output. Only standard output is collected,
        // decoded as UTF-8.
        out.append(new String(readAll(in), "UTF-8"));
        channel.disconnect();
    }

    public void CloseSessionChannel() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * 向雲端 API 發出請求, 返回回覆內容, 失敗時返回 ""
     */
    public String postURL(String url) {
        HttpURLConnection conn = null;
        try {
            // No request method or body is set, so the request is the HttpURLConnection default
            // GET.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // For an error status, getInputStream throws, so the caller gets "" then as well.
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private byte[] readRaw(int id) throws Exception {
        InputStream in = context.getResources().openRawResource(id);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // Reads until end of stream, so this blocks until the source closes.
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
