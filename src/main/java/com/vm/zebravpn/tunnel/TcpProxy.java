/*
 * onPacket runs on the TUN thread and records each connection's real destination in m_Sessions,
 * keyed by the app's source port. run accepts connections on the ServerSocket, and relay finds the
 * session by the accepted socket's peer port to learn where to connect. Each relay uses two
 * threads, one per direction, and joins them before closing both sockets. stop closes the server,
 * which ends run, and every tracked socket, which ends the pumps.
 */
package com.vm.zebravpn.tunnel;

import android.net.VpnService;

import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.tunnel.socketconnect.AesCfbCrypt;
import com.vm.zebravpn.tunnel.socketconnect.ICrypt;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local TCP proxy. The TUN's TCP packets are rewritten toward it (NAT by
 * the app's source port); each connection it accepts is relayed through the
 * Shadowsocks server, or direct where ProxyConfig says so.
 */
public class TcpProxy implements Runnable
{
    public static class NatSession
    {
        /**
         * Both fields hold the app's original destination, the address as a big-endian int.
         */
        public int remoteIp;
        public int remotePort;
    }

    private final VpnService m_Vpn;
    private final int m_LocalIp;
    /**
     * Port 0 lets the system pick a free port, which getPort then reports.
     */
    private final ServerSocket m_Server;
    /**
     * Concurrent because the TUN thread writes it while relay threads read it.
     */
    private final Map<Integer, NatSession> m_Sessions = new ConcurrentHashMap<Integer, NatSession>();
    /**
     * Guarded by its own lock. It lets stop close the sockets of relays still running.
     */
    private final HashSet<Socket> m_Sockets = new HashSet<Socket>();

    public TcpProxy(VpnService vpn, int localIp) throws IOException
    {
        m_Vpn = vpn;
        m_LocalIp = localIp;
        m_Server = new ServerSocket(0);
    }

    public int getPort()
    {
        return m_Server.getLocalPort();
    }

    public NatSession getSession(int port)
    {
        return m_Sessions.get(port);
    }

    public void start()
    {
        new Thread(this, "TcpProxy").start();
    }

    public void stop()
    {
        close(m_Server);
        synchronized (m_Sockets) {
            for (Socket s : new ArrayList<Socket>(m_Sockets))
                close(s);
        }
    }

    /**
     * Rewrites a TCP packet read from the TUN: app -> D:dport becomes D -> the
     * proxy; the proxy's reply to D:sport becomes D:dport -> the app.
     * Returns false for packets to drop.
     */
    public boolean onPacket(byte[] p, int off)
    {
        int ihl = (p[off] & 0x0F) * 4;
        int src = Packets.getInt(p, off + 12);
        int dst = Packets.getInt(p, off + 16);
        int srcPort = Packets.getShort(p, off + ihl);
        int dstPort = Packets.getShort(p, off + ihl + 2);
        // Only packets sent from the TUN address are handled; any others are dropped.
        if (src != m_LocalIp)
            return false;
        if (srcPort == getPort()) {
            NatSession session = m_Sessions.get(dstPort);
            // A reply for a port with no session is dropped.
            if (session == null)
                return false;
            Packets.putInt(p, off + 12, session.remoteIp);
            Packets.putShort(p, off + ihl, session.remotePort);
        } else {
            NatSession session = m_Sessions.get(srcPort);
            // A session is replaced when the app reuses a source port for another destination.
            if (session == null || session.remoteIp != dst || session.remotePort != dstPort) {
                session = new NatSession();
                session.remoteIp = dst;
                session.remotePort = dstPort;
                m_Sessions.put(srcPort, session);
            }
            // The source becomes the original destination, so the accepted socket's peer is that
            // address with the app's source port.
            Packets.putInt(p, off + 12, dst);
            Packets.putShort(p, off + ihl + 2, getPort());
        }
        // Both directions end up addressed to the TUN address, so the packet written back is
        // delivered to the local stack.
        Packets.putInt(p, off + 16, m_LocalIp);
        Packets.computeChecksums(p, off);
        return true;
    }

    public void run()
    {
        try {
            while (true) {
                // Blocks here until stop closes m_Server, which makes accept throw.
                final Socket client = m_Server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        relay(client);
                    }
                }, "TcpProxy-conn").start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void relay(final Socket client)
    {
        // Created and tracked before connecting, so stop can close it even during a slow connect.
        final Socket remote = new Socket();
        synchronized (m_Sockets) {
            m_Sockets.add(client);
            m_Sockets.add(remote);
        }
        try {
            // The accepted socket's peer port is the app's original source port, because onPacket
            // kept that port as the packet's source.
            NatSession session = m_Sessions.get(client.getPort());
            if (session == null)
                return;
            InetAddress address = Packets.toAddress(session.remoteIp);
            // Protected before connecting; otherwise the connection would be routed back into the
            // TUN.
            m_Vpn.protect(remote);
            ICrypt crypt = null;
            if (ProxyConfig.Instance.needProxy(address)) {
                ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList.get(0);
                // A new cipher per connection gives each direction a fresh IV. Both pumps share
                // it: encryption and decryption keep separate state, and the methods are
                // synchronized.
                crypt = new AesCfbCrypt(config.Password);
                remote.connect(config.ServerAddress, 10000);
                // Shadowsocks address header: ATYP 1 (IPv4), address, port
                byte[] header = new byte[7];
                header[0] = 1;
                Packets.putInt(header, 1, session.remoteIp);
                Packets.putShort(header, 5, session.remotePort);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The first encrypt also writes the IV, so the IV and the encrypted header go out
                // before any app data.
                crypt.encrypt(header, out);
                remote.getOutputStream().write(out.toByteArray());
            } else {
                remote.connect(new InetSocketAddress(address, session.remotePort), 10000);
            }
            final ICrypt back = crypt;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    pump(remote, client, back, false);
                }
            }, "TcpProxy-back");
            t.start();
            pump(client, remote, crypt, true);
            // Waits for the server-to-app direction, so the sockets close only after both
            // directions have ended.
            t.join();
        } catch (Exception e) {
            // the connection fails; the app sees it closed
        } finally {
            close(client);
            close(remote);
            synchronized (m_Sockets) {
                m_Sockets.remove(client);
                m_Sockets.remove(remote);
            }
        }
    }

    // copies one direction, through the cipher if there is one; EOF half-closes
    // the other side, an error closes both
    private void pump(Socket from, Socket to, ICrypt crypt, boolean encrypt)
    {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                if (crypt == null) {
                    out.write(buf, 0, n);
                    continue;
                }
                bos.reset();
                if (encrypt)
                    crypt.encrypt(buf, n, bos);
                else
                    crypt.decrypt(buf, n, bos);
                // Decryption yields nothing while the server's IV bytes are still arriving; empty
                // output is not written.
                if (bos.size() > 0)
                    out.write(bos.toByteArray());
            }
            // A half-close lets the peer see end of stream while the other direction keeps
            // flowing.
            to.shutdownOutput();
        } catch (IOException e) {
            // Closing both sockets also makes the other direction's blocked read fail, ending that
            // pump as well.
            close(from);
            close(to);
        }
    }

    private static void close(java.io.Closeable c)
    {
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
