/*
 * Holds the process-wide proxy settings shared by LocalVpnService and TcpProxy: the proxy list,
 * the global-mode flag, and IPv4 network ranges read from a raw resource. needProxy decides, for
 * each destination, whether TcpProxy goes through the server or connects directly.
 */
package com.vm.zebravpn.core;

import android.content.Context;

import com.vm.zebravpn.R;
import com.vm.zebravpn.tunnel.Config;
import com.vm.zebravpn.tunnel.Packets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;

public class ProxyConfig
{
    public static final ProxyConfig Instance = new ProxyConfig();

    // index 0: the ShadowsocksConfig the service runs on
    public ArrayList<Config> m_ProxyList = new ArrayList<Config>();

    // true: every connection goes through the server; false: the ranges of
    // res/raw/ipmask go direct
    public boolean globalMode = true;

    /**
     * Each entry is {network, mask}, with the network already masked, so a lookup needs only one
     * AND and one compare.
     */
    private ArrayList<int[]> m_IpMasks = new ArrayList<int[]>();

    public void loadIpMask(Context context) throws Exception
    {
        // Built in a fresh list and swapped in at the end, so a load that throws keeps the
        // previous ranges.
        ArrayList<int[]> masks = new ArrayList<int[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ipmask)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int slash = line.indexOf('/');
                // Lines without a slash, blank ones included, are skipped.
                if (slash < 0)
                    continue;
                int bits = Integer.parseInt(line.substring(slash + 1));
                // Java masks shift counts to 5 bits, so -1 << 32 would stay -1; /0 is therefore
                // handled apart. Example: /24 gives -1 << 8 = 0xFFFFFF00.
                int mask = bits == 0 ? 0 : -1 << (32 - bits);
                // A malformed prefix length or address throws, and the whole load fails.
                int ip = Packets.toInt(InetAddress.getByName(line.substring(0, slash)));
                masks.add(new int[] { ip & mask, mask });
            }
        } finally {
            reader.close();
        }
        m_IpMasks = masks;
    }

    public boolean needProxy(InetAddress address)
    {
        if (globalMode)
            return true;
        int ip = Packets.toInt(address);
        for (int[] m : m_IpMasks) {
            if ((ip & m[1]) == m[0])
                return false;
        }
        return true;
    }
}
