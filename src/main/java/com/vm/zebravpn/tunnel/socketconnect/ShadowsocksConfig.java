/*
 * Parses a proxy URL for the one supported cipher into a password and a resolved server address.
 */
package com.vm.zebravpn.tunnel.socketconnect;

import com.vm.zebravpn.tunnel.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ShadowsocksConfig extends Config
{
    public String Password;

    // ss://aes-256-cfb:PASSWORD@IP:PORT
    public static ShadowsocksConfig parse(String proxyInfo) throws Exception
    {
        if (proxyInfo == null || !proxyInfo.startsWith("ss://aes-256-cfb:"))
            throw new Exception("Unsupported proxy url: " + proxyInfo);
        String info = proxyInfo.substring("ss://aes-256-cfb:".length());
        int at = info.lastIndexOf('@');
        int colon = info.lastIndexOf(':');
        // A colon before the '@' means no port follows the host.
        if (at < 0 || colon < at)
            throw new Exception("Invalid proxy url: " + proxyInfo);
        ShadowsocksConfig config = new ShadowsocksConfig();
        config.Password = info.substring(0, at);
        // A non-numeric port throws NumberFormatException.
        int port = Integer.parseInt(info.substring(colon + 1));
        // A host name is resolved here, on the VPN worker thread, before any TUN exists.
        config.ServerAddress = new InetSocketAddress(
                InetAddress.getByName(info.substring(at + 1, colon)), port);
        return config;
    }
}
