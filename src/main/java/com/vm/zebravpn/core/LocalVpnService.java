/*
 * Runs the VPN on its own worker thread. The thread loads ProxyUrl into ProxyConfig, starts a
 * TcpProxy, establishes a TUN that captures all IPv4 traffic, and then reads packets from the TUN
 * until IsRunning turns false. TCP packets are rewritten by the TcpProxy and written back into the
 * TUN. Each UDP packet goes out through a protected socket for its source port, and replies are
 * rebuilt into IPv4 packets. Listeners get status, log and info messages on the main thread
 * through post. The worker's finally block closes the proxy, the UDP sockets and the TUN, then
 * stops the service for its own start id.
 */
package com.vm.zebravpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.vm.zebravpn.tunnel.Packets;
import com.vm.zebravpn.tunnel.TcpProxy;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;
import com.vm.zebravpn.ui.Contents;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalVpnService extends VpnService implements Runnable
{
    /**
     * Set true only once the TUN is established, and cleared by onDestroy and by the worker's
     * cleanup. runTun polls it, so clearing it is what ends a run.
     */
    public static volatile boolean IsRunning = false;
    /**
     * Must be set before the service is started. ShadowsocksConfig.parse rejects null, which ends
     * the run with a logged error.
     */
    public static String ProxyUrl;

    private static final String LOCAL_IP = "10.8.0.2";
    private static final int MTU = 1500;

    /**
     * Guarded by locking the list itself. post iterates over a copy, so a listener may register or
     * unregister from inside a callback.
     */
    static final ArrayList<onStatusChangedListener> m_Listeners = new ArrayList<onStatusChangedListener>();

    private Thread m_VpnThread;
    private int m_StartId;
    /**
     * The TUN address as a big-endian int. TcpProxy uses it to recognise this device's packets,
     * and it becomes the destination of rebuilt UDP replies.
     */
    private int m_LocalIp;
    volatile TcpProxy m_TcpProxy;
    private FileOutputStream m_TunOut;
    /**
     * Keyed by the app's UDP source port. An entry is removed by its receiving thread when the
     * socket times out or is closed.
     */
    private final Map<Integer, DatagramSocket> m_UdpSockets = new ConcurrentHashMap<Integer, DatagramSocket>();

    public interface onStatusChangedListener
    {
        public void onStatusChanged(String status, Boolean isRunning);

        public void onLogReceived(String logString);

        public void onInfoConnect(String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener)
    {
        synchronized (m_Listeners) {
            // Adding the same listener twice leaves a single entry.
            if (!m_Listeners.contains(listener))
                m_Listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener)
    {
        synchronized (m_Listeners) {
            m_Listeners.remove(listener);
        }
    }

    // what: 0 status, 1 log, 2 info; always delivered on the main thread
    static void post(final int what, final String text, final boolean isRunning)
    {
        // The Handler is bound to the main looper, so listener calls never run on the VPN, UDP or
        // self-test threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ArrayList<onStatusChangedListener> listeners;
                synchronized (m_Listeners) {
                    listeners = new ArrayList<onStatusChangedListener>(m_Listeners);
                }
                for (onStatusChangedListener l : listeners) {
                    if (what == 0)
                        l.onStatusChanged(text, isRunning);
                    else if (what == 1)
                        l.onLogReceived(text);
                    else
                        l.onInfoConnect(text);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a quick off/on: let the previous run wind down first
        if (m_VpnThread != null && m_VpnThread.isAlive()) {
            // While the earlier run is still live, the new start request is ignored rather than
            // starting a second worker.
            if (IsRunning)
                return START_NOT_STICKY;
            try {
                // Waits at most 5 s for the old worker to finish; an interrupt ends the wait
                // early.
                m_VpnThread.join(5000);
            } catch (InterruptedException e) {
            }
        }
        // run reads this field and copies it at once, so a later start cannot change which id this
        // run stops.
        m_StartId = startId;
        m_VpnThread = new Thread(this, "LocalVpnService");
        m_VpnThread.start();
        // ProxyUrl does not outlive the process: no restart by the system
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // runTun notices this within one read or one 20 ms sleep, and run's finally block then
        // releases everything.
        IsRunning = false;
        super.onDestroy();
    }

    public void run()
    {
        int startId = m_StartId;
        ParcelFileDescriptor tun = null;
        try {
            ShadowsocksConfig config = ShadowsocksConfig.parse(ProxyUrl);
            // Clearing first keeps the parsed config at index 0, where TcpProxy looks for it.
            ProxyConfig.Instance.m_ProxyList.clear();
            ProxyConfig.Instance.m_ProxyList.add(config);
            // A bad line in the ranges resource throws here and ends the run before any TUN is
            // created.
            ProxyConfig.Instance.loadIpMask(this);

            InetAddress localAddress = InetAddress.getByName(LOCAL_IP);
            m_LocalIp = Packets.toInt(localAddress);
            // The proxy must already be listening, because the first TCP packets from the TUN are
            // redirected to its port.
            m_TcpProxy = new TcpProxy(this, m_LocalIp);
            m_TcpProxy.start();

            tun = new Builder().setSession("ZebraVPN").setMtu(MTU)
                    .addAddress(localAddress, 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("8.8.8.8"))
                    .establish();
            // establish returns null when the user has not granted VPN consent.
            if (tun == null)
                throw new Exception("establish() returned null: VPN permission missing");

            IsRunning = true;
            post(0, "VPN started", true);
            post(2, Contents.VPN_CONNECTED, false);
            runTun(tun);
        } catch (Exception e) {
            // Any failure, including a bad ProxyUrl, becomes a log line; the finally block still
            // runs, so "VPN stopped" is posted afterwards.
            post(1, "VPN error: " + e, false);
        } finally {
            IsRunning = false;
            if (m_TcpProxy != null)
                m_TcpProxy.stop();
            m_TcpProxy = null;
            // Closing a UDP socket makes the receive in its receiveUdp thread throw, and that
            // thread then removes its own entry. The clear covers threads that have not done so
            // yet.
            for (DatagramSocket s : m_UdpSockets.values())
                s.close();
            m_UdpSockets.clear();
            try {
                if (tun != null)
                    tun.close();
            } catch (Exception e) {
            }
            // Uses the copied id, so if a newer start has arrived, stopSelf(int) leaves the
            // service running for it.
            stopSelf(startId);
            post(0, "VPN stopped", false);
        }
    }

    // On a device the TUN fd is non-blocking (read gives 0 when idle); a
    // test's stand-in gives -1 at its end: either way sleep and look at
    // IsRunning again.
    private void runTun(ParcelFileDescriptor tun) throws Exception
    {
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        // Both streams share the TUN descriptor. m_TunOut is also written by the UDP receiver
        // threads, through writeTun.
        m_TunOut = new FileOutputStream(tun.getFileDescriptor());
        byte[] buf = new byte[32768];
        while (IsRunning) {
            int n = in.read(buf);
            if (n <= 0) {
                Thread.sleep(20);
                continue;
            }
            int len;
            // One read may hold several packets back to back, each walked by its IPv4 total
            // length. Example: n = 100 with packets of 40 and 60 bytes visits off 0 and off 40,
            // then stops because 120 > 100.
            for (int off = 0; off + 20 <= n; off += len) {
                len = Packets.getShort(buf, off + 2);
                // A non-IPv4 or truncated packet ends the walk, and any packets after it in the
                // buffer are dropped.
                if (len < 20 || off + len > n || (buf[off] >> 4) != 4)
                    break; // IPv4 only
                // Protocol 6 is TCP and 17 is UDP; packets of any other protocol are skipped.
                if (buf[off + 9] == 6) {
                    // onPacket rewrites the bytes in place, and the same bytes go back into the
                    // TUN, now addressed to the proxy or to the app.
                    if (m_TcpProxy.onPacket(buf, off))
                        writeTun(buf, off, len);
                } else if (buf[off + 9] == 17) {
                    sendUdp(buf, off);
                }
            }
        }
    }

    private void writeTun(byte[] p, int off, int len)
    {
        // Locking is needed because the TUN loop and every UDP receiver thread write to the same
        // stream.
        synchronized (this) {
            try {
                m_TunOut.write(p, off, len);
            } catch (IOException e) {
                // the packet is lost, as on a busy link
            }
        }
    }

    // UDP: one protected socket per app source port, its replies are written
    // back to the TUN as coming from where they came from
    private void sendUdp(byte[] p, int off)
    {
        // IHL counts 32-bit words: a first byte of 0x45 gives 5 * 4 = 20 bytes.
        int ihl = (p[off] & 0x0F) * 4;
        final int srcPort = Packets.getShort(p, off + ihl);
        try {
            DatagramSocket socket = m_UdpSockets.get(srcPort);
            if (socket == null) {
                socket = new DatagramSocket();
                protect(socket);
                // A socket idle for 60 s times out in receiveUdp, which closes it and drops its
                // entry. The next datagram from that port opens a new socket.
                socket.setSoTimeout(60000);
                m_UdpSockets.put(srcPort, socket);
                final DatagramSocket s = socket;
                new Thread(new Runnable() {
                    public void run() {
                        receiveUdp(s, srcPort);
                    }
                }, "LocalVpnService-udp").start();
            }
            // The payload starts after the 8-byte UDP header, and its length is the UDP length
            // field minus 8: a length of 40 sends 32 bytes. It goes to the packet's own
            // destination address and port.
            socket.send(new DatagramPacket(p, off + ihl + 8, Packets.getShort(p, off + ihl + 4) - 8,
                    Packets.toAddress(Packets.getInt(p, off + 16)), Packets.getShort(p, off + ihl + 2)));
        } catch (IOException e) {
            post(1, "UDP: " + e, false);
        }
    }

    private void receiveUdp(DatagramSocket socket, int appPort)
    {
        // One buffer is reused for every reply. Replies land at offset 28, leaving room for the
        // 20-byte IP header and the 8-byte UDP header, so a payload holds at most MTU - 28 = 1472
        // bytes.
        byte[] p = new byte[MTU];
        try {
            while (true) {
                DatagramPacket reply = new DatagramPacket(p, 28, MTU - 28);
                socket.receive(reply);
                int len = 28 + reply.getLength();
                // 0x45 means IPv4 with a 20-byte header and no options, which the fixed UDP
                // offsets below require. Byte 8 is the TTL and byte 9 the UDP protocol number.
                p[0] = 0x45;
                p[1] = 0;
                Packets.putShort(p, 2, len);
                // Identification, flags and fragment offset are all zero: every reply is one
                // unfragmented datagram.
                Packets.putInt(p, 4, 0);
                p[8] = 64;
                p[9] = 17;
                Packets.putInt(p, 12, Packets.toInt(reply.getAddress()));
                Packets.putInt(p, 16, m_LocalIp);
                Packets.putShort(p, 20, reply.getPort());
                Packets.putShort(p, 22, appPort);
                // The UDP length is the total minus the IP header: a 100-byte payload gives len
                // 128 and a UDP length of 108.
                Packets.putShort(p, 24, len - 20);
                // Checksums are computed only after every header field is set, since both
                // checksums cover them.
                Packets.computeChecksums(p, 0);
                writeTun(p, 0, len);
            }
        } catch (IOException e) {
            // idle for a minute, or closed on stop
        } finally {
            socket.close();
            // Removing the entry makes the next datagram from appPort open a new socket and
            // thread.
            m_UdpSockets.remove(appPort);
        }
    }
}
