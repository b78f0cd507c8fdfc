/*
 * Runs LocalVpnService under Robolectric, with a pipe standing in for the TUN device. It checks
 * that an app's TCP request reaches a local web server through a real ss-server process, and that
 * the bytes reaching ss-server never contain the plain request. It also checks that the listener
 * sees start, connect and stop in that order. A relay between the service and ss-server records
 * what the service sends. It needs an ss-server executable on the PATH.
 */
package com.vm.zebravpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vm.zebravpn.StandIns;
import com.vm.zebravpn.tunnel.TunnelRulesTest;
import com.vm.zebravpn.ui.Contents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class LocalVpnServiceTest
{
    /**
     * The same password goes to ss-server and into ProxyUrl; if they differ, ss-server cannot
     * decrypt the stream.
     */
    private static final String PASSWORD = "Zb7kq29x";
    /**
     * Every listening socket and the app socket are kept here so tearDown closes them even after a
     * failed assertion.
     */
    private final List<AutoCloseable> m_Open = new ArrayList<AutoCloseable>();
    private Process m_SsServer;
    private LocalVpnService.onStatusChangedListener m_Listener;

    @After
    public void tearDown() throws Exception
    {
        // IsRunning is static, so it is cleared here in case a test fails before stopping the
        // service itself.
        LocalVpnService.IsRunning = false;
        LocalVpnService.removeOnStatusChangedListener(m_Listener);
        if (m_SsServer != null)
            m_SsServer.destroy();
        for (AutoCloseable c : m_Open)
            c.close();
    }

    private ServerSocket listen() throws Exception
    {
        // Port 0 lets the OS pick a free port, with a backlog of 5, on loopback only.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        m_Open.add(s);
        return s;
    }

    // copies in to out, keeping what went by in seen if given
    private static void copy(final InputStream in, final OutputStream out, final ByteArrayOutputStream seen)
    {
        // Each copy runs on its own thread. It ends at end of stream and then closes out, so the
        // far side sees the close too.
        new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    // Exceptions are swallowed, so a broken copy shows up only as an await timeout
                    // in the test.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (seen != null)
                            seen.write(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                    out.close();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Test
    public void carriesTcpThroughShadowsocksAndStops() throws Exception
    {
        // the web server the phone asks; it answers with the request it got
        final ServerSocket web = listen();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket s = web.accept();
                    // Keeps a stalled read from holding this thread forever.
                    s.setSoTimeout(10000);
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // Reads one byte at a time until the blank line that ends the HTTP headers, or
                    // until the stream ends.
                    for (int c; !got.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = s.getInputStream().read()) >= 0; )
                        got.write(c);
                    // Echoes the request after a status line, so the test can compare the reply
                    // byte for byte.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + got.toString("ISO-8859-1")).getBytes("ISO-8859-1"));
                    s.close();
                } catch (Exception e) {
                }
            }
        }).start();

        // ss-server, behind a relay that shows what the service sends it
        ServerSocket free = listen();
        // Binds port 0 only to learn a free port number, then releases it so ss-server can listen
        // there.
        final int ssPort = free.getLocalPort();
        free.close();
        // aes-256-cfb is the only method ShadowsocksConfig accepts, as TunnelRulesTest checks.
        m_SsServer = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + ssPort, "-k", PASSWORD,
                "-m", "aes-256-cfb", "-t", "30").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        final ServerSocket front = listen();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket a = front.accept();
                    Socket b = null;
                    // ss-server may not be listening yet, so the relay retries up to 100 times, 50
                    // ms apart, which is about 5 seconds.
                    for (int i = 0; b == null && i < 100; i++) {
                        try {
                            b = new Socket("127.0.0.1", ssPort);
                        } catch (Exception e) {
                            Thread.sleep(50);
                        }
                    }
                    // Only the direction from the service to ss-server is recorded; replies pass
                    // through unrecorded.
                    copy(a.getInputStream(), b.getOutputStream(), sent);
                    copy(b.getInputStream(), a.getOutputStream(), null);
                } catch (Exception e) {
                }
            }
        }).start();

        final List<String> events = new ArrayList<String>();
        m_Listener = new LocalVpnService.onStatusChangedListener() {
            public void onStatusChanged(String status, Boolean isRunning) { events.add("running " + isRunning); }
            public void onLogReceived(String logString) { }
            public void onInfoConnect(String logString) {
                if (logString.equals(Contents.VPN_CONNECTED)) // not the self-tests of earlier screens
                    events.add(logString);
            }
        };
        // screens of earlier tests still listen, and would move the running config to the cloud's server
        LocalVpnService.m_Listeners.clear();
        LocalVpnService.addOnStatusChangedListener(m_Listener);
        // The URL points at the relay's front port rather than at ss-server, so every byte the
        // service sends passes through the recorder.
        LocalVpnService.ProxyUrl = "ss://aes-256-cfb:" + PASSWORD + "@127.0.0.1:" + front.getLocalPort();
        ProxyConfig.Instance.globalMode = true;
        final LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create()
                .startCommand(0, 1).get();
        // The packet below can be written only once the service has built its TcpProxy.
        StandIns.await(() -> LocalVpnService.IsRunning && service.m_TcpProxy != null);

        // the phone's SYN to the web server makes the NAT session; the
        // connection then arrives at the local proxy from the app's port
        final Socket app = new Socket();
        m_Open.add(app);
        // Binding first fixes the local port, which the fake SYN must carry as its source port,
        // because sessions are looked up by that port.
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        ShadowVpnBuilder.tun.write(TunnelRulesTest.tcpPacket("10.8.0.2", app.getLocalPort(), "127.0.0.1", web.getLocalPort()));
        StandIns.await(() -> service.m_TcpProxy.getSession(app.getLocalPort()) != null);
        // Connects straight to the proxy's port, playing the part of the connection that the
        // rewritten SYN would set up.
        app.connect(new InetSocketAddress("127.0.0.1", service.m_TcpProxy.getPort()));
        final String request = "GET /zebra HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n";
        app.getOutputStream().write(request.getBytes());
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        copy(app.getInputStream(), reply, null);
        // An exact echo proves the request reached the web server unchanged after going through
        // ss-server.
        StandIns.await(() -> reply.toString().equals("HTTP/1.0 200 OK\r\n\r\n" + request));
        assertTrue(sent.size() > 16);
        // Traffic crossed the relay, yet none of it holds the plain request line, so the service
        // sent it encrypted.
        assertFalse(sent.toString("ISO-8859-1").contains("GET /"));

        // Clearing the flag is how the service is told to stop; the final "running false" event
        // confirms it did.
        LocalVpnService.IsRunning = false;
        StandIns.await(() -> events.size() == 3);
        assertEquals("[running true, " + Contents.VPN_CONNECTED + ", running false]", events.toString());
    }
}
